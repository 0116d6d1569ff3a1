/*
 * Creates the channel_cover table and an index on channel_id, through either the platform SQLite
 * API or SQLCipher. Both create overloads run the same two statements, and the table comes first
 * because the index refers to it.
 */
package com.bravano.vvportal.database.schema.tables;

import android.database.sqlite.SQLiteDatabase;

public class ChannelCoverTableCreator {
    private static String buildTableSql() {
        return "CREATE TABLE channel_cover(channel_id INTEGER DEFAULT 0,series_channel_cover TEXT DEFAULT '',cover_order INTEGER DEFAULT 0)";
    }

    private static String buildIndexSql() {
        return "CREATE INDEX tbl_channel_cover_channel_id ON channel_cover(channel_id)";
    }

    public static void create(SQLiteDatabase db) {
        db.execSQL(buildTableSql());
        db.execSQL(buildIndexSql());
    }

    public static void create(net.sqlcipher.database.SQLiteDatabase db) {
        db.execSQL(buildTableSql());
        db.execSQL(buildIndexSql());
    }
}
