/*
 * Wraps the tertiary manager's database; the package-private constructor means only
 * TertiaryDatabaseManager creates it.
 */
package com.bravano.vvportal.db.core.databases;

import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.db.core.DatabaseWrapper;

public class TertiaryDatabase extends DatabaseWrapper {

    TertiaryDatabase(SQLiteDatabase db) {
        setDatabase(db);
    }

}
