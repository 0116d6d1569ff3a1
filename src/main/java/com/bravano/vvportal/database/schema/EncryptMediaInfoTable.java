/*
 * Creates encrypt_media_info, recording for a book's video, identified by video_id and service_id,
 * a local save path per format and definition. The index columns start with format, so SQLite can
 * use the index only for queries that constrain format.
 */
package com.bravano.vvportal.database.schema;

import android.database.sqlite.SQLiteDatabase;

public class EncryptMediaInfoTable {

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE encrypt_media_info("
                + "book_id INTEGER DEFAULT 0,"
                + "video_id TEXT DEFAULT '',"
                + "service_id INTEGER DEFAULT 0,"
                + "format INTEGER DEFAULT 0,"
                + "definition INTEGER DEFAULT 0,"
                + "local_save_path TEXT DEFAULT ''"
                + ")");

        db.execSQL("CREATE INDEX "
                + "tbl_encrypt_media_info_bi_vi_fo_de"
                + " ON encrypt_media_info("
                + "format,book_id,definition,video_id"
                + ")");
    }
}
