/*
 * Wraps an opened SQLCipher database as a DatabaseSession for the repository and DAO queries.
 */
package com.bravano.vvportal.microlib.db;

import com.bravano.vvportal.database3.DatabaseSession;

import net.sqlcipher.database.SQLiteDatabase;

public class MicrolibDatabase extends DatabaseSession {

    public MicrolibDatabase(SQLiteDatabase db) {
        setDatabase(db);
    }
}
