/*
 * Serializable description of one portal channel: identity and version, display text and images,
 * paging numbers, tree position, a value range with a step, grid size, and lists of Series, Group,
 * cache entries and keys, tags and BookData. The long constructor fills every field except
 * webUrls, which starts as its own empty list. Channels sort by descending order value, and
 * equality looks at identity, layout and image fields plus the Series list.
 */
package com.bravano.vvportal.model;

import com.bravano.vvportal.microlib.model.CacheEntry;
import com.bravano.vvportal.microlib.model.CacheKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the raw Comparable, so compareTo takes Object and casts it; comparing with anything
 * other than a Channel throws ClassCastException.
 */
public class Channel implements Serializable, Comparable {
    /**
     * 频道ID
     */
    public int channelId;
    /**
     * 版本
     */
    public int version;
    /**
     * 名称
     */
    public String name;
    /**
     * 描述信息
     */
    public String description;
    /**
     * 类型
     */
    public int type;
    /**
     * 主标题
     */
    public String title;
    /**
     * 优先级
     */
    public int priority;
    /**
     * 排序位
     */
    public int position;
    /**
     * 排序
     */
    public int order;
    /**
     * 标题图标地址
     */
    public String iconUrl;
    /**
     * 封面地址
     */
    public String coverUrl;
    /**
     * 数量
     */
    public int count;
    /**
     * 页面数
     */
    public int pageCount;
    /**
     * 启用标记
     */
    public int enabled;

    /**
     * 分页条目数量
     */
    public int limit;
    /**
     * 分页起始位置
     */
    public int offset;
    /**
     * 层级
     */
    public int level;
    /**
     * 标签组
     */
    public int flags;
    /**
     * 唯一标识
     */
    public String code;
    /**
     * 所属者
     */
    public int ownerId;
    /**
     * 父项
     */
    public int parentId;
    /**
     * 层级
     */
    public int depth;
    /**
     * 专题列表
     */
    public List<Series> sections;
    /**
     * 分组列表
     */
    public List<Group> details;
    /**
     * 最小值
     */
    public int minValue;
    /**
     * 最大值
     */
    public int maxValue;
    /**
     * 开始值
     */
    public int startValue;
    /**
     * 结束值
     */
    public int endValue;
    /**
     * 步长
     */
    public int step;
    /**
     * 标签
     */
    public String label;
    /**
     * 分组
     */
    public List<CacheEntry> groupList;
    /**
     * 组件
     */
    public List<CacheKey> componentList;
    /**
     * 行数
     */
    public int rowCount;
    /**
     * 列数
     */
    public int colCount;
    /**
     * 标签列表
     */
    public List<String> tags;
    /**
     * 资讯列表
     */
    public ArrayList<BookData> webUrls = new ArrayList<>();

    /**
     * Stores each argument as given, with lists kept by reference; webUrls is not a parameter and
     * keeps the empty list created at its declaration.
     */
    public Channel(int channelId, int version, String name, String description, int type, String title, int priority, int position, int order, String iconUrl, String coverUrl, int count, int pageCount, int enabled, int limit, int offset, int level, int flags, String code, int ownerId, int parentId, int depth, List<Series> sections, List<Group> details, int minValue, int maxValue, int startValue, int endValue, int step, String label, List<CacheEntry> groupList, List<CacheKey> componentList, int rowCount, int colCount, List<String> tags) {
        this.channelId = channelId;
        this.version = version;
        this.name = name;
        this.description = description;
        this.type = type;
        this.title = title;
        this.priority = priority;
        this.position = position;
        this.order = order;
        this.iconUrl = iconUrl;
        this.coverUrl = coverUrl;
        this.count = count;
        this.pageCount = pageCount;
        this.enabled = enabled;
        this.limit = limit;
        this.offset = offset;
        this.level = level;
        this.flags = flags;
        this.code = code;
        this.ownerId = ownerId;
        this.parentId = parentId;
        this.depth = depth;
        this.sections = sections;
        this.details = details;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.startValue = startValue;
        this.endValue = endValue;
        this.step = step;
        this.label = label;
        this.groupList = groupList;
        this.componentList = componentList;
        this.rowCount = rowCount;
        this.colCount = colCount;
        this.tags = tags;
    }

    /**
     * Orders channels by descending order value: a channel with order 5 comes before one with
     * order 2, because -(5 - 2) is -3.
     */
    @Override
    public int compareTo(Object o) {
        Channel c = (Channel) o;
        return -(order - c.order);
    }

    /**
     * Two channels match when id, type, priority, order, position and column count agree and the
     * title, cover and icon addresses are both null or equal; name, version, tags and the other
     * lists are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Channel channel = (Channel) o;

        if (channelId != channel.channelId) return false;
        if (type != channel.type) return false;
        if (priority != channel.priority) return false;
        if (order != channel.order) return false;
        if (position != channel.position) return false;
        if (colCount != channel.colCount) return false;
        if (title != null ? !title.equals(channel.title) : channel.title != null)
            return false;
        if (coverUrl != null ? !coverUrl.equals(channel.coverUrl) : channel.coverUrl != null)
            return false;
        if (iconUrl != null ? !iconUrl.equals(channel.iconUrl) : channel.iconUrl != null)
            return false;
        // The section lists must hold equal Series in the same order; two null lists match, but
        // null never matches an empty list.
        return sections != null ? sections.equals(channel.sections) : channel.sections == null;
    }

    /**
     * Hashes exactly the fields that equals compares, in a fixed order with multiplier 31, so
     * equal channels land in the same hash bucket.
     */
    @Override
    public int hashCode() {
        int result = channelId;
        result = 31 * result + type;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + priority;
        result = 31 * result + order;
        result = 31 * result + position;
        result = 31 * result + (coverUrl != null ? coverUrl.hashCode() : 0);
        result = 31 * result + (iconUrl != null ? iconUrl.hashCode() : 0);
        result = 31 * result + colCount;
        result = 31 * result + (sections != null ? sections.hashCode() : 0);
        return result;
    }

    /**
     * Prints only id, type, order and the two cache lists; each list is rendered through its own
     * toString, so large lists give long output.
     */
    @Override
    public String toString() {
        return "Channel{id=" + channelId + ", type=" + type + ", order=" + order + ", groupList=" + groupList + ", componentList=" + componentList + '}';
    }
}
