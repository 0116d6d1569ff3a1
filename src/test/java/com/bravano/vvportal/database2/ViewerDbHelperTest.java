package com.bravano.vvportal.database2;

import static com.bravano.vvportal.database2.SchemaTestSupport.dropColumns;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ViewerDbHelperTest {

    // undo[k] takes back the step onUpgrade runs for old version k (viewer.db, version 16; 15 = the closing step)
    private static final String[][] UNDO = new String[16][];

    static {
        UNDO[1] = new String[]{"DROP TABLE epub_bookmark", "DROP TABLE epub_read_record"};
        UNDO[2] = new String[]{"DROP TABLE course_info", "DROP TABLE lesson_info", "DROP TABLE course_read_record"};
        UNDO[3] = new String[]{dropColumns("media_list", "media_subtitle_url", "media_file_state")};
        UNDO[4] = new String[]{"DROP TABLE course_menu"};
        UNDO[5] = new String[]{dropColumns("book_info", "book_orientation", "book_type_setting", "book_page_show_type",
                "ppt_page_show_type", "bgm_play_state")};
        UNDO[6] = new String[]{dropColumns("lesson_info", "lesson_height", "lesson_width")};
        UNDO[7] = new String[]{"DROP TABLE parser_encrypt_info", dropColumns("book_info", "read_auth_ts")};
        UNDO[8] = new String[]{dropColumns("book_link", "link_image_show_icon")};
        UNDO[9] = new String[]{dropColumns("book_info", "book_update_status"), dropColumns("course_info", "course_update_status")};
        UNDO[10] = new String[]{"DROP TABLE question", "DROP TABLE check_status", "DROP TABLE answer", "DROP TABLE member_answer",
                dropColumns("book_info", "question_text_size")};
        UNDO[11] = new String[]{};
        UNDO[12] = new String[]{"DROP TABLE transcode_info", "DROP TABLE encrypt_media_info", "DROP TABLE epubx_compute_record",
                dropColumns("lesson_info", "lesson_e_video_service_id", "lesson_e_video_id", "lesson_video_image_url"),
                dropColumns("file_info", "e_video_service_id", "e_video_id")};
        UNDO[13] = new String[]{"DROP TABLE epubx_font_info", dropColumns("epubx_compute_record", "compute_record_font_kind")};
        UNDO[14] = new String[]{dropColumns("epub_bookmark", "bookmark_is_land")};
        UNDO[15] = new String[]{dropColumns("lesson_info", "lesson_create_time", "lesson_web_id", "lesson_web_service_id",
                "lesson_web_service_type", "lesson_web_service_title", "lesson_web_service_url")};
    }

    @Test
    public void freshInstallThroughTheManagerCreatesEveryTable() {
        TertiaryDatabase db = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        try {
            for (String table : Arrays.asList("book_info", "file_info", "download_info", "media_list", "book_link",
                    "book_link_setting", "book_menu", "book_page_bgm", "bookmark", "epub_bookmark", "epub_read_record",
                    "course_info", "lesson_info", "course_read_record", "course_menu", "parser_encrypt_info", "question",
                    "check_status", "answer", "member_answer", "transcode_info", "encrypt_media_info",
                    "epubx_compute_record", "epubx_font_info")) {
                Cursor c = db.query(table, null, null, null, null, null, null);
                assertTrue(table, c != null);
                db.closeCursor(c);
            }
        } finally {
            TertiaryDatabaseManager.getInstance().release();
        }
    }

    @Test
    public void upgradeFromEveryOlderVersionEndsWithTheFreshSchema() {
        VVPApplication app = VVPApplication.instance;
        Map<String, Set<String>> fresh;
        SQLiteDatabase mem = SQLiteDatabase.create(null);
        new ViewerDbHelper(app).onCreate(mem);
        fresh = SchemaTestSupport.schemaOf(mem);
        mem.close();
        File file = app.getDatabasePath("viewer-old.db");
        file.getParentFile().mkdirs();
        for (int version = 1; version < 16; version++) {
            SchemaTestSupport.writeOldVersion(file, new ViewerDbHelper(app), UNDO, version, 16);
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            try {
                new ViewerDbHelper(app).onUpgrade(db, version, 16);
                assertEquals("upgrade from version " + version, fresh, SchemaTestSupport.schemaOf(db));
            } finally {
                db.close();
            }
        }
    }

    @Test
    public void upgradeFromVersion7PointsTypeZeroBooksAtTheAuthKeyEndpoint() {
        VVPApplication app = VVPApplication.instance;
        File file = app.getDatabasePath("viewer-v7.db");
        file.getParentFile().mkdirs();
        SchemaTestSupport.writeOldVersion(file, new ViewerDbHelper(app), UNDO, 7, 16);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        try {
            for (int type = 0; type < 2; type++) {
                ContentValues book = new ContentValues();
                book.put("book_id", 10 + type);
                book.put("book_type", type);
                book.put("book_update_time", 1234L);
                book.put("book_big_auth_url", "/old");
                db.insert("book_info", null, book);
            }
            new ViewerDbHelper(app).onUpgrade(db, 7, 16);
            Cursor c = db.rawQuery("SELECT book_update_time, book_big_auth_url FROM book_info ORDER BY book_id", null);
            assertTrue(c.moveToNext());
            assertEquals(0L, c.getLong(0));
            assertEquals("/data/getAuthKey", c.getString(1));
            assertTrue(c.moveToNext());
            assertEquals(1234L, c.getLong(0));
            assertEquals("/old", c.getString(1));
            c.close();
        } finally {
            db.close();
        }
    }
}
