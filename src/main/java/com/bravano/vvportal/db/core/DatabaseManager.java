/*
 * Hands out one shared DatabaseWrapper per manager, counting its holders: the first getDatabase
 * call opens a writable database through the SQLiteOpenHelper and lets the subclass wrap it, and
 * the release call that brings the count to zero closes it. setOpenHelper must run before either
 * method, since it creates the counter.
 */
package com.bravano.vvportal.db.core;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class DatabaseManager {

    private SQLiteOpenHelper helper;

    private DatabaseWrapper database;

    private AtomicInteger refCount;

    /**
     * Reference-counted: the database is opened on the first acquire
     * and closed when the last holder calls release().
     * */
    public synchronized DatabaseWrapper getDatabase() {
        if(refCount.incrementAndGet() == 1){
            try {
                database = createDatabase(helper.getWritableDatabase());
            } catch (RuntimeException e) {
                // Undo the increment so the count stays zero and the next caller tries to open
                // again.
                refCount.decrementAndGet();
                throw e;
            }
        }
        return database;
    }

    protected abstract DatabaseWrapper createDatabase(SQLiteDatabase db);

    public void setOpenHelper(SQLiteOpenHelper helper){
        refCount = new AtomicInteger();
        this.helper = helper;
    }


    public synchronized void release() {
        if(refCount.decrementAndGet() <= 0){
            if(database != null){
                database.close();
            }
            // Reset to zero, so an unmatched release that drove the count to -1 does not change
            // what the next acquire sees.
            refCount.set(0);
        }
    }
}
