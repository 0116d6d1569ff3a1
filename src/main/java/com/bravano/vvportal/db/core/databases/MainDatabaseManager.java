/*
 * Lazily created, process-wide manager that opens the database from DatabaseHelper with the
 * application instance and wraps it in MainDatabase. Both getDatabase and getMainDatabase go
 * through the base class's reference count, so each call must be matched by one release.
 */
package com.bravano.vvportal.db.core.databases;

import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database2.DatabaseHelper;
import com.bravano.vvportal.db.core.DatabaseManager;
import com.bravano.vvportal.db.core.DatabaseWrapper;

public class MainDatabaseManager extends DatabaseManager {

    private static volatile MainDatabaseManager instance;

    private MainDatabaseManager() {
        setOpenHelper(new DatabaseHelper(VVPApplication.instance));
    }

    public static MainDatabaseManager getInstance() {
        // Double-checked locking; the volatile field makes a fully built instance visible to other
        // threads.
        if (instance == null) {
            synchronized (MainDatabaseManager.class) {
                if (instance == null) {
                    instance = new MainDatabaseManager();
                }
            }
        }
        return instance;
    }

    @Override
    public DatabaseWrapper getDatabase() {
        return getMainDatabase();
    }

    @Override
    protected DatabaseWrapper createDatabase(SQLiteDatabase db) {
        return new MainDatabase(db);
    }

    public MainDatabase getMainDatabase() {
        // Calls super.getDatabase, because calling getDatabase here would recurse back into this
        // method; the cast holds since createDatabase only builds MainDatabase.
        return (MainDatabase) super.getDatabase();
    }

}
