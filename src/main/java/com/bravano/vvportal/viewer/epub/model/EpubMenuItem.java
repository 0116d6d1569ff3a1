/*
 * Serializable entry in an EPUB table of contents, holding its section, page, title, link target
 * and nesting level.
 */
package com.bravano.vvportal.viewer.epub.model;

import java.io.Serializable;

public class EpubMenuItem implements Serializable {
    public int id;
    public int sectionNo;
    public int pageNo;
    // 目录名
    public String title;
    public String href;
    /**
     * Nesting depth; the contents list indents levels 1 and 2.
     */
    public int level;

    public EpubMenuItem(int id, int sectionNo, int pageNo, String title, String href, int level) {
        this.id = id;
        this.sectionNo = sectionNo;
        this.pageNo = pageNo;
        this.title = title;
        this.href = href;
        this.level = level;
    }

}
