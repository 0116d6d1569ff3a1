/*
 * Creates download_info, tracking per book and member the progress and status of the media and PDF
 * downloads, book info and update status, an offline flag and a download time, indexed on book and
 * member ids.
 */
package com.bravano.vvportal.database.schema;

import android.database.sqlite.SQLiteDatabase;

public class DownloadInfoTable {
    public static void createTable(SQLiteDatabase db) {
        // Media and PDF progress and status sit in separate columns, so each can be updated on its
        // own. Any value omitted on insert starts at 0.
        db.execSQL("CREATE TABLE download_info("
                + "download_book_id INTEGER DEFAULT 0,"
                + "download_member_id INTEGER DEFAULT 0,"
                + "download_media_progress INTEGER DEFAULT 0,"
                + "download_pdf_progress INTEGER DEFAULT 0,"
                + "download_media_status INTEGER DEFAULT 0,"
                + "download_pdf_status INTEGER DEFAULT 0,"
                + "download_book_info_status INTEGER DEFAULT 0,"
                + "download_update_status INTEGER DEFAULT 0,"
                + "download_is_offline INTEGER DEFAULT 0,"
                + "download_time INTEGER DEFAULT 0"
                + ")");

        db.execSQL("CREATE INDEX "
                + "tbl_download_info_bi_mi"
                + " ON download_info("
                + "download_book_id,download_member_id"
                + ")");
    }
}
