/*
 * Creates the book_link_setting table of per-book link styling (type, display mode, border and
 * fill colors and opacities, blink flag), with an index on link_book_id for lookups by book. No
 * primary key is declared, so several rows may share a book id.
 */
package com.bravano.vvportal.database.schema;

import android.database.sqlite.SQLiteDatabase;

public class BookLinkSettingTable {
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE book_link_setting("
                + "link_book_id INTEGER DEFAULT 0,"
                + "link_type INTEGER DEFAULT 0,"
                + "link_display INTEGER DEFAULT 0,"
                + "link_border_color TEXT DEFAULT '',"
                + "link_fill_color TEXT DEFAULT '',"
                + "link_border_opacity INTEGER DEFAULT 0,"
                + "link_fill_opacity INTEGER DEFAULT 0,"
                + "link_blink INTEGER DEFAULT 0"
                + ")");

        db.execSQL("CREATE INDEX "
                + "tbl_book_link_setting_"
                + "lbi ON "
                + "book_link_setting("
                + "link_book_id"
                + ")");
    }
}
