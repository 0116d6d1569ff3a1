/*
 * Node of a lesson tree built by LessonTreeUtil: id and parentId describe the link, buildTree
 * fills parent and children, and expanded decides whether the children are listed.
 */
package com.bravano.vvportal.multimedia.playlist;

import java.io.Serializable;
import java.util.ArrayList;

public class LessonNode implements Serializable {
    public int id;

    public int position;

    /* 所属的父结点 */
    public int parentId = 0;

    /**
     * Null until buildTree finds a node whose id equals parentId; a null parent makes the node a
     * root.
     */
    public LessonNode parent;

    /* 默认展开 */
    public boolean expanded = true;

    public ArrayList<LessonNode> children = new ArrayList<>();

    public LessonNode(int id, int position, int parentId) {
        this.id = id;
        this.position = position;
        this.parentId = parentId;
    }

    //折叠状态
    public void setExpanded(boolean expanded) {
        // Expanding changes only this node, so children collapsed earlier stay collapsed.
        this.expanded = expanded;
        //该节点折叠时 子节点也折叠
        if (!expanded) {
            for (LessonNode node : children) {
                node.setExpanded(expanded);
            }
        }
    }

    //判断是否根节点
    public boolean isRoot() {
        return parent == null;
    }

    //判断父节点是否展开
    public boolean isParentExpanded() {
        // A root has no parent and counts as not expanded here; filterVisibleNodes tests isRoot
        // first.
        if (parent == null) return false;
        return parent.expanded;
    }

    //判断是否叶子节点
    public boolean isLeaf() {
        return children.size() == 0;
    }
}
