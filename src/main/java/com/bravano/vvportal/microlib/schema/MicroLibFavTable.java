/*
 * Creates the micro_lib_fav table, which holds one row per favourite, and its composite index.
 */
package com.bravano.vvportal.microlib.schema;

import net.sqlcipher.database.SQLiteDatabase;

public class MicroLibFavTable {

    public static void createTable(SQLiteDatabase db) {
        // No unique constraint here, so one row per library, item and member is kept only by
        // FavoriteDao checking before it inserts.
        db.execSQL("CREATE TABLE micro_lib_fav(item_id INTEGER DEFAULT 0,"
                + "library_id INTEGER DEFAULT 0,"
                + "company_id INTEGER DEFAULT 0,"
                + "member_id INTEGER DEFAULT 0,"
                + "add_time INTEGER DEFAULT 0"
                + ")");

        db.execSQL("CREATE INDEX tbl_micro_lib_fav_id_lib_com_mem_id"
                + " ON micro_lib_fav"
                + "(item_id," +
                "library_id," +
                "member_id," +
                "company_id" +
                ")");
    }
}
