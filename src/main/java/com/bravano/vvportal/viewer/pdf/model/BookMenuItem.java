package com.bravano.vvportal.viewer.pdf.model;

import java.io.Serializable;

/**
 * One entry of a PDF book's table of contents: its level, the page it points at, its order and its title.
 */
public class BookMenuItem implements Serializable {
    public int bookId;
    public int level;
    public int page;
    public int order;
    public String value;

    public BookMenuItem(int bookId, int level, int page, int order, String value) {
        this.bookId = bookId;
        this.level = level;
        this.page = page;
        this.order = order;
        this.value = value;
    }
}
