/*
 * Serializable record for one component inside a group: sequence, group id, name, type, content,
 * order, file path, size, a flag, a final index and a mutable selected marker. Equality and
 * hashing use only sequence, order, size, flag and path.
 */
package com.bravano.vvportal.model;

import java.io.Serializable;

public class Component implements Serializable {
    /**
     * 序号
     */
    public int sequence;
    /**
     * 分组
     */
    public int groupId;
    /**
     * 标识
     */
    public String name;
    /**
     * 类型
     */
    public int type;
    /**
     * 附加内容
     */
    public String content;
    /**
     * 排序
     */
    public int order;
    /**
     * 附加文件
     */
    public String path;
    /**
     * 宽
     */
    public int width;
    /**
     * 高
     */
    public int height;
    /**
     * 标识
     */
    public int flag;

    /**
     * 索引
     */
    public final int index;

    /**
     * Not set by the constructor, so it starts false, and it takes no part in equals or hashCode.
     */
    public boolean selected;

    /**
     * The parameters put flag before height, unlike the field order, so callers that pass them by
     * position must follow this signature.
     */
    public Component(int sequence, int groupId, String name, int type, String content, int order, String path, int width, int flag, int height, int index) {
        this.sequence = sequence;
        this.groupId = groupId;
        this.name = name;
        this.type = type;
        this.content = content;
        this.order = order;
        this.path = path;
        this.width = width;
        this.height = height;
        this.flag = flag;
        this.index = index;
    }

    /**
     * Name, type, content, group id and index are ignored, so two components that differ only in
     * those fields count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Component component = (Component) o;

        if (sequence != component.sequence) return false;
        if (order != component.order) return false;
        if (width != component.width) return false;
        if (height != component.height) return false;
        if (flag != component.flag) return false;
        return path != null ? path.equals(component.path) : component.path == null;
    }

    @Override
    public int hashCode() {
        int result = sequence;
        result = 31 * result + order;
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + flag;
        return result;
    }
}
