/*
 * Creates the micro_lib_item table and a composite index over the item, library, group and company
 * ids.
 */
package com.bravano.vvportal.microlib.schema;

import net.sqlcipher.database.SQLiteDatabase;

public class MicroLibItemTable {
    public static void createTable(SQLiteDatabase db) {
        // Every column defaults to 0 or ''. There is no key constraint, so the same item_id can
        // appear in many rows, for example once per group_id.
        db.execSQL("CREATE TABLE micro_lib_item(item_id INTEGER DEFAULT 0,"
                + "item_identify TEXT DEFAULT '',"
                + "item_number INTEGER DEFAULT 0,"
                + "item_name TEXT DEFAULT '',"
                + "item_desc TEXT DEFAULT '',"
                + "library_id INTEGER DEFAULT 0,"
                + "sub_id INTEGER DEFAULT 0,"
                + "item_online INTEGER DEFAULT 0,"
                + "item_deleted INTEGER DEFAULT 0,"
                + "create_time INTEGER DEFAULT 0,"
                + "update_time INTEGER DEFAULT 0,"
                + "company_id INTEGER DEFAULT 0,"
                + "group_id INTEGER DEFAULT 0,"
                + "rel_type INTEGER DEFAULT 0,"
                + "rel_order INTEGER DEFAULT 0"
                + ")");

        // item_id leads the index, so it only helps lookups that filter on item_id first.
        db.execSQL("CREATE INDEX tbl_micro_lib_item_id_groupid"
                + " ON micro_lib_item"
                + "(item_id," +
                "library_id," +
                "group_id," +
                "company_id" +
                ")");
    }
}
