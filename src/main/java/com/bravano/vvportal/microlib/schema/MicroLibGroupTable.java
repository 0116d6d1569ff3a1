/*
 * Creates the micro_lib_group table used by GroupDao, along with its composite index.
 */
package com.bravano.vvportal.microlib.schema;

import net.sqlcipher.database.SQLiteDatabase;

public class MicroLibGroupTable {
    public static void createTable(SQLiteDatabase db) {
        // intr1, intr2 and channel_cover_url default to ''. GroupDao relies on that default when
        // it inserts a group whose fields for these columns are null. There is no primary key, so
        // GroupDao's upsert is what keeps group_id unique.
        db.execSQL("CREATE TABLE micro_lib_group(group_id INTEGER DEFAULT 0,"
                + "group_identify TEXT DEFAULT '',"
                + "library_id INTEGER DEFAULT 0,"
                + "group_name TEXT DEFAULT '',"
                + "group_desc TEXT DEFAULT '',"
                + "group_online INTEGER DEFAULT 0,"
                + "group_deleted INTEGER DEFAULT 0,"
                + "create_time INTEGER DEFAULT 0,"
                + "update_time INTEGER DEFAULT 0,"
                + "group_filter_type INTEGER DEFAULT 0,"
                + "group_param TEXT DEFAULT '',"
                + "group_cover_url TEXT DEFAULT '',"
                + "group_cover_pad_x_url TEXT DEFAULT '',"
                + "group_cover_pad_y_url TEXT DEFAULT '',"
                + "company_id INTEGER DEFAULT 0,"
                + "intr1 TEXT DEFAULT '',"
                + "intr2 TEXT DEFAULT '',"
                + "channel_id INTEGER DEFAULT 0,"
                + "group_order INTEGER DEFAULT 0,"
                + "channel_cover_url TEXT DEFAULT ''"
                + ")");

        // group_id leads the index, matching GroupDao's "group_id =?" update and the join column
        // used in its query.
        db.execSQL("CREATE INDEX tbl_micro_lib_group_group_id"
                + " ON micro_lib_group"
                + "(group_id," +
                "library_id," +
                "company_id," +
                "channel_id" +
                ")");
    }
}
