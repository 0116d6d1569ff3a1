/*
 * Creates the course_info table of course metadata (name, author, cover and media URLs, size,
 * trial flag, lesson count, update time and status), indexed on course_id and course_type.
 * addUpdateStatusColumn adds the last column to older tables.
 */
package com.bravano.vvportal.database.schema;

import android.database.sqlite.SQLiteDatabase;

public class CourseInfoTable {

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE "
                + "course_info("
                + "course_id INTEGER DEFAULT 0,"
                + "course_type INTEGER DEFAULT 0,"
                + "course_name TEXT DEFAULT '',"
                + "course_author TEXT DEFAULT '',"
                + "course_cover_url TEXT DEFAULT '',"
                + "course_media_url TEXT DEFAULT '',"
                + "course_size INTEGER DEFAULT 0,"
                + "course_trial INTEGER DEFAULT 0,"
                + "course_lesson_count INTEGER DEFAULT 0,"
                + "course_update_time INTEGER DEFAULT 0,"
                + "course_update_status INTEGER DEFAULT 0"
                + ")");

        db.execSQL("CREATE INDEX "
                + "tbl_course_info_ci_ct"
                + " ON course_info("
                + "course_id,course_type"
                + ")");
    }

    public static void addUpdateStatusColumn(SQLiteDatabase db, int oldVersion) {
        // The threshold here is 2, not 0 as in the book tables: with oldVersion 0, 1 or 2 nothing
        // is added.
        if (oldVersion > 2) {
            db.execSQL("ALTER TABLE course_info ADD course_update_status INTEGER DEFAULT 0");
        }
    }
}
