/*
 * Links LessonNode objects into a tree by their ids and keeps only the nodes that should be
 * listed.
 */
package com.bravano.vvportal.multimedia.playlist;

import java.util.ArrayList;
import java.util.List;

public class LessonTreeUtil {
    //过滤隐藏的子节点
    public static <T extends LessonNode> ArrayList<T> filterVisibleNodes(ArrayList<T> rawNodes) {
        ArrayList<T> visibleNodes = new ArrayList<T>();
        for (T node : rawNodes) {
            // Only the direct parent is checked; deeper nodes still drop out because collapsing
            // cascades. Example: A(1) > B(2) > C(3): collapsing A hides B and C, and expanding A
            // again shows B while C stays hidden until B is expanded.
            if (node.isRoot() || node.isParentExpanded()) {
                visibleNodes.add(node);
            }
        }
        return visibleNodes;
    }

    //对所有节点构建树形结构, 返回可见的节点
    public static <T extends LessonNode> ArrayList<T> buildTree(List<T> nodes) {
        // Compares every pair once, and children end up in list order; a node whose parentId
        // matches no listed id stays a root. The skip on existing links keeps a repeat call on the
        // same nodes from adding a child twice.
        for (int i = 0, len = nodes.size(); i < len; i++) {
            LessonNode n = nodes.get(i);
            for (int j = i + 1; j < len; j++) {
                LessonNode m = nodes.get(j);
                if (n.parent == m || m.parent == n) continue;
                if (n.parentId == m.id) {
                    m.children.add(n);
                    n.parent = m;
                } else if (m.parentId == n.id) {
                    n.children.add(m);
                    m.parent = n;
                }
            }
        }
        // Copies the input so any List can be filtered; order is kept.
        return filterVisibleNodes(new ArrayList<>(nodes));
    }
}
