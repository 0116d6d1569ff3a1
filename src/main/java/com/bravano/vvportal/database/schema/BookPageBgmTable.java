/*
 * Creates book_page_bgm, linking a media item to a page of a book, with start and end values
 * stored as text. The index leads with bgm_book_id, then bgm_media_id and bgm_book_page, so it
 * serves lookups by book alone or narrowed further.
 */
package com.bravano.vvportal.database.schema;

import android.database.sqlite.SQLiteDatabase;

public class BookPageBgmTable {
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE book_page_bgm("
                + "bgm_id INTEGER DEFAULT 0,"
                + "bgm_book_id INTEGER DEFAULT 0,"
                + "bgm_media_id INTEGER DEFAULT 0,"
                + "bgm_start TEXT DEFAULT '',"
                + "bgm_end TEXT DEFAULT '',"
                + "bgm_book_page INTEGER DEFAULT 0"
                + ")");

        db.execSQL("CREATE INDEX tbl_book_page_bgm_bbi_bmi_bbp ON book_page_bgm(bgm_book_id,bgm_media_id,bgm_book_page)");
    }
}
