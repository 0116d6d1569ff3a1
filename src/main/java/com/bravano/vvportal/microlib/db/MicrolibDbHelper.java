/*
 * Builds the schema of a library database. SQLiteOpenHelper calls onCreate only when the file has
 * no schema yet, and createTables then makes the channel, cover, group, component, keyword, item,
 * favourite and page API tables and the two relation tables. The version is 1, so onUpgrade does
 * not run for files this helper created.
 */
package com.bravano.vvportal.microlib.db;

import android.content.Context;

import com.bravano.vvportal.database.schema.tables.ChannelCoverTableCreator;
import com.bravano.vvportal.database.schema.tables.ChannelTableCreator;
import com.bravano.vvportal.microlib.schema.ComponentTable;
import com.bravano.vvportal.microlib.schema.MicroLibFavTable;
import com.bravano.vvportal.microlib.schema.MicroLibGroupTable;
import com.bravano.vvportal.microlib.schema.MicroLibItemTable;
import com.bravano.vvportal.microlib.schema.MicroLibKeywordTable;
import com.bravano.vvportal.microlib.schema.MicroLibPageApiTable;
import com.bravano.vvportal.microlib.schema.RelChannelGroupTable;
import com.bravano.vvportal.microlib.schema.RelGroupItemTable;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Micro Library Database Helper Class
 * */
public class MicrolibDbHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, and onUpgrade leaves
     * their tables as they are.
     */
    private static final int DATABASE_VERSION = 1;

    public MicrolibDbHelper(Context context, String mlDbName) {
        super(context, mlDbName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    private void createTables(SQLiteDatabase db) {
        ChannelTableCreator.create(db);
        ChannelCoverTableCreator.create(db);
        MicroLibGroupTable.createTable(db);
        ComponentTable.createTable(db);
        MicroLibKeywordTable.createTable(db);
        MicroLibItemTable.createTable(db);
        MicroLibFavTable.createTable(db);
        MicroLibPageApiTable.createTable(db);
        RelChannelGroupTable.createTable(db);
        RelGroupItemTable.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
