/*
 * Opens one library database through MicrolibDbHelper and hands out sessions typed as
 * MicrolibDatabase. Both acquire paths go through the synchronized getMicrolibDatabase, and
 * createSession supplies the MicrolibDatabase that its cast expects.
 */
package com.bravano.vvportal.microlib.db;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database3.DatabaseProvider;
import com.bravano.vvportal.database3.DatabaseSession;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Micro Library Database Operation Classes
 * */
public class MicrolibDbManager extends DatabaseProvider {

    /**
     * mlDbName becomes the helper's database name; ChannelRepository passes an absolute file path
     * here.
     */
    public MicrolibDbManager(String mlDbName) {
        setOpenHelper(new MicrolibDbHelper(VVPApplication.instance, mlDbName));
    }

    @Override
    public DatabaseSession acquire(String tag) {
        return getMicrolibDatabase(tag);
    }

    public synchronized MicrolibDatabase getMicrolibDatabase(String tag) {
        return (MicrolibDatabase) super.acquire(tag);
    }

    @Override
    protected DatabaseSession createSession(SQLiteDatabase db) {
        return new MicrolibDatabase(db);
    }
}
