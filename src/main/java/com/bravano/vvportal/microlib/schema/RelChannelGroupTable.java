/*
 * Creates rel_channel_group, which links channels to groups, and its index.
 * GroupDao.queryByChannel joins on this table.
 */
package com.bravano.vvportal.microlib.schema;

import net.sqlcipher.database.SQLiteDatabase;

public class RelChannelGroupTable {
    public static void createTable(SQLiteDatabase db) {
        // group_order in this table sets the order in which GroupDao.queryByChannel returns a
        // channel's groups.
        db.execSQL("CREATE TABLE rel_channel_group(company_id INTEGER DEFAULT 0,"
                + "channel_id INTEGER DEFAULT 0,"
                + "group_id INTEGER DEFAULT 0,"
                + "group_order INTEGER DEFAULT 0"
                + ")");

        db.execSQL("CREATE INDEX tbl_rel_channel_group_ids"
                + " ON rel_channel_group"
                + "(company_id," +
                "channel_id," +
                "group_id" +
                ")");

    }
}
