/*
 * Passes queries, writes and transaction calls straight to one SQLiteDatabase that a subclass
 * supplies through setDatabase, which must be called before any other method. close is
 * package-private, so only DatabaseManager in this package closes the shared connection.
 */
package com.bravano.vvportal.db.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class DatabaseWrapper {

    private SQLiteDatabase db;


    public int update(String tbName, ContentValues values, String whereClause, String[] whereArgs) {
        int row = 0;
        // An empty ContentValues skips SQLiteDatabase.update entirely and reports 0 rows changed.
        if(values.size() != 0)
            row = db.update(tbName, values, whereClause, whereArgs);
        return row;
    }

    public int delete(String tableName,String whereClause,String[] whereArgs) {
        return db.delete(tableName, whereClause, whereArgs);
    }

    public long insert(String tableName,String nullColumnHack, ContentValues values) {
        return db.insert(tableName,nullColumnHack,values);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql,selectionArgs);
    }

    public Cursor query(String table,String[] columns,String selection, String[] selectionArgs, String groupBy, String having,String orderBy) {
        return db.query(table,columns,selection,selectionArgs,groupBy,having,orderBy);
    }


    void close() {
        db.close();
    }


    public void closeCursor(Cursor cursor) {
        // Accepts null so callers can close in a finally block even when the query never ran.
        if (cursor != null) {
            cursor.close();
        }
    }

    protected void setDatabase(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Use as beginTransaction, then setTransactionSuccessful, then endTransaction in a finally
     * block; endTransaction rolls back unless the transaction was marked successful.
     */
    public void beginTransaction() {
        db.beginTransaction();
    }

    public void execSql(String sql, String[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    
}
