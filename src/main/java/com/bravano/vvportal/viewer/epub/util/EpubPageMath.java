package com.bravano.vvportal.viewer.epub.util;

/**
 * 虚拟页（分页窗口内的页序号，从 1 起）与 ViewPager 物理页之间的换算。
 * 双页时一个物理页显示一对虚拟页；shifted 为 true 时页对错开一页，第 0 物理页左边空着、右边是第 1 页。
 */
public class EpubPageMath {

    /** 虚拟页所在的物理页（超出 1..virtualCount 时取最近的一页）。 */
    public static int getPhysicalPage(boolean doublePage, boolean shifted, int virtualCount, int virtualPage) {
        int page = Math.max(1, Math.min(virtualPage, virtualCount));
        if (!doublePage) {
            return page - 1;
        }
        return shifted ? page / 2 : (page - 1) / 2;
    }

    /** 物理页显示的虚拟页：[0] 左页（或单页），[1] 右页；[0] < 1 表示左边空着。 */
    public static int[] getVirtualPages(boolean doublePage, boolean shifted, int physicalPage) {
        int left;
        if (!doublePage) {
            left = physicalPage + 1;
        } else {
            left = shifted ? physicalPage * 2 : physicalPage * 2 + 1;
        }
        return new int[]{left, left + 1};
    }
}
