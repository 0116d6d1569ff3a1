/*
 * Writes a group's ordered item list into rel_group_item, one row per item, after removing that
 * group's previous rows; the class is a lazily created singleton.
 */
package com.bravano.vvportal.microlib.dao;

import android.content.ContentValues;

import com.bravano.vvportal.helper.FontSizeCalculator;
import com.bravano.vvportal.microlib.db.MicrolibDatabase;
import com.bravano.vvportal.microlib.model.CacheEntry;
import com.bravano.vvportal.microlib.model.ChannelInfo;

public class GroupItemDao {
    private static volatile GroupItemDao sInstance;

    private GroupItemDao() {
    }

    public static GroupItemDao getInstance() {
        if (sInstance == null) {
            synchronized (GroupItemDao.class) {
                if (sInstance == null) {
                    sInstance = new GroupItemDao();
                }
            }
        }
        return sInstance;
    }

    public void saveGroupItems(MicrolibDatabase db, CacheEntry group) {
        // When FontSizeCalculator.isNotEmpty rejects group.items, nothing is deleted, so the
        // group's old rows stay as they are.
        if (FontSizeCalculator.isNotEmpty(group.items)) {
            deleteGroupItems(db, group);
            ContentValues cv = new ContentValues();
            cv.put("group_id", group.groupId);
            for (ChannelInfo item : group.items) {
                // The reused ContentValues keeps group_id from above while ITEM_id and item_order
                // are overwritten per item; ItemDao.loadItems joins on this ITEM_id column and
                // sorts by item_order.
                cv.put("ITEM_id", item.id);
                cv.put("item_order", item.relOrder);
                db.insert("rel_group_item", "group_id", cv);
            }
        }
    }

    private void deleteGroupItems(MicrolibDatabase db, CacheEntry group) {
        db.delete(
                "rel_group_item",
                "group_id =?",
                new String[]{String.valueOf(group.groupId)}
        );
    }
}
