/*
 * Shares one SQLCipher session among callers by reference counting. acquire opens the database
 * only for the first holder, and release closes it when the last holder lets go. setOpenHelper
 * must run first, because it creates the counter.
 */
package com.bravano.vvportal.database3;

import java.util.concurrent.atomic.AtomicInteger;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public abstract class DatabaseProvider {
    private SQLiteOpenHelper dbHelper;
    private AtomicInteger refCount = null;
    private DatabaseSession session;

    protected abstract DatabaseSession createSession(SQLiteDatabase database);

    /**
     * Later holders get the same session and their secret is not used. A failed open undoes the
     * count, so the next call tries again.
     */
    public synchronized DatabaseSession acquire(String secret) {
        if (this.refCount.incrementAndGet() == 1) {
            try {
                SQLiteDatabase database = this.dbHelper.getWritableDatabase(secret);
                this.session = createSession(database);
            } catch (RuntimeException e) {
                this.refCount.decrementAndGet();
                throw e;
            }
        }
        return this.session;
    }

    public synchronized void release() {
        int value = this.refCount.decrementAndGet();
        if (value <= 0) {
            if (this.session != null) {
                this.session.close();
            }
            // Resetting to 0 stops extra releases from leaving the count negative, which would
            // keep the next acquire from reaching 1 and opening.
            this.refCount.set(0);
        }
    }

    public void setOpenHelper(SQLiteOpenHelper dbHelper) {
        this.refCount = new AtomicInteger();
        this.dbHelper = dbHelper;
    }
}
