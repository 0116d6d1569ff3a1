/*
 * Creates check_status with book, page, member and page_check integer columns, all defaulting to
 * 0. The index on (book_id, page_no, member_id) matches the filter used by the existence check and
 * the update in CheckStatusDao.
 */
package com.bravano.vvportal.viewer.questionbank.database;

import android.database.sqlite.SQLiteDatabase;

public class CheckStatusSchema {

    public static void createTable(SQLiteDatabase db) {
        String createTable = "CREATE TABLE check_status(" +
                "book_id INTEGER DEFAULT 0," +
                "page_no INTEGER DEFAULT 0," +
                "member_id INTEGER DEFAULT 0," +
                "page_check INTEGER DEFAULT 0)";
        db.execSQL(createTable);
        String createIdx = "CREATE INDEX tbl_check_status_bid_pno_mid ON check_status(book_id,page_no,member_id)";
        db.execSQL(createIdx);
    }

}
