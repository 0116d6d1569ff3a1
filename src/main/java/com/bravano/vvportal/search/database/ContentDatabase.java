/*
 * Session wrapper the content database manager creates around each opened SQLCipher database.
 */
package com.bravano.vvportal.search.database;

import com.bravano.vvportal.database3.DatabaseSession;

import net.sqlcipher.database.SQLiteDatabase;

public class ContentDatabase extends DatabaseSession {

    public ContentDatabase(SQLiteDatabase db) {
        super.setDatabase(db);
    }
}
