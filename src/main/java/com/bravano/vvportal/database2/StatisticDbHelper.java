/*
 * Builds and migrates statistic.db, a local SQLite store with one event table per kind of user
 * action. Each row carries open_app_id, user_id and action_time, and each table is indexed on
 * (user_id, action_time). A fresh install goes through onCreate, which runs every creation step
 * plus the column and table additions from later schema versions, so it lands directly on version
 * 3. An existing file at an older version goes through onUpgrade, which replays only the additions
 * that version lacks, so both paths end with the same schema.
 */
package com.bravano.vvportal.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StatisticDbHelper extends SQLiteOpenHelper {

    /**
     * Stored in the database file; when the file holds a lower number, SQLiteOpenHelper calls
     * onUpgrade with it, so raising this needs a matching case there and a matching step in
     * createAllTables.
     */
    private static final int DB_VERSION = 3;

    private static final String DB_NAME = "statistic.db";

    public StatisticDbHelper(Context context) {
        // The null factory makes queries use the default cursor; the file is only opened or
        // created on the first getReadableDatabase or getWritableDatabase call.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database does not exist yet; onUpgrade is not called in that case, so
        // this path alone must produce the full version 3 schema.
        createAllTables(db);
    }

    private void createAllTables(SQLiteDatabase db) {
        createFirstWakeSleepAppTable(db);
        createWakeSleepAppTable(db);
        createAddToShelfTable(db);
        createBrowseDetailTable(db);
        createOpenCloseBookTable(db);
        createViewPageTable(db);
        createClickLinkTable(db);
        createClickAudioTable(db);
        createClickVideoTable(db);
        createShareTable(db);
        createBookmarkTable(db);
        // Must come after click_video and click_audio are created, since ALTER TABLE on a table
        // that does not exist yet makes execSQL throw an SQLException and aborts onCreate.
        addBookItemTypeColumns(db);
        createFlowDownload(db);
    }

    private void addBookItemTypeColumns(SQLiteDatabase db) {
        // SQLite fills the new column with the default 0 for every row already present, so older
        // click rows read book_item_type as 0.
        db.execSQL("ALTER TABLE click_video ADD book_item_type INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE click_audio ADD book_item_type INTEGER DEFAULT 0");
    }

    /**
     * Step for schema version 3; kept as its own method so onCreate and the version 1 and 2
     * upgrade paths run the same code.
     */
    private void createFlowDownload(SQLiteDatabase db) {
        createFlowDownloadTable(db);
    }

    private void createBookmarkTable(SQLiteDatabase db) {
        // The page column is spelled aciont_page_no here and in share, click_video, click_audio,
        // click_link and open_close_book; any SQL against these tables must use that exact
        // spelling.
        db.execSQL("CREATE TABLE bookmark(open_app_id TEXT DEFAULT '',user_id INTEGER DEFAULT 0,action_time INTEGER DEFAULT 0,target_company_id INTEGER DEFAULT 0,book_id INTEGER DEFAULT 0,book_view_serial_no INTEGER DEFAULT 0,aciont_page_no INTEGER DEFAULT 0,action_status INTEGER DEFAULT 0)");
        // The composite index serves lookups that filter on user_id and filter or order by
        // action_time; every table below repeats this pattern.
        db.execSQL("CREATE INDEX tbl_bookmark_ui_at ON bookmark(user_id,action_time)");
    }

    private void createShareTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE share(open_app_id TEXT DEFAULT '',user_id INTEGER DEFAULT 0,action_time INTEGER DEFAULT 0,target_company_id INTEGER DEFAULT 0,book_id INTEGER DEFAULT 0,book_view_serial_no INTEGER DEFAULT 0,aciont_page_no INTEGER DEFAULT 0,share_id INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_share_ui_at ON share(user_id,action_time)");
    }

    private void createClickVideoTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE click_video(open_app_id TEXT DEFAULT '',user_id INTEGER DEFAULT 0,action_time INTEGER DEFAULT 0,target_company_id INTEGER DEFAULT 0,book_id INTEGER DEFAULT 0,book_view_serial_no INTEGER DEFAULT 0,aciont_page_no INTEGER DEFAULT 0,action_mp3_mov_id INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_click_video_ui_at ON click_video(user_id,action_time)");
    }

    private void createClickAudioTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE click_audio(open_app_id TEXT DEFAULT '',user_id INTEGER DEFAULT 0,action_time INTEGER DEFAULT 0,target_company_id INTEGER DEFAULT 0,book_id INTEGER DEFAULT 0,book_view_serial_no INTEGER DEFAULT 0,aciont_page_no INTEGER DEFAULT 0,action_mp3_mov_id INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_click_audio_ui_at ON click_audio(user_id,action_time)");
    }

    private void createClickLinkTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE click_link(open_app_id TEXT DEFAULT '',user_id INTEGER DEFAULT 0,action_time INTEGER DEFAULT 0,target_company_id INTEGER DEFAULT 0,book_id INTEGER DEFAULT 0,book_view_serial_no INTEGER DEFAULT 0,aciont_page_no INTEGER DEFAULT 0,action_link_id INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_click_link_ui_at ON click_link(user_id,action_time)");
    }

    private void createViewPageTable(SQLiteDatabase db) {
        // Unlike the click tables, view_page keeps is_purchase and page_no instead of
        // aciont_page_no.
        db.execSQL("CREATE TABLE view_page(open_app_id TEXT DEFAULT '',user_id INTEGER DEFAULT 0,action_time INTEGER DEFAULT 0,target_company_id INTEGER DEFAULT 0,book_id INTEGER DEFAULT 0,book_view_serial_no INTEGER DEFAULT 0,is_purchase INTEGER DEFAULT 0,page_no INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_view_page_ui_at ON view_page(user_id,action_time)");
    }

    private void createOpenCloseBookTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE open_close_book(open_app_id TEXT DEFAULT '',user_id INTEGER DEFAULT 0,action_time INTEGER DEFAULT 0,target_company_id INTEGER DEFAULT 0,book_id INTEGER DEFAULT 0,aciont_page_no INTEGER DEFAULT 0,book_view_serial_no INTEGER DEFAULT 0,is_purchase INTEGER DEFAULT 0,open_or_close INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_open_close_book_ui_at ON open_close_book(user_id,action_time)");
    }

    private void createFlowDownloadTable(SQLiteDatabase db) {
        // Created with book_item_type already present, so unlike click_video and click_audio it
        // needs no ALTER step.
        db.execSQL("CREATE TABLE flow_download(open_app_id TEXT DEFAULT '',user_id INTEGER DEFAULT 0,action_time INTEGER DEFAULT 0,target_company_id INTEGER DEFAULT 0,book_id INTEGER DEFAULT 0,book_file_type INTEGER DEFAULT 0,book_file_size INTEGER DEFAULT 0,book_media_id INTEGER DEFAULT 0,book_item_type INTEGER DEFAULT 0,flow_log_type INTEGER DEFAULT 0,zip_flog INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_flow_download_ui_at ON flow_download(user_id,action_time)");
    }

    private void createBrowseDetailTable(SQLiteDatabase db) {
        // browse_detail and add_to_shelf share the same column set and identify the item by
        // target_id and target_type_id rather than book_id.
        db.execSQL("CREATE TABLE browse_detail(open_app_id TEXT DEFAULT '',user_id INTEGER DEFAULT 0,action_time INTEGER DEFAULT 0,target_company_id INTEGER DEFAULT 0,target_id INTEGER DEFAULT 0,target_type_id INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_browse_detail_ui_at ON browse_detail(user_id,action_time)");
    }

    private void createAddToShelfTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE add_to_shelf(open_app_id TEXT DEFAULT '',user_id INTEGER DEFAULT 0,action_time INTEGER DEFAULT 0,target_company_id INTEGER DEFAULT 0,target_id INTEGER DEFAULT 0,target_type_id INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_add_to_shelf_ui_at ON add_to_shelf(user_id,action_time)");
    }

    private void createWakeSleepAppTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE wake_sleep_app(open_app_id TEXT DEFAULT '',user_id INTEGER DEFAULT 0,action_time INTEGER DEFAULT 0,open_or_close INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_wake_sleep_app_ui_at ON wake_sleep_app(user_id,action_time)");
    }

    private void createFirstWakeSleepAppTable(SQLiteDatabase db) {
        // Differs from wake_sleep_app only by the extra old_version text column.
        db.execSQL("CREATE TABLE first_wake_sleep_app(open_app_id TEXT DEFAULT '',user_id INTEGER DEFAULT 0,action_time INTEGER DEFAULT 0,open_or_close INTEGER DEFAULT 0,old_version TEXT DEFAULT '')");
        db.execSQL("CREATE INDEX tbl_first_wake_sleep_app_ui_at ON first_wake_sleep_app(user_id,action_time)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases fall through on purpose: a version 1 file gets the new columns, then drops into
        // case 2 and also gets flow_download, while a version 2 file only gets flow_download. Any
        // other stored version leaves the schema untouched.
        switch(oldVersion) {
            case 1:
                addBookItemTypeColumns(db);
            case 2:
                createFlowDownload(db);
                // Without this break control would drop into default, which does nothing, so the
                // break only matters once a further case is added below it.
                break;
            default:
                break;
        }
    }
}
