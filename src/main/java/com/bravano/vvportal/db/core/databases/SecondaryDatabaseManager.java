/*
 * Lazily created, process-wide manager that opens the database from StatisticDbHelper with the
 * application instance and wraps it in SecondaryDatabase. getDatabase and getSecondaryDatabase
 * both go through the base class's reference count, so every call needs one matching release.
 */
package com.bravano.vvportal.db.core.databases;

import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database2.StatisticDbHelper;
import com.bravano.vvportal.db.core.DatabaseManager;
import com.bravano.vvportal.db.core.DatabaseWrapper;

public class SecondaryDatabaseManager extends DatabaseManager {

    private static volatile SecondaryDatabaseManager instance;

    private SecondaryDatabaseManager() {
        setOpenHelper(new StatisticDbHelper(VVPApplication.instance));
    }

    public static SecondaryDatabaseManager getInstance() {
        // Double-checked locking; the volatile field makes a fully built instance visible to other
        // threads.
        if (instance == null) {
            synchronized (SecondaryDatabaseManager.class) {
                if (instance == null) {
                    instance = new SecondaryDatabaseManager();
                }
            }
        }
        return instance;
    }

    @Override
    public DatabaseWrapper getDatabase() {
        return getSecondaryDatabase();
    }

    @Override
    protected DatabaseWrapper createDatabase(SQLiteDatabase db) {
        return new SecondaryDatabase(db);
    }

    public SecondaryDatabase getSecondaryDatabase() {
        // Calls super.getDatabase to avoid recursing into the override; the cast holds because
        // createDatabase only returns SecondaryDatabase.
        return (SecondaryDatabase) super.getDatabase();
    }

}
