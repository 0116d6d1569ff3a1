package com.bravano.vvportal.epubx.db;

import android.database.sqlite.SQLiteDatabase;

// Table epubx_compute_record: the page ranges the WebView reader counted for a book, per font size,
// line height, font and orientation (ContentDao2.queryComputeResult / saveComputeRecord / updateComputeRecord).
public class EpubSchema {

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE epubx_compute_record("
                + "compute_record_book_id INTEGER DEFAULT 0,"
                + "compute_record_fontsize INTEGER DEFAULT 0,"
                + "compute_record_line_height REAL DEFAULT 0,"
                + "compute_record_font_kind INTEGER DEFAULT 0,"
                + "compute_record_island INTEGER DEFAULT 0,"
                + "compute_record_result TEXT DEFAULT '',"
                + "compute_record_last_read_time INTEGER DEFAULT 0"
                + ")");

        db.execSQL("CREATE INDEX tbl_epubx_compute_record_bi"
                + " ON epubx_compute_record("
                + "compute_record_book_id"
                + ")");
    }

    // version 14 brought the fonts: a table made by version 12 or 13 gets the font column
    public static void upgradeTables(SQLiteDatabase db, int oldVersion) {
        if (oldVersion > 12) {
            db.execSQL("ALTER TABLE epubx_compute_record ADD compute_record_font_kind INTEGER DEFAULT 0");
        }
    }
}
