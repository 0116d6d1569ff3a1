/*
 * Serializable content section that extends BaseItem with a second title and description, author,
 * cover size, time span, scale, opacity, grid layout and a list of multimedia items. The full
 * constructor always passes category 1 to BaseItem and then derives groups, a sorted list of
 * SortKey page ranges built from the items' start and end pages. Equality and hashing cover type,
 * status, category id, rating, weight, size, page count, duration and the text and address fields,
 * but not the media list or groups.
 */
package com.bravano.vvportal.model;

import android.annotation.SuppressLint;

import com.bravano.vvportal.multimedia.media.MultimediaItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Section extends BaseItem implements Serializable {
    // 标题
    public String title2;
    // 媒体列表
    public List<MultimediaItem> multimediaItems;
    //作者
    public String author;
    // 描述
    public String description2;
    // 分类ID
    public int categoryId;
    // 封面URL
    public String coverUrl;
    // 封面宽
    public int width;
    // 封面高
    public int height;
    // 开始时间
    public long startTime;
    // 结束时间
    public long endTime;
    // 缩放比例
    public double scale;
    // 透明度
    public float opacity;
    // 列
    public int columns;
    // 行
    public int rows;
    // 间隔
    public int margin;
    // 排序方式
    public int sortMode;
    // set by the server API: the book's pay way
    public int paywayId;

    // 专题方向
    public int orientation;
    // 专题布局
    public int layout;

    // 分组
    public List<SortKey> groups;

    /**
     * Leaves type at -1 and category at 1, with no media and a null groups list, because
     * buildGroups is not called here.
     */
    public Section() {
        super(-1, 1);
    }

    public Section(int type, String title, int status, String url,
                   String cover, String author, String description2, int categoryId, String summary,
                   double rating, double weight, String coverUrl, int width, int height,
                   int pageCount, int duration, long timestamp, long startTime, long endTime, double scale,
                   int rows, int columns,
                   float alphaScale, int margin, ArrayList<PeriodGoods> items, boolean hidden,
                   String description, String title2, List<MultimediaItem> multimediaItems, int layout, int orientation, int sortMode) {
        super(type, title, status, url, cover, summary,
                rating, weight, pageCount, duration, timestamp, items,
                1, hidden, description);
        this.sortMode = sortMode;
        this.orientation = orientation;
        this.layout = layout;
        this.title2 = title2;
        this.multimediaItems = multimediaItems;
        this.author = author;
        this.description2 = description2;
        this.categoryId = categoryId;
        this.coverUrl = coverUrl;
        this.width = width;
        this.height = height;
        this.startTime = startTime;
        this.endTime = endTime;
        this.scale = scale;
        this.opacity = alphaScale;
        this.columns = columns;
        this.rows = rows;
        this.margin = margin;
        // Runs last so that multimediaItems is already assigned; with null or empty items, groups
        // stays null.
        buildGroups();
    }

    @SuppressLint("UseSparseArrays")
    private void buildGroups() {
        if (multimediaItems == null || multimediaItems.isEmpty()) return;
        List<SortKey> groups = new ArrayList<>();
        Map<Integer, Set<Integer>> pages = new HashMap<>();
        // Collects, for each distinct start page, the set of end pages found among the items; for
        // example, items (1,5), (1,8) and (3,9) give 1 mapped to {5,8} and 3 mapped to {9}.
        for (MultimediaItem multimediaItem : multimediaItems) {
            Set<Integer> ends = pages.get(multimediaItem.startPage);
            if (ends == null) {
                ends = new HashSet<>();
                pages.put(multimediaItem.startPage, ends);
            }
            ends.add(multimediaItem.endPage);
        }
        // Each start page yields a group-1 key with rank Integer.MAX_VALUE, an extra group-2 key
        // with the same rank when it has several end pages, and one group-2 key per end page; as
        // (group, start, rank), the example gives (1,1,MAX), (2,1,MAX), (2,1,5), (2,1,8),
        // (1,3,MAX) and (2,3,9).
        for (Integer start : pages.keySet()) {
            groups.add(new SortKey(1, start, Integer.MAX_VALUE));
            Set<Integer> ends = pages.get(start);
            if (ends.size() != 1) {
                // 有重合的页面时，加入全部一组
                groups.add(new SortKey(2, start, Integer.MAX_VALUE));
            }
            addGroupItems(groups, start, ends);
        }
        // Sorts by start page, then by rank, both descending; the sort is stable, so a group-1 key
        // stays ahead of the group-2 key with the same start and rank, and the example becomes
        // (1,3,MAX), (2,3,9), (1,1,MAX), (2,1,MAX), (2,1,8), (2,1,5).
        Collections.sort(groups);
        // 默认选择第一组
        SortKey g = groups.get(1);
        // The entry marked is the one at index 1, the second after sorting, which is (2,3,9) in
        // the example; the list has at least two entries here because each start page adds its
        // group-1 key and at least one end-page key.
        g.selected = true;
        this.groups = groups;
    }

    /**
     * Adds one group-2 key per end page, with the start page as value and the end page as rank;
     * the set's iteration order does not matter because the list is sorted afterwards.
     */
    private void addGroupItems(List<SortKey> groups, Integer group, Set<Integer> ends) {
        for (Integer page : ends) {
            groups.add(new SortKey(2, group, page));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Section section = (Section) o;

        if (type != section.type) return false;
        if (status != section.status) return false;
        if (categoryId != section.categoryId) return false;
        if (Double.compare(section.rating, rating) != 0) return false;
        if (Double.compare(section.weight, weight) != 0) return false;
        if (width != section.width) return false;
        if (height != section.height) return false;
        if (pageCount != section.pageCount) return false;
        if (duration != section.duration) return false;
        if (title != null ? !title.equals(section.title) : section.title != null)
            return false;
        if (url != null ? !url.equals(section.url) : section.url != null)
            return false;
        if (cover != null ? !cover.equals(section.cover) : section.cover != null)
            return false;
        if (author != null ? !author.equals(section.author) : section.author != null)
            return false;
        if (description2 != null ? !description2.equals(section.description2) : section.description2 != null)
            return false;
        if (summary != null ? !summary.equals(section.summary) : section.summary != null)
            return false;
        return coverUrl != null ? coverUrl.equals(section.coverUrl) : section.coverUrl == null;
    }

    @Override
    public int hashCode() {
        int result = type;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + status;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (cover != null ? cover.hashCode() : 0);
        result = 31 * result + (author != null ? author.hashCode() : 0);
        result = 31 * result + (description2 != null ? description2.hashCode() : 0);
        result = 31 * result + categoryId;
        result = 31 * result + (summary != null ? summary.hashCode() : 0);
        long temp = Double.doubleToLongBits(rating);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(weight);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (coverUrl != null ? coverUrl.hashCode() : 0);
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + pageCount;
        result = 31 * result + duration;
        return result;
    }
}
