/*
 * Creates the micro_lib_keyword table and its index over the keyword, member, library and company
 * ids.
 */
package com.bravano.vvportal.microlib.schema;

import net.sqlcipher.database.SQLiteDatabase;

public class MicroLibKeywordTable {

    public static void createTable(SQLiteDatabase db) {
        // upd_time, search_count and hot_index default to 0, and word defaults to ''. There is no
        // unique constraint on keyword_id.
        db.execSQL("CREATE TABLE micro_lib_keyword(keyword_id INTEGER DEFAULT 0,"
                + "member_id INTEGER DEFAULT 0,"
                + "word TEXT DEFAULT '',"
                + "search_count INTEGER DEFAULT 0,"
                + "upd_time INTEGER DEFAULT 0,"
                + "hot_index INTEGER DEFAULT 0,"
                + "library_id INTEGER DEFAULT 0,"
                + "company_id INTEGER DEFAULT 0"
                + ")");

        db.execSQL("CREATE INDEX tbl_micro_lib_keyword_keyword_id"
                + " ON micro_lib_keyword"
                + "(keyword_id," +
                "member_id," +
                "library_id," +
                "company_id" +
                ")");
    }
}
