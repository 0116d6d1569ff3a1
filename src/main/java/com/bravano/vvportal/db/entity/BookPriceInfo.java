package com.bravano.vvportal.db.entity;

import java.io.Serializable;

// a row of table page_column: the column settings of a book shown in a channel
public class BookPriceInfo implements Serializable {
    public int channelId;
    public int bookId;
    // column_count
    public int sortMode;
    // column_is_over
    public int layout;

    public BookPriceInfo(int channelId, int bookId, int sortMode, int layout) {
        this.channelId = channelId;
        this.bookId = bookId;
        this.sortMode = sortMode;
        this.layout = layout;
    }
}
