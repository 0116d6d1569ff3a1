package com.bravano.vvportal.epubx.db;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpubSchemaTest {

    // a database of version 13 had the page-count table without the font column: the upgrade adds it; one of
    // version 12 gets the whole table made by the same upgrade run and must not get the column twice
    @Test
    public void upgradeAddsFontColumnOnlyToTablesOfVersion13() {
        SQLiteDatabase v13 = SQLiteDatabase.create(null);
        v13.execSQL("CREATE TABLE epubx_compute_record(compute_record_book_id INTEGER DEFAULT 0,"
                + "compute_record_fontsize INTEGER DEFAULT 0,compute_record_line_height REAL DEFAULT 0,"
                + "compute_record_island INTEGER DEFAULT 0,compute_record_result TEXT DEFAULT '',"
                + "compute_record_last_read_time INTEGER DEFAULT 0)");
        assertFalse(hasFontColumn(v13));
        EpubSchema.upgradeTables(v13, 13);
        assertTrue(hasFontColumn(v13));

        SQLiteDatabase v12 = SQLiteDatabase.create(null);
        EpubSchema.createTable(v12);
        EpubSchema.upgradeTables(v12, 12);
        assertTrue(hasFontColumn(v12));
    }

    private static boolean hasFontColumn(SQLiteDatabase db) {
        try (Cursor c = db.rawQuery("PRAGMA table_info(epubx_compute_record)", null)) {
            while (c.moveToNext()) {
                if (c.getString(c.getColumnIndex("name")).equals("compute_record_font_kind")) return true;
            }
            return false;
        }
    }
}
