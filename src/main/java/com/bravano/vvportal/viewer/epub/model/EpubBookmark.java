package com.bravano.vvportal.viewer.epub.model;

import java.io.Serializable;

/**
 * Epub 书签（表 epub_bookmark 的一行）。
 */
public class EpubBookmark implements Serializable {
    /** 章节号（从 1 起） */
    public int sectionNo;
    /** 章内位置，按 100000 的比例 */
    public int position;
    /** 书签所在页的开头文字；"epubx_book_mark" 标记自动保存的阅读位置 */
    public String text;
    /** 添加时是否横屏双页（1 是） */
    public int isLand;
    /** 添加时间（秒） */
    public int timestamp;

    public EpubBookmark(int sectionNo, int position, String text, int isLand, int timestamp) {
        this.sectionNo = sectionNo;
        this.position = position;
        this.text = text;
        this.isLand = isLand;
        this.timestamp = timestamp;
    }
}
