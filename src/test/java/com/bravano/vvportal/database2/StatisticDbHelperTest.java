package com.bravano.vvportal.database2;

import static com.bravano.vvportal.database2.SchemaTestSupport.dropColumns;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.databases.SecondaryDatabase;
import com.bravano.vvportal.db.core.databases.SecondaryDatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StatisticDbHelperTest {

    private static final String[][] UNDO = {{},
            {dropColumns("click_video", "book_item_type"), dropColumns("click_audio", "book_item_type")},
            {"DROP TABLE flow_download"}};

    @Test
    public void freshInstallThroughTheManagerCreatesEveryTable() {
        SecondaryDatabase db = SecondaryDatabaseManager.getInstance().getSecondaryDatabase();
        try {
            for (String table : Arrays.asList("first_wake_sleep_app", "wake_sleep_app", "add_to_shelf", "browse_detail",
                    "open_close_book", "view_page", "click_link", "click_audio", "click_video", "share", "bookmark",
                    "flow_download")) {
                Cursor c = db.query(table, null, null, null, null, null, null);
                assertTrue(table, c != null);
                db.closeCursor(c);
            }
        } finally {
            SecondaryDatabaseManager.getInstance().release();
        }
    }

    @Test
    public void upgradeFromEveryOlderVersionEndsWithTheFreshSchema() {
        VVPApplication app = VVPApplication.instance;
        SQLiteDatabase mem = SQLiteDatabase.create(null);
        new StatisticDbHelper(app).onCreate(mem);
        Map<String, Set<String>> fresh = SchemaTestSupport.schemaOf(mem);
        mem.close();
        File file = app.getDatabasePath("statistic-old.db");
        file.getParentFile().mkdirs();
        for (int version = 1; version < 3; version++) {
            SchemaTestSupport.writeOldVersion(file, new StatisticDbHelper(app), UNDO, version, 3);
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            try {
                new StatisticDbHelper(app).onUpgrade(db, version, 3);
                assertEquals("upgrade from version " + version, fresh, SchemaTestSupport.schemaOf(db));
            } finally {
                db.close();
            }
        }
    }
}
