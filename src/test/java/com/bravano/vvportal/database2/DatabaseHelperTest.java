package com.bravano.vvportal.database2;

import static com.bravano.vvportal.database2.SchemaTestSupport.dropColumns;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    // undo[k] takes back the step onUpgrade runs for old version k (bookshelf.db, version 12)
    private static final String[][] UNDO = new String[12][];

    static {
        UNDO[1] = new String[]{dropColumns("book", "book_trial_page", "book_type"),
                dropColumns("channel", "channel_page_line_count"), dropColumns("buy_record", "goods_type"),
                dropColumns("service", "service_type")};
        UNDO[2] = new String[]{dropColumns("book", "book_valid_period"), dropColumns("series", "series_valid_period"),
                dropColumns("buy_record", "valid_period", "expiration_time")};
        UNDO[3] = new String[]{dropColumns("channel", "channel_second_name", "channel_inside_split", "channel_top_split_phone",
                "channel_top_split_pad", "channel_top_split_pad_land"), dropColumns("book", "book_view_type"),
                dropColumns("series", "series_intro", "series_page_id"), dropColumns("category", "category_cover_url")};
        UNDO[4] = new String[]{"DROP TABLE web_url", "DROP TABLE news_praise"};
        UNDO[5] = new String[]{dropColumns("channel", "channel_inside_split_phone", "channel_inside_split_pad",
                "channel_inside_split_pad_land", "view_count", "view_count_status", "channel_show_style"),
                "DROP INDEX tbl_web_url_id_ty_or_st_si", dropColumns("web_url", "start_time", "start_time_str", "end_time",
                "end_time_str", "show_title", "show_praise", "show_comment", "show_share", "image_position", "comment_count",
                "share_count", "journal_img_url"), "CREATE INDEX tbl_web_url ON web_url(id)",
                "DROP TABLE series_channel_api_time_new", "DROP TABLE category_new", "DROP TABLE category_child_new",
                "CREATE TABLE category(category_id INTEGER DEFAULT 0,category_name TEXT DEFAULT '',category_cover_url TEXT DEFAULT '')",
                "CREATE TABLE category_child(category_child_id INTEGER DEFAULT 0)",
                "DROP INDEX tbl_news_praise_si_st_ui", "CREATE INDEX tbl_news_praise ON news_praise(service_id)",
                "DROP INDEX tbl_book_book_id"};
        UNDO[6] = new String[]{"DROP TABLE period_goods", "DROP INDEX tbl_series_pi",
                dropColumns("alipay", "pay_order_period_goods_id", "pay_method"),
                dropColumns("buy_record", "buy_record_period_goods_id", "start_time"),
                dropColumns("message", "message_period_goods_id")};
        UNDO[7] = new String[]{dropColumns("book", "book_short_name"), dropColumns("series", "series_short_name")};
        UNDO[8] = new String[]{dropColumns("channel", "channel_company", "channel_company_identifier", "channel_app_id",
                "channel_app_identifier"), dropColumns("category_new", "category_company_id", "category_company_identifier",
                "category_app_id", "category_app_identifier"), dropColumns("category_child_new", "category_child_company_id",
                "category_child_company_identifier", "category_child_app_id", "category_child_app_identifier"),
                dropColumns("series", "series_app_id"), "DROP TABLE series_channel_name"};
        UNDO[9] = new String[]{dropColumns("client_setting", "speed_oss_url")};
        UNDO[10] = new String[]{dropColumns("channel", "in_page", "top_split", "model_pc", "model_phone", "color_phone", "logo_phone"),
                dropColumns("web_url", "create_time"), "DROP TABLE page_column",
                dropColumns("book", "book_simple_intro", "book_show_detail")};
        UNDO[11] = new String[]{"DROP TABLE rel_web_url_series", "DROP TABLE rel_web_url_book",
                "DROP INDEX tbl_web_url_id_ty_or_st_si", dropColumns("web_url", "book_id", "bgm_url"),
                "CREATE INDEX tbl_web_url_id_ty_or_st_si ON web_url(id,web_order,series_id,service_id,service_type)"};
    }

    @Test
    public void freshInstallThroughTheManagerCreatesEveryTable() {
        MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
        try {
            for (String table : Arrays.asList("api_request", "device", "app", "channel", "channel_cover", "series", "book",
                    "client_setting", "message", "search_record", "member", "book_shelf", "search", "read_record", "alipay",
                    "buy_record", "service", "web_url", "news_praise", "series_channel_api_time_new", "category_new",
                    "category_child_new", "period_goods", "series_channel_name", "page_column", "rel_web_url_series",
                    "rel_web_url_book")) {
                Cursor c = db.query(table, null, null, null, null, null, null);
                assertTrue(table, c != null);
                db.closeCursor(c);
            }
            Cursor api = db.query("api_request", null, null, null, null, null, null);
            assertEquals(10, api.getCount());
            db.closeCursor(api);
        } finally {
            MainDatabaseManager.getInstance().release();
        }
    }

    @Test
    public void upgradeFromEveryOlderVersionEndsWithTheFreshSchema() {
        VVPApplication app = VVPApplication.instance;
        Map<String, Set<String>> fresh = freshSchema();
        File file = app.getDatabasePath("bookshelf-old.db");
        file.getParentFile().mkdirs();
        for (int version = 1; version < 12; version++) {
            SchemaTestSupport.writeOldVersion(file, new DatabaseHelper(app), UNDO, version, 12);
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            try {
                assertEquals(version, db.getVersion());
                new DatabaseHelper(app).onUpgrade(db, version, 12);
                assertEquals("upgrade from version " + version, fresh, SchemaTestSupport.schemaOf(db));
            } finally {
                db.close();
            }
        }
    }

    @Test
    public void upgradeFromVersion7QuotesTheClientIdentifiersAsColumnDefaults() {
        VVPApplication app = VVPApplication.instance;
        File file = app.getDatabasePath("bookshelf-v7.db");
        file.getParentFile().mkdirs();
        SchemaTestSupport.writeOldVersion(file, new DatabaseHelper(app), UNDO, 7, 12);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        try {
            ContentValues setting = new ContentValues();
            setting.put("app_identifier", "vvp-app");
            setting.put("company_id", 77);
            setting.put("company_identifier", "acme");
            db.insert("client_setting", null, setting);
            ContentValues channel = new ContentValues();
            channel.put("channel_id", 5);
            db.insert("channel", null, channel);

            new DatabaseHelper(app).onUpgrade(db, 7, 12);

            Cursor c = db.rawQuery("SELECT channel_company, channel_company_identifier, channel_app_id, channel_app_identifier FROM channel", null);
            assertTrue(c.moveToNext());
            assertEquals(77, c.getInt(0));
            assertEquals("acme", c.getString(1));
            assertEquals(1530151114, c.getInt(2));
            assertEquals("vvp-app", c.getString(3));
            c.close();
        } finally {
            db.close();
        }
    }

    private static Map<String, Set<String>> freshSchema() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            new DatabaseHelper(VVPApplication.instance).onCreate(db);
            return SchemaTestSupport.schemaOf(db);
        } finally {
            db.close();
        }
    }
}
