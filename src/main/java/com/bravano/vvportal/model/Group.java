/*
 * Serializable record for one group that holds an ordered list of Components, with a parent id,
 * code, status, texts, count, depth, rank, tag and a final index. Equality and hashing cover
 * sequence, count, depth, rank, note and the child list, so label, tag, code, parent, status and
 * index never affect them.
 */
package com.bravano.vvportal.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Group implements Serializable {
    /**
     * 序号
     */
    public int sequence;
    /**
     * 父项
     */
    public final int parentId;
    /**
     * 标识
     */
    public final String code;
    /**
     * 状态
     */
    public int status;
    /**
     * 标签
     */
    public String label;
    /**
     * 说明
     */
    public String note;
    /**
     * 数量
     */
    public int count;
    /**
     * 子项
     */
    public ArrayList<Component> children;
    /**
     * 层级
     */
    public int depth;
    /**
     * 排序
     */
    public int rank;
    /**
     * 标签
     */
    public String tag;
    /**
     * 索引
     */
    public final int index;

    /**
     * parentId, code and index are final and fixed here; children is stored by reference, so the
     * caller's list and this group share it.
     */
    public Group(int sequence, int parentId, String code, int status, String label, String note, int count, ArrayList<Component> children, int depth, int rank, String tag, int index) {
        this.sequence = sequence;
        this.parentId = parentId;
        this.code = code;
        this.status = status;
        this.label = label;
        this.note = note;
        this.count = count;
        this.children = children;
        this.depth = depth;
        this.rank = rank;
        this.tag = tag;
        this.index = index;
    }

    /**
     * Children are compared as lists through Component.equals, element by element and in order;
     * two null lists match, but null and an empty list do not.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Group group = (Group) o;

        if (sequence != group.sequence) return false;
        if (count != group.count) return false;
        if (depth != group.depth) return false;
        if (rank != group.rank) return false;
        if (note != null ? !note.equals(group.note) : group.note != null)
            return false;
        return children != null ? children.equals(group.children) : group.children == null;
    }

    @Override
    public int hashCode() {
        int result = sequence;
        result = 31 * result + (note != null ? note.hashCode() : 0);
        result = 31 * result + count;
        result = 31 * result + (children != null ? children.hashCode() : 0);
        result = 31 * result + depth;
        result = 31 * result + rank;
        return result;
    }
}
