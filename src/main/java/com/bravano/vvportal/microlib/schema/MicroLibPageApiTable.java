/*
 * Creates the micro_lib_page_api table, which has four integer columns, and an index over app_id,
 * api_id and page_id.
 */
package com.bravano.vvportal.microlib.schema;

import net.sqlcipher.database.SQLiteDatabase;

public class MicroLibPageApiTable {
    public static void createTable(SQLiteDatabase db) {
        // There is no key constraint, so the same app, api and page triple can be stored more than
        // once.
        db.execSQL("CREATE TABLE micro_lib_page_api(app_id INTEGER DEFAULT 0,"
                + "api_id INTEGER DEFAULT 0,"
                + "page_id INTEGER DEFAULT 0,"
                + "time INTEGER DEFAULT 0"
                + ")");

        db.execSQL("CREATE INDEX tbl_micro_lib_page_api_ids"
                + " ON micro_lib_page_api"
                + "(app_id," +
                "api_id," +
                "page_id" +
                ")");

    }
}
