/*
 * Creates the course_menu table, where each row is a menu node of a course carrying its own
 * node_id and a parent_node_id, a level, an order, a type, and a lesson number and id. The index
 * on course_id and node_id finds a single node of a course directly.
 */
package com.bravano.vvportal.database.schema;

import android.database.sqlite.SQLiteDatabase;

public class CourseMenuTable {
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE course_menu("
                + "course_id INTEGER DEFAULT 0,"
                + "parent_node_id INTEGER DEFAULT 0,"
                + "node_id INTEGER DEFAULT 0,"
                + "menu_node_name TEXT DEFAULT '',"
                + "node_level INTEGER DEFAULT 0,"
                + "node_order INTEGER DEFAULT 0,"
                + "node_type INTEGER DEFAULT 0,"
                + "lesson_no INTEGER DEFAULT 0,"
                + "lesson_id INTEGER DEFAULT 0"
                + ")");

        db.execSQL("CREATE INDEX "
                + "tbl_course_menu_ci_ni"
                + " ON course_menu("
                + "course_id,node_id"
                + ")");
    }
}
