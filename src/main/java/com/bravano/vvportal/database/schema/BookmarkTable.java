/*
 * Creates the bookmark table, one row per saved page of a book for a member. It is indexed on book
 * and member, so one member's bookmarks in one book are found without a full scan.
 */
package com.bravano.vvportal.database.schema;

import android.database.sqlite.SQLiteDatabase;

public class BookmarkTable {
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE "
                + "bookmark("
                + "bookmark_book_id INTEGER DEFAULT 0,"
                + "bookmark_member_id INTEGER DEFAULT 0,"
                + "bookmark_book_page INTEGER DEFAULT 0)");

        db.execSQL("CREATE INDEX "
                + "tbl_bookmark_bi_mi ON "
                + "bookmark("
                + "bookmark_book_id,bookmark_member_id"
                + ")");
    }
}
