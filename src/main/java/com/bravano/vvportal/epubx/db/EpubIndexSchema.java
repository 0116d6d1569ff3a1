package com.bravano.vvportal.epubx.db;

import android.database.sqlite.SQLiteDatabase;

// Table epubx_font_info: the font list (json) of the WebView reader, by id
// (ContentDao2.insertEpubFont / queryEpubFontInfo / deleteEpubFont).
public class EpubIndexSchema {

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE epubx_font_info("
                + "font_info_id INTEGER DEFAULT 0,"
                + "font_info TEXT DEFAULT ''"
                + ")");
    }
}
