/*
 * Open helper for the content database at schema version 1: creating the database builds the
 * t_content table and its page index through ContentTableSchema, while onUpgrade does nothing.
 */
package com.bravano.vvportal.search.database;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class ContentDbHelper extends SQLiteOpenHelper {

    public ContentDbHelper(Context context, String databaseName) {
        super(context, databaseName, null, 1);
    }

    private void createTables(SQLiteDatabase db) {
        ContentTableSchema.createSchema(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
