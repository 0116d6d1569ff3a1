/*
 * Defines the book_info table, one row per book keyed by book_id, holding page counts, dimensions,
 * background-music settings, download URLs and display options, plus an index on book_id and
 * book_bgm. createTable builds the full current column set in one step for a new database. Each
 * add*Column method brings an older table up to that same shape by appending the columns it lacks.
 * Each one does nothing when the passed oldVersion is 0 or below.
 */
package com.bravano.vvportal.database.schema;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class BookInfoTable {
    public static void createTable(SQLiteDatabase db) {
        // Every column defaults to 0 or an empty string, so an insert that omits a column stores
        // that value rather than NULL. book_id is an INTEGER PRIMARY KEY, so a second row with the
        // same book_id is rejected.
        db.execSQL("CREATE TABLE book_info("
                + "book_id INTEGER DEFAULT 0 PRIMARY KEY,"
                + "book_page INTEGER DEFAULT 0,"
                + "book_free_page INTEGER DEFAULT 0,"
                + "book_size INTEGER DEFAULT 0,"
                + "book_width INTEGER DEFAULT 0,"
                + "book_height INTEGER DEFAULT 0,"
                + "book_bgm INTEGER DEFAULT 0,"
                + "book_bgm_start TEXT DEFAULT '',"
                + "book_bgm_end TEXT DEFAULT '',"
                + "book_bgm_loop INTEGER DEFAULT 0,"
                + "book_page_bgm_loop INTEGER DEFAULT 0,"
                + "book_display INTEGER DEFAULT 0,"
                + "book_menu_visible INTEGER DEFAULT 0,"
                + "book_font_url TEXT DEFAULT '',"
                + "book_file_url TEXT DEFAULT '',"
                + "book_type INTEGER DEFAULT 0,"
                + "book_update_time INTEGER DEFAULT 0,"
                + "book_big_zip_url TEXT DEFAULT '',"
                + "book_big_pdf_url TEXT DEFAULT '',"
                + "book_first_pdf_url TEXT DEFAULT '',"
                + "book_big_pdf_map_url TEXT DEFAULT '',"
                + "book_big_auth_url TEXT DEFAULT '',"
                + "book_big_auth_map_url TEXT DEFAULT '',"
                + "book_orientation INTEGER DEFAULT 0,"
                + "book_type_setting INTEGER DEFAULT 0,"
                + "book_page_show_type INTEGER DEFAULT 0,"
                + "ppt_page_show_type INTEGER DEFAULT 0,"
                + "bgm_play_state INTEGER DEFAULT 0,"
                + "read_auth_ts INTEGER DEFAULT 0,"
                + "book_update_status INTEGER DEFAULT 0,"
                + "question_text_size INTEGER DEFAULT 0"
                + ")");

        db.execSQL("CREATE INDEX "
                + "tbl_book_info_bi_bb ON "
                + "book_info("
                + "book_id,book_bgm"
                + ")");
    }

    public static void addPlaybackColumns(SQLiteDatabase db, int oldVersion) {
        // The columns added here are already in createTable, so this must only reach a table that
        // lacks them, because SQLite rejects ADD of a column that already exists.
        if (oldVersion > 0) {
            db.execSQL("ALTER TABLE book_info ADD book_orientation INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE book_info ADD book_type_setting INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE book_info ADD book_page_show_type INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE book_info ADD ppt_page_show_type INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE book_info ADD bgm_play_state INTEGER DEFAULT 0");
        }
    }

    public static void addReadAuthColumn(SQLiteDatabase db, int oldVersion) {
        if (oldVersion > 0) {
            db.execSQL("ALTER TABLE book_info ADD read_auth_ts INTEGER DEFAULT 0");
            // Reset update time and auth URL of books with type 0
            String bid = String.valueOf(0);
            String[] wArgs = {bid};
            ContentValues cv = new ContentValues();
            cv.put("book_update_time", 0L);
            cv.put("book_big_auth_url", "/data/getAuthKey");
            db.update("book_info", cv, "book_type =?", wArgs);
        }
    }

    public static void addUpdateStatusColumn(SQLiteDatabase db, int oldVersion) {
        if (oldVersion > 0) {
            db.execSQL("ALTER TABLE book_info ADD book_update_status INTEGER DEFAULT 0");
        }
    }

    public static void addQuestionTextSizeColumn(SQLiteDatabase db, int oldVersion) {
        if (oldVersion > 0) {
            db.execSQL("ALTER TABLE book_info ADD question_text_size INTEGER DEFAULT 0");
        }
    }
}
