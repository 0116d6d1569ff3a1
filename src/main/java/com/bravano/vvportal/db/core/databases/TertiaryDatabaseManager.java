/*
 * Lazily created, process-wide manager that opens the database from ViewerDbHelper with the
 * application instance and wraps it in TertiaryDatabase. getDatabase and getTertiaryDatabase both
 * go through the base class's reference count, so every call needs one matching release.
 */
package com.bravano.vvportal.db.core.databases;

import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database2.ViewerDbHelper;
import com.bravano.vvportal.db.core.DatabaseManager;
import com.bravano.vvportal.db.core.DatabaseWrapper;

public class TertiaryDatabaseManager extends DatabaseManager {

    private static volatile TertiaryDatabaseManager instance;

    private TertiaryDatabaseManager() {
        setOpenHelper(new ViewerDbHelper(VVPApplication.instance));
    }

    public static TertiaryDatabaseManager getInstance() {
        // Double-checked locking; the volatile field makes a fully built instance visible to other
        // threads.
        if (instance == null) {
            synchronized (TertiaryDatabaseManager.class) {
                if (instance == null) {
                    instance = new TertiaryDatabaseManager();
                }
            }
        }
        return instance;
    }

    @Override
    public DatabaseWrapper getDatabase() {
        return getTertiaryDatabase();
    }

    @Override
    protected DatabaseWrapper createDatabase(SQLiteDatabase db) {
        return new TertiaryDatabase(db);
    }

    public TertiaryDatabase getTertiaryDatabase() {
        // Calls super.getDatabase to avoid recursing into the override; the cast holds because
        // createDatabase only returns TertiaryDatabase.
        return (TertiaryDatabase) super.getDatabase();
    }

}
