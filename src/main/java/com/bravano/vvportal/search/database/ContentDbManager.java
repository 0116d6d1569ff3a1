/*
 * Provider for one named content database: the helper is built on the application context, every
 * session is created as ContentDatabase, and both acquire paths go through the synchronized
 * openDatabase.
 */
package com.bravano.vvportal.search.database;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database3.DatabaseProvider;
import com.bravano.vvportal.database3.DatabaseSession;

import net.sqlcipher.database.SQLiteDatabase;

public class ContentDbManager extends DatabaseProvider {

    public ContentDbManager(String databaseName) {
        super.setOpenHelper(new ContentDbHelper(VVPApplication.instance, databaseName));
    }

    @Override
    public DatabaseSession acquire(String param) {
        return openDatabase(param);
    }

    @Override
    protected DatabaseSession createSession(SQLiteDatabase db) {
        return new ContentDatabase(db);
    }

    public synchronized ContentDatabase openDatabase(String param) {
        // Calls the base class acquire, not this class's override, so there is no recursion; the
        // cast holds because createSession only ever returns ContentDatabase.
        return (ContentDatabase) super.acquire(param);
    }
}
