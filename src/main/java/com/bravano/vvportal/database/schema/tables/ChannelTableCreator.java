/*
 * Builds the channel table and upgrades older copies of it. create makes the whole table, which
 * already holds every column the add methods add, and then a composite index. Each add method runs
 * ALTER TABLE statements on an existing table and does nothing unless currentVersion is above 0.
 * SQLite rejects adding a column that already exists, so the add methods fit only a table that
 * still lacks their columns.
 */
package com.bravano.vvportal.database.schema.tables;

import android.database.sqlite.SQLiteDatabase;

public class ChannelTableCreator {
    /**
     * defaultIdentifier and defaultStr are spliced into the SQL as raw text, so the caller must
     * pass them already written as SQL literals, such as a quoted string. Each statement runs on
     * its own, so a failure part way leaves the earlier columns added unless the caller holds a
     * transaction.
     */
    public static void addCompanyColumns(SQLiteDatabase database, int currentVersion, String defaultStr, String defaultIdentifier, int defaultInt) {
        if (currentVersion > 0) {
            database.execSQL("ALTER TABLE channel ADD channel_company INTEGER  DEFAULT " + defaultInt);
            database.execSQL("ALTER TABLE channel ADD channel_company_identifier TEXT  DEFAULT " + defaultIdentifier);
            database.execSQL("ALTER TABLE channel ADD channel_app_id INTEGER  DEFAULT 1530151114");
            database.execSQL("ALTER TABLE channel ADD channel_app_identifier TEXT  DEFAULT " + defaultStr);
        }
    }

    /**
     * Adds six integer columns that default to 0; a currentVersion of 0 or below skips all of
     * them.
     */
    public static void addInsideSplitColumns(SQLiteDatabase database, int currentVersion) {
        if (currentVersion > 0) {
            database.execSQL("ALTER TABLE channel ADD channel_inside_split_phone INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE channel ADD channel_inside_split_pad INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE channel ADD channel_inside_split_pad_land INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE channel ADD view_count INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE channel ADD view_count_status INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE channel ADD channel_show_style INTEGER DEFAULT 0");
        }
    }

    public static void addPageColumns(SQLiteDatabase database, int currentVersion) {
        if (currentVersion > 0) {
            database.execSQL("ALTER TABLE channel ADD in_page INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE channel ADD top_split INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE channel ADD model_pc INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE channel ADD model_phone INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE channel ADD color_phone INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE channel ADD logo_phone TEXT DEFAULT ''");
        }
    }

    /**
     * ALTER TABLE ADD appends each column at the end, so column positions in an upgraded table
     * differ from those in a fresh one, and only the column names line up between them.
     */
    public static void addSecondNameColumns(SQLiteDatabase database, int currentVersion) {
        if (currentVersion > 0) {
            database.execSQL("ALTER TABLE channel ADD channel_second_name TEXT DEFAULT ''");
            database.execSQL("ALTER TABLE channel ADD channel_inside_split INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE channel ADD channel_top_split_phone INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE channel ADD channel_top_split_pad INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE channel ADD channel_top_split_pad_land INTEGER DEFAULT 0");
        }
    }

    public static void addLineCountColumn(SQLiteDatabase database, int currentVersion) {
        if (currentVersion > 0) {
            database.execSQL("ALTER TABLE channel ADD channel_page_line_count INTEGER DEFAULT 0");
        }
    }

    /**
     * Full schema for a fresh table, including every column the add methods add, so a new table
     * needs none of the ALTER steps.
     */
    private static String buildTableSql() {
        return "CREATE TABLE channel(channel_id INTEGER DEFAULT 0,channel_company INTEGER DEFAULT 0,channel_app_id INTEGER DEFAULT 0,channel_app_identifier TEXT DEFAULT '',channel_company_identifier TEXT DEFAULT '',channel_name TEXT DEFAULT '',channel_show_type INTEGER DEFAULT 0,channel_show_in_client INTEGER DEFAULT 0,channel_type INTEGER DEFAULT 0,channel_order INTEGER DEFAULT 0,channel_series_id TEXT DEFAULT '',channel_location INTEGER DEFAULT 0,channel_identifier TEXT DEFAULT '',channel_page_line_count INTEGER DEFAULT 0,channel_second_name TEXT DEFAULT '',channel_inside_split INTEGER DEFAULT 0,channel_top_split_phone INTEGER DEFAULT 0,channel_top_split_pad INTEGER DEFAULT 0,channel_top_split_pad_land INTEGER DEFAULT 0,channel_inside_split_phone INTEGER DEFAULT 0,channel_inside_split_pad INTEGER DEFAULT 0,channel_inside_split_pad_land INTEGER DEFAULT 0,view_count INTEGER DEFAULT 0,view_count_status INTEGER DEFAULT 0,channel_show_style INTEGER DEFAULT 0,in_page INTEGER DEFAULT 0,top_split INTEGER DEFAULT 0,model_pc INTEGER DEFAULT 0,model_phone INTEGER DEFAULT 0,color_phone INTEGER DEFAULT 0,logo_phone TEXT DEFAULT '')";
    }

    /**
     * Composite index led by channel_location, then channel_order and channel_id, so SQLite can
     * use it for lookups filtered on location and sorted by order.
     */
    private static String buildChannelIndexSql() {
        return "CREATE INDEX tbl_channel_l_o_ci ON channel(channel_location,channel_order,channel_id)";
    }

    public static void create(SQLiteDatabase db) {
        db.execSQL(buildTableSql());
        db.execSQL(buildChannelIndexSql());
    }

    /**
     * Runs the same two statements as the platform overload, on a SQLCipher database.
     */
    public static void create(net.sqlcipher.database.SQLiteDatabase db) {
        db.execSQL(buildTableSql());
        db.execSQL(buildChannelIndexSql());
    }
}
