/*
 * Creates the book_link table: each row places a rectangle, given by link_pos_x/y/w/h, on
 * link_page of a book and pairs a show type and value with an event type and value, each with its
 * own font settings. addImageShowIconColumn appends the newest column to tables built before it
 * existed.
 */
package com.bravano.vvportal.database.schema;

import android.database.sqlite.SQLiteDatabase;

public class BookLinkTable {
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE book_link("
                + "link_id INTEGER DEFAULT 0,"
                + "link_book_id INTEGER DEFAULT 0,"
                + "link_page INTEGER DEFAULT 0,"
                + "link_pos_x INTEGER DEFAULT 0,"
                + "link_pos_y INTEGER DEFAULT 0,"
                + "link_pos_w INTEGER DEFAULT 0,"
                + "link_pos_h INTEGER DEFAULT 0,"
                + "link_show_type INTEGER DEFAULT 0,"
                + "link_show_value TEXT DEFAULT '',"
                + "link_event_type INTEGER DEFAULT 0,"
                + "link_event_value TEXT DEFAULT '',"
                + "link_show_font_color TEXT DEFAULT '',"
                + "link_show_font_size INTEGER DEFAULT 0,"
                + "link_event_font_color TEXT DEFAULT '',"
                + "link_event_font_size INTEGER DEFAULT 0,"
                + "link_audio_order INTEGER DEFAULT 0,"
                + "link_image_show_icon INTEGER DEFAULT 0"
                + ")");

        // SQLite can use this index only for filters that start with link_book_id, optionally
        // narrowed by link_show_type, then link_event_type, then link_page, in that order.
        db.execSQL("CREATE INDEX "
                + "tbl_book_link_"
                + "lbi_lst_let_lp ON "
                + "book_link("
                + "link_book_id,link_show_type,link_event_type,link_page"
                + ")");
    }

    public static void addImageShowIconColumn(SQLiteDatabase db, int oldVersion) {
        // Skipped when oldVersion is 0 or below. Any other call must reach a table without
        // link_image_show_icon, or the ALTER fails.
        if (oldVersion > 0) {
            db.execSQL("ALTER TABLE book_link ADD link_image_show_icon INTEGER DEFAULT 0");
        }
    }
}
