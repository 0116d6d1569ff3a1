/*
 * Serializable base record for a content item, with public fields for type, category, text, media
 * addresses, rating, weight, page count, duration, timestamp, a list of PeriodGoods and a hidden
 * flag. Section builds on it through one of its two constructors.
 */
package com.bravano.vvportal.model;

import java.io.Serializable;
import java.util.ArrayList;

public class BaseItem implements Serializable {
    public int type;
    public int category;
    public String title;
    public int status;
    public String url;
    public String cover;
    public String description;
    public String summary;
    public double rating;
    public double weight;
    public int pageCount;
    public int duration;
    public long timestamp;
    public ArrayList<PeriodGoods> items;
    public boolean hidden;

    /**
     * Sets only type and category; every other field keeps its Java default (null, zero or false)
     * until a subclass or caller assigns it.
     */
    protected BaseItem(int type, int category) {
        this.type = type;
        this.category = category;
    }

    public BaseItem(int type, String title, int status, String url, String cover,
                    String summary, double rating, double weight, int pageCount,
                    int duration, long timestamp, ArrayList<PeriodGoods> items,
                    int category, boolean hidden, String description) {
        this.description = description;
        this.hidden = hidden;
        this.type = type;
        this.category = category;
        this.title = title;
        this.status = status;
        this.url = url;
        this.cover = cover;
        this.summary = summary;
        this.rating = rating;
        this.weight = weight;
        this.pageCount = pageCount;
        this.duration = duration;
        this.timestamp = timestamp;
        this.items = items;
    }
}
