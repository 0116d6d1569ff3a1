/*
 * Serializable record for one catalog entry that wraps a Section with display text, ordering
 * numbers, child Sections and an optional Course. Three fields are final and set once by the
 * constructor, and the rest are public and mutable. Equality and hashing look at only some of the
 * fields, so two entries that differ in sequence, name, icon, material, level or weight still
 * compare equal.
 */
package com.bravano.vvportal.model;

import com.bravano.vvportal.multimedia.media.Course;

import java.io.Serializable;
import java.util.ArrayList;

public class Catalog implements Serializable {
    /**
     * 序号
     */
    public final int sequence;
    /**
     * 标识
     */
    public final String name;
    /**
     * 图标
     */
    public final String icon;
    /**
     * 附加媒体
     */
    public Course material;
    /**
     * 层级
     */
    public int level;
    /**
     * The Section this entry presents; its own equals decides whether two entries match on this
     * field.
     */
    public Section section;
    /**
     * 标题
     */
    public String header;
    /**
     * 描述
     */
    public String footer;
    /**
     * 创建时间
     */
    public long timestamp;
    /**
     * 说明
     */
    public String note;
    /**
     * 标识
     */
    public int flags;
    /**
     * 标签
     */
    public String label;
    /**
     * 排名
     */
    public int rank;
    /**
     * 评分
     */
    public int score;
    /**
     * 子项
     */
    public ArrayList<Section> children;
    /**
     * 状态
     */
    public int state;
    /**
     * 权重
     */
    public int weight;

    /**
     * Assigns every field directly, and the Section and the child list are stored by reference, so
     * later changes to them show through this object.
     */
    public Catalog(Section section, String header, String footer, long timestamp, String note, int flags, String label, int rank, int score, ArrayList<Section> children, int state, int level, int weight, Course material, int sequence, String name, String icon) {
        this.sequence = sequence;
        this.name = name;
        this.icon = icon;
        this.material = material;
        this.level = level;
        this.section = section;
        this.header = header;
        this.footer = footer;
        this.timestamp = timestamp;
        this.note = note;
        this.flags = flags;
        this.label = label;
        this.rank = rank;
        this.score = score;
        this.children = children;
        this.state = state;
        this.weight = weight;
    }

    /**
     * Only a state of exactly 1 counts as enabled; zero, negative or any other value reads as
     * disabled.
     */
    public boolean isEnabled() {
        return state == 1;
    }

    /**
     * Compares the primitive fields first, then each reference field where null matches only null;
     * children are compared as lists, element by element in order, through Section.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Catalog catalog = (Catalog) o;

        if (timestamp != catalog.timestamp) return false;
        if (flags != catalog.flags) return false;
        if (rank != catalog.rank) return false;
        if (score != catalog.score) return false;
        if (state != catalog.state) return false;
        if (section != null ? !section.equals(catalog.section) : catalog.section != null)
            return false;
        if (header != null ? !header.equals(catalog.header) : catalog.header != null)
            return false;
        if (footer != null ? !footer.equals(catalog.footer) : catalog.footer != null)
            return false;
        if (note != null ? !note.equals(catalog.note) : catalog.note != null)
            return false;
        if (label != null ? !label.equals(catalog.label) : catalog.label != null)
            return false;
        return children != null ? children.equals(catalog.children) : catalog.children == null;
    }

    /**
     * Mixes the same fields that equals uses, with 31 as the multiplier, so equal entries hash
     * alike; the long timestamp is folded into an int by XOR of its high and low halves.
     */
    @Override
    public int hashCode() {
        int result = section != null ? section.hashCode() : 0;
        result = 31 * result + (header != null ? header.hashCode() : 0);
        result = 31 * result + (footer != null ? footer.hashCode() : 0);
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (note != null ? note.hashCode() : 0);
        result = 31 * result + flags;
        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + rank;
        result = 31 * result + score;
        result = 31 * result + (children != null ? children.hashCode() : 0);
        result = 31 * result + state;
        return result;
    }
}
