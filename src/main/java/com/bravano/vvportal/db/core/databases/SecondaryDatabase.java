/*
 * Wraps the secondary manager's database; the package-private constructor means only
 * SecondaryDatabaseManager creates it.
 */
package com.bravano.vvportal.db.core.databases;

import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.db.core.DatabaseWrapper;

public class SecondaryDatabase extends DatabaseWrapper {

    SecondaryDatabase(SQLiteDatabase db) {
        setDatabase(db);
    }

}
