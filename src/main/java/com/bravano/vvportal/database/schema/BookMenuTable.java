/*
 * Creates the book_menu table, holding each book's menu entries as rows of level, target page,
 * sort order and text. It is indexed by menu_book_id so a book's whole menu can be fetched at
 * once, and nothing enforces unique rows.
 */
package com.bravano.vvportal.database.schema;

import android.database.sqlite.SQLiteDatabase;

public class BookMenuTable {
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE book_menu("
                + "menu_book_id INTEGER DEFAULT 0,"
                + "menu_level INTEGER DEFAULT 0,"
                + "menu_page INTEGER DEFAULT 0,"
                + "menu_order INTEGER DEFAULT 0,"
                + "menu_value TEXT DEFAULT ''"
                + ")");

        db.execSQL("CREATE INDEX "
                + "tbl_book_menu"
                + "_mbi"
                + " ON book_menu"
                + "("
                + "menu_book_id"
                + ")");
    }
}
