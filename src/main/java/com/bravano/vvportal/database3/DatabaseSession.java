/*
 * Thin wrapper that forwards reads, writes and transaction calls to one SQLCipher database.
 * setDatabase must be called before any other method. close is package-private, so only classes in
 * this package, such as the provider, can close it.
 */
package com.bravano.vvportal.database3;

import android.content.ContentValues;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public abstract class DatabaseSession {
    private SQLiteDatabase db;

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // An empty ContentValues returns 0 rows changed without reaching the database, which would
        // otherwise get an UPDATE with no columns to set.
        if (values.size() == 0) {
            return 0;
        }
        return this.db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return this.db.delete(table, whereClause, whereArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return this.db.insert(table, nullColumnHack, values);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return this.db.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return this.db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor queryWithLimit(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return this.db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    void close() {
        this.db.close();
    }

    /**
     * Accepts null, so callers can close a cursor in finally without checking it first.
     */
    public void closeCursor(Cursor cs) {
        if (cs != null) {
            cs.close();
        }
    }

    protected void setDatabase(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Use the usual order: begin, do the work, call setTransactionSuccessful, then call
     * endTransaction in finally. endTransaction commits only if success was marked; otherwise it
     * rolls back.
     */
    public void beginTransaction() {
        this.db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        this.db.setTransactionSuccessful();
    }

    public void endTransaction() {
        this.db.endTransaction();
    }
}
