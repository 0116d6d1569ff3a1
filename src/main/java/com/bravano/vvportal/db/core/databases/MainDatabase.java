/*
 * Wraps the main manager's database; the package-private constructor leaves creation to
 * MainDatabaseManager.
 */
package com.bravano.vvportal.db.core.databases;

import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.db.core.DatabaseWrapper;

public class MainDatabase extends DatabaseWrapper {

    MainDatabase(SQLiteDatabase db) {
        setDatabase(db);
    }

}
