package com.bravano.vvportal.database2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Builds a database file as an older app version left it: a fresh install with the later versions' steps taken
 * back (undo[k] reverses the upgrade step that runs for old version k), then lets the helper upgrade it.
 */
final class SchemaTestSupport {

    private SchemaTestSupport() {
    }

    static void writeOldVersion(File file, SQLiteOpenHelper freshHelper, String[][] undo, int version, int current) {
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            freshHelper.onCreate(db);
            for (int step = current - 1; step >= version; step--) {
                for (String sql : undo[step]) {
                    for (String one : sql.split(";")) {
                        db.execSQL(one);
                    }
                }
            }
            db.setVersion(version);
        } finally {
            db.close();
        }
    }

    /** table name -> column names, plus "index:" entries for the index names */
    static Map<String, Set<String>> schemaOf(SQLiteDatabase db) {
        Map<String, Set<String>> schema = new TreeMap<>();
        Set<String> indexes = new TreeSet<>();
        Cursor c = db.rawQuery("SELECT type, name FROM sqlite_master WHERE name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null);
        try {
            while (c.moveToNext()) {
                if ("index".equals(c.getString(0))) {
                    indexes.add(c.getString(1));
                } else if ("table".equals(c.getString(0))) {
                    schema.put(c.getString(1), columnsOf(db, c.getString(1)));
                }
            }
        } finally {
            c.close();
        }
        schema.put("index:", indexes);
        return schema;
    }

    private static Set<String> columnsOf(SQLiteDatabase db, String table) {
        Set<String> columns = new TreeSet<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (c.moveToNext()) {
                columns.add(c.getString(c.getColumnIndex("name")));
            }
        } finally {
            c.close();
        }
        return columns;
    }

    static String dropColumns(String table, String... columns) {
        StringBuilder sb = new StringBuilder();
        for (String column : columns) {
            sb.append(sb.length() == 0 ? "" : ";").append("ALTER TABLE ").append(table).append(" DROP COLUMN ").append(column);
        }
        return sb.toString();
    }
}
