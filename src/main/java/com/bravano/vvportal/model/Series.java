/*
 * Extends BaseItem with series data: its books, book id lookups, volumes, thumbnail, cover and
 * channel URLs, and sale status. The parent holds the shared fields such as type, title, status,
 * url, cover, summary, rating and weight. Both constructors hand the parent the fixed value 2.
 * equals and hashCode cover the same nineteen fields from both classes, so series compare deeply,
 * book lists included, and can serve as hash keys.
 */
package com.bravano.vvportal.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Series extends BaseItem implements Serializable {
    public int sortIndex;
    public int type2;
    public String thumb;
    public int sellStatus;
    public String url2;
    public String channelCover;
    public String bookIdStr;
    public ArrayList<Section> bookList;
    public ArrayList<String> bookIds;
    public int addBookCount;
    public int bookCount;
    public HashMap<Integer, Integer> bookIdIndexMap;
    public ArrayList<BookData> volumes;
    public String coverUrl;

    /**
     * Leaves every field declared here at its default, so bookList, bookIds, bookIdIndexMap and
     * volumes are null. The full constructor, by contrast, always creates an empty bookIds.
     */
    public Series() {
        super(-1, 2);
    }

    /**
     * Stores the given lists and map by reference. bookIds is not taken from the arguments and
     * always starts as a new empty list. pageCount, duration, sort, periodGoodsList, flag and
     * extra go only to the parent.
     */
    public Series(int type, String title, int status, String url, String cover,
                  int type2, String summary, String thumb, int sellStatus,
                  double rating, double weight, String url2, String channelCover,
                  String bookIdStr, ArrayList<Section> bookList, int addBookCount,
                  HashMap<Integer, Integer> bookIdIndexMap, int pageCount, int duration, long sort,
                  String coverUrl, int bookCount, ArrayList<BookData> volumes,
                  ArrayList<PeriodGoods> periodGoodsList, boolean flag, String extra, int sortIndex) {
        super(type, title, status, url, cover, summary,
                rating, weight, pageCount, duration, sort, periodGoodsList, 2, flag, extra);
        this.sortIndex = sortIndex;
        this.type2 = type2;
        this.thumb = thumb;
        this.sellStatus = sellStatus;
        this.url2 = url2;
        this.channelCover = channelCover;
        this.bookIdStr = bookIdStr;
        this.bookList = bookList;
        this.addBookCount = addBookCount;
        this.bookIdIndexMap = bookIdIndexMap;
        this.volumes = volumes;
        this.coverUrl = coverUrl;
        this.bookCount = bookCount;
        this.bookIds = new ArrayList<>();
    }

    /**
     * Prints only fields declared here, labelling type2 as type and url2 as url. sortIndex,
     * bookIds, bookCount, volumes, coverUrl and all parent fields are omitted.
     */
    @Override
    public String toString() {
        return "Series{" +
                "type=" + type2 +
                ", thumb='" + thumb + '\'' +
                ", sellStatus=" + sellStatus +
                ", url='" + url2 + '\'' +
                ", channelCover='" + channelCover + '\'' +
                ", bookIdStr='" + bookIdStr + '\'' +
                ", bookList=" + bookList +
                ", addBookCount=" + addBookCount +
                ", bookIdIndexMap=" + bookIdIndexMap +
                '}';
    }

    /**
     * sortIndex, bookIds, bookCount, volumes, coverUrl and the sort, periodGoodsList, flag and
     * extra arguments sent to the parent play no part, so two series that differ only in those are
     * equal. bookList compares element by element in order, while bookIdIndexMap compares as a map
     * regardless of insertion order.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;

        Series series = (Series) o;

        if (type != series.type) return false;
        if (status != series.status) return false;
        if (type2 != series.type2) return false;
        if (sellStatus != series.sellStatus) return false;
        // Double.compare, unlike ==, treats two NaN values as equal and 0.0 and -0.0 as different,
        // which matches the doubleToLongBits hashing below.
        if (Double.compare(series.rating, rating) != 0) return false;
        if (Double.compare(series.weight, weight) != 0) return false;
        if (addBookCount != series.addBookCount) return false;
        if (pageCount != series.pageCount) return false;
        if (duration != series.duration) return false;
        if (title != null ? !title.equals(series.title) : series.title != null) return false;
        if (cover != null ? !cover.equals(series.cover) : series.cover != null) return false;
        if (summary != null ? !summary.equals(series.summary) : series.summary != null)
            return false;
        if (thumb != null ? !thumb.equals(series.thumb) : series.thumb != null) return false;
        if (url2 != null ? !url2.equals(series.url2) : series.url2 != null)
            return false;
        if (channelCover != null ? !channelCover.equals(series.channelCover) : series.channelCover != null)
            return false;
        if (url != null ? !url.equals(series.url) : series.url != null)
            return false;
        if (bookIdStr != null ? !bookIdStr.equals(series.bookIdStr) : series.bookIdStr != null)
            return false;
        if (bookList != null ? !bookList.equals(series.bookList) : series.bookList != null)
            return false;
        return bookIdIndexMap != null ? bookIdIndexMap.equals(series.bookIdIndexMap) : series.bookIdIndexMap == null;

    }

    /**
     * Mixes exactly the fields that equals checks, multiplying by 31 at each step. Doubles are
     * hashed through their bit patterns, and null references count as 0.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = type;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + status;
        result = 31 * result + (cover != null ? cover.hashCode() : 0);
        result = 31 * result + type2;
        result = 31 * result + (summary != null ? summary.hashCode() : 0);
        result = 31 * result + (thumb != null ? thumb.hashCode() : 0);
        result = 31 * result + sellStatus;
        temp = Double.doubleToLongBits(rating);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(weight);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (url2 != null ? url2.hashCode() : 0);
        result = 31 * result + (channelCover != null ? channelCover.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (bookIdStr != null ? bookIdStr.hashCode() : 0);
        result = 31 * result + (bookList != null ? bookList.hashCode() : 0);
        result = 31 * result + addBookCount;
        result = 31 * result + (bookIdIndexMap != null ? bookIdIndexMap.hashCode() : 0);
        result = 31 * result + pageCount;
        result = 31 * result + duration;
        return result;
    }
}
