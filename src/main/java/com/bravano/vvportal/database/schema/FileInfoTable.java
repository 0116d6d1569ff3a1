/*
 * Creates the file_info table listing the files of each book by type, page, order, media id, size,
 * URL and download status, plus e_video columns for a video id and service id. addEVideoColumns
 * adds those two columns to older tables.
 */
package com.bravano.vvportal.database.schema;

import android.database.sqlite.SQLiteDatabase;

public class FileInfoTable {
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE file_info("
                + "file_book_id INTEGER DEFAULT 0,"
                + "file_type INTEGER DEFAULT 0,"
                + "file_page_no INTEGER DEFAULT 0,"
                + "file_order_no INTEGER DEFAULT 0,"
                + "file_media_id INTEGER DEFAULT 0,"
                + "file_size INTEGER DEFAULT 0,"
                + "file_url TEXT DEFAULT '',"
                + "file_download_status INTEGER DEFAULT 0,"
                + "e_video_id TEXT DEFAULT '',"
                + "e_video_service_id INTEGER DEFAULT 0"
                + ")");

        // The index name is built from column abbreviations. The key order is book, order number,
        // type, then download status, so a filter must include file_book_id for SQLite to use the
        // index.
        db.execSQL("CREATE INDEX tbl_file_info_"
                + "fbi_"
                + "fon_"
                + "ft_"
                + "fds ON "
                + "file_info(file_book_id,"
                + "file_order_no,file_type,file_download_status"
                + ")");
    }

    public static void addEVideoColumns(SQLiteDatabase db, int oldVersion) {
        if (oldVersion > 0) {
            db.execSQL("ALTER TABLE file_info ADD e_video_service_id INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE file_info ADD e_video_id TEXT DEFAULT ''");
        }
    }
}
