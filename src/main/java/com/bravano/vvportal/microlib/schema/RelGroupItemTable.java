/*
 * Creates rel_group_item, which links groups to items with an item_order, and its index over the
 * group and item ids.
 */
package com.bravano.vvportal.microlib.schema;

import net.sqlcipher.database.SQLiteDatabase;

public class RelGroupItemTable {
    public static void createTable(SQLiteDatabase db) {
        // SQLite identifiers are case-insensitive, so this column can also be referred to as
        // item_id.
        db.execSQL("CREATE TABLE rel_group_item(group_id INTEGER DEFAULT 0,"
                + "ITEM_id INTEGER DEFAULT 0,"
                + "item_order INTEGER DEFAULT 0"
                + ")");

        db.execSQL("CREATE INDEX tbl_rel_group_item_ids"
                + " ON rel_group_item"
                + "(group_id," +
                "ITEM_id" +
                ")");

    }
}
