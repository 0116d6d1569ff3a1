/*
 * Serializable record of one channel entry with its ids, flags, timestamps and content items;
 * getTypeTwoItem picks the first content item whose type is 2.
 */
package com.bravano.vvportal.microlib.model;

import android.text.SpannableStringBuilder;

import com.bravano.vvportal.helper.FontSizeCalculator;

import java.io.Serializable;
import java.util.List;

public class ChannelInfo implements Serializable {

    public int id;
    public String identify;
    public int number;
    public String name;
    public String description;
    public int libraryId;
    public int subId;
    public int online;
    public int deleted;
    public long createTime;
    public long updateTime;
    public int companyId;
    public int groupId;
    public int relType;
    public int source;
    public List<ChannelItem> contents;

    /**
     * Transient, so these spans are not serialized and are null after deserialization; they must
     * be rebuilt from name and description.
     */
    public transient SpannableStringBuilder nameSpan;
    public transient SpannableStringBuilder descriptionSpan;

    /**
     * relOrder is stored in the field declared after the constructor; favorite is not a parameter
     * and starts at 0.
     */
    public ChannelInfo(int id, String identify, int number, String name, String description,
                       int libraryId, int subId, int online, int deleted, long createTime, long updateTime,
                       int companyId, int groupId, int relType, int relOrder,
                       int source, List<ChannelItem> contents) {
        this.contents = contents;
        this.source = source;
        this.id = id;
        this.identify = identify;
        this.number = number;
        this.name = name;
        this.description = description;
        this.libraryId = libraryId;
        this.subId = subId;
        this.online = online;
        this.deleted = deleted;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.companyId = companyId;
        this.groupId = groupId;
        this.relType = relType;
        this.relOrder = relOrder;
    }

    public int relOrder;
    // 1 when the current member keeps the item in the favourites
    public int favorite;

    /**
     * Scans contents in list order and returns the first item of type 2, or null when none matches
     * or isNotEmpty rejects the list.
     */
    public ChannelItem getTypeTwoItem() {
        if (FontSizeCalculator.isNotEmpty(contents)) {
            for (ChannelItem item : contents) {
                if (item.type == 2) {
                    return item;
                }
            }
        }

        return null;
    }
}
