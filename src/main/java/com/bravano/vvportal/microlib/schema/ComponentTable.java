/*
 * Creates the component table read and written by ComponentDao, together with its composite index.
 * It must be run once against a database that does not yet have the table.
 */
package com.bravano.vvportal.microlib.schema;

import net.sqlcipher.database.SQLiteDatabase;

public class ComponentTable {

    public static void createTable(SQLiteDatabase db) {
        // There is no primary key or unique constraint. Keeping one row per component_id depends
        // entirely on ComponentDao's update-or-insert. Every column defaults to 0 or '', so an
        // insert that leaves a column out stores that default.
        db.execSQL("CREATE TABLE component(component_id INTEGER DEFAULT 0,"
                + "component_identify TEXT DEFAULT '',"
                + "component_name TEXT DEFAULT '',"
                + "component_comment TEXT DEFAULT '',"
                + "component_place_holder TEXT DEFAULT '',"
                + "component_type INTEGER DEFAULT 0,"
                + "search_type INTEGER DEFAULT 0,"
                + "create_time INTEGER DEFAULT 0,"
                + "update_time INTEGER DEFAULT 0,"
                + "search_scope TEXT DEFAULT '',"
                + "search_config TEXT DEFAULT '',"
                + "library_id INTEGER DEFAULT 0,"
                + "company_id INTEGER DEFAULT 0,"
                + "channel_id INTEGER DEFAULT 0,"
                + "group_id INTEGER DEFAULT 0,"
                + "group_order INTEGER DEFAULT 0,"
                + "channel_cover_url TEXT DEFAULT ''"
                + ")");

        // component_id is the leading column of the index, matching the "component_id =?" clause
        // used for updates.
        db.execSQL("CREATE INDEX tbl_component_component_id"
                + " ON component"
                + "(component_id," +
                "group_id," +
                "library_id," +
                "company_id," +
                "channel_id" +
                ")");
    }
}
