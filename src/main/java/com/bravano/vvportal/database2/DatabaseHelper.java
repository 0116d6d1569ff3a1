/*
 * Builds and migrates the local SQLite file bookshelf.db through Android's SQLiteOpenHelper, which
 * calls onCreate for a file with no stored version and onUpgrade when the stored version is below
 * 12. onCreate runs createAllTables, which issues the CREATE TABLE and CREATE INDEX statements of
 * the private helpers and of several external table creator classes. It then seeds api_request
 * with ten rows. onUpgrade enters a switch at the stored version and runs each remaining migration
 * step in order. Several helpers are shared by the fresh-install path and the migration steps, and
 * only one statement uses IF NOT EXISTS, so each helper must run at most once against a given
 * file.
 */
package com.bravano.vvportal.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.bravano.vvportal.database.LocalDataDao;
import com.bravano.vvportal.database.schema.tables.ChannelCoverTableCreator;
import com.bravano.vvportal.database.schema.tables.ChannelTableCreator;
import com.bravano.vvportal.database.schema.tables.PageColumnTableCreator;
import com.bravano.vvportal.database.schema.tables.RelWebUrlBookTableCreator;
import com.bravano.vvportal.database.schema.tables.RelWebUrlSeriesTableCreator;
import com.bravano.vvportal.database.schema.tables.SeriesChannelNameTableCreator;
import com.bravano.vvportal.database.schema.tables.WebUrlTableCreator;

/**
 * Open helper whose schema is written twice: as full CREATE statements for new files and as
 * incremental ALTER or CREATE steps for existing ones. Adding a column therefore means changing a
 * create method for new installs, adding a step reached from onUpgrade for existing files, and
 * raising VERSION.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * File name passed to SQLiteOpenHelper, which opens or creates the file under this name in the
     * app's database directory.
     */
    private static final String NAME = "bookshelf.db";
    /**
     * Version written into the file after onCreate or onUpgrade succeeds. The switch in onUpgrade
     * handles stored versions 1 through 11, so raising this to 13 needs a case 12 placed after
     * case 11.
     */
    private static final int VERSION = 12;

    /**
     * The null cursor factory makes queries return the default cursor type. No file is opened
     * here; SQLiteOpenHelper opens it, and calls onCreate or onUpgrade, on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    /**
     * api_id is the only primary key in this schema, so at most one row exists per id. local_time
     * starts at 0 for every seeded row because insertApiRequest never sets it.
     */
    private void createApiRequestTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE api_request(" + "api_id" + " INTEGER DEFAULT 0 PRIMARY KEY," + "api_interval_time" + " INTEGER DEFAULT 0," + "local_time" + " INTEGER DEFAULT 0)");
    }

    /**
     * Adds one api_request row and leaves local_time at its default. SQLiteDatabase.insert returns
     * -1 instead of throwing on a constraint failure, and the result is ignored here, so inserting
     * an api_id that already exists leaves the table unchanged.
     */
    private void insertApiRequest(SQLiteDatabase db, int apiId, int interval) {
        ContentValues cv = new ContentValues();
        cv.put("api_id", apiId);
        cv.put("api_interval_time", interval);
        db.insert("api_request", null, cv);
    }

    /**
     * The book table has no primary key or unique constraint, so nothing here stops two rows from
     * sharing a book_id. Columns that migration steps add to book, such as book_trial_page and
     * book_show_detail, are already listed here, so new installs get them directly.
     */
    private void createBookTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE book(" +
                "book_id" + " INTEGER DEFAULT 0," +
                "book_identifier" + " TEXT DEFAULT ''," +
                "book_company_id" + " INTEGER DEFAULT 0," +
                "book_company_identifier" + " TEXT DEFAULT ''," +
                "book_page" + " INTEGER DEFAULT 0," +
                "book_name" + " TEXT DEFAULT ''," +
                "book_short_name" + " TEXT DEFAULT ''," +
                "book_author" + " TEXT DEFAULT ''," +
                "book_copyright" + " TEXT DEFAULT ''," +
                "book_open" + " INTEGER DEFAULT 0," +
                "book_charge" + " INTEGER DEFAULT 0," +
                "book_current_price" + " REAL DEFAULT 0," +
                "book_original_price" + " REAL DEFAULT 0," +
                "book_cover" + " TEXT DEFAULT ''," +
                "book_intro" + " TEXT DEFAULT ''," +
                "update_time" + " INTEGER DEFAULT 0," +
                "discount_start" + " INTEGER DEFAULT 0," +
                "discount_end" + " INTEGER DEFAULT 0," +
                "discount_price" + " REAL DEFAULT 0," +
                "book_trial_page" + " INTEGER DEFAULT 0," +
                "book_type" + " INTEGER DEFAULT 0," +
                "book_valid_period" + " INTEGER DEFAULT 0," +
                "book_view_type" + " INTEGER DEFAULT 0," +
                "book_simple_intro" + " TEXT DEFAULT ''," +
                "book_show_detail" + " INTEGER DEFAULT 0)");

        // Composite index led by book_open. SQLite can use it only when a query constrains
        // book_open, which is why book_id also gets its own index on the next line.
        db.execSQL("CREATE INDEX tbl_book_bo_bi ON book(" + "book_open" + "," + "book_id" + ")");
        // createBookIdIndex uses the same index name. CREATE INDEX without IF NOT EXISTS fails
        // when the name is already taken, so only one of the two may run against a given file.
        db.execSQL("CREATE INDEX tbl_book_book_id ON book(" + "book_id" + ")");
    }

    /**
     * series_book_id is TEXT while the other id columns are INTEGER. Migration steps add
     * series_app_id, series_short_name, series_valid_period, series_intro and series_page_id to
     * older files.
     */
    private void createSeriesTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE series(" +
                "series_id" + " INTEGER DEFAULT 0," +
                "series_app_id" + " INTEGER DEFAULT 0," +
                "series_identifier" + " TEXT DEFAULT ''," +
                "series_company_id" + " INTEGER DEFAULT 0," +
                "series_company_identifier" + " TEXT DEFAULT ''," +
                "series_name" + " TEXT DEFAULT ''," +
                "series_short_name" + " TEXT DEFAULT ''," +
                "series_type" + " INTEGER DEFAULT 0," +
                "series_cover" + " TEXT DEFAULT ''," +
                "series_book_id" + " TEXT DEFAULT ''," +
                "series_sell_status" + " INTEGER DEFAULT 0," +
                "series_current_price" + " REAL DEFAULT 0," +
                "series_original_price" + " REAL DEFAULT 0," +
                "series_url" + " TEXT DEFAULT ''," +
                "series_channel_cover" + " TEXT DEFAULT ''," +
                "series_thumb" + " TEXT DEFAULT ''," +
                "update_time" + " INTEGER DEFAULT 0," +
                "series_valid_period" + " INTEGER DEFAULT 0," +
                "series_intro" + " TEXT DEFAULT ''," +
                "series_page_id" + " INTEGER DEFAULT 0)");

        db.execSQL("CREATE INDEX tbl_series_si ON series(" + "series_id" + ")");
        // The page-id index comes from the shared helper that upgradeToVersion6 also calls, so new
        // and migrated files end up with the same index name, tbl_series_pi.
        createSeriesPageIndex(db);
    }

    /**
     * Reached from createSeriesTable for new files and from upgradeToVersion6 for existing ones.
     * Running it twice on one file throws because tbl_series_pi already exists.
     */
    private void createSeriesPageIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX tbl_series_pi ON series(" + "series_page_id" + ")");
    }

    /**
     * Stores a token, its creation time and a send_check column, with no key, so the table can
     * hold any number of rows. createAppTable uses the same three-column layout.
     */
    private void createDeviceTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE device(" + "device_token" + " TEXT DEFAULT ''," +
                "device_create_time" + " INTEGER DEFAULT 0," +
                "send_check" + " INTEGER DEFAULT 0)");
    }

    private void createAppTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE app(" + "app_token" + " TEXT DEFAULT ''," +
                "app_create_time" + " INTEGER DEFAULT 0," +
                "send_check" + " INTEGER DEFAULT 0)");
    }

    /**
     * speed_oss_url is the only client_setting column that a migration step adds
     * (upgradeToVersion9). upgradeToVersion8 reads this table before it changes any other table.
     */
    private void createClientSettingTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE client_setting(" +
                "app_type" + " INTEGER DEFAULT 0," +
                "app_identifier" + " TEXT DEFAULT ''," +
                "company_id" + " INTEGER DEFAULT 0," +
                "company_identifier" + " TEXT DEFAULT ''," +
                "coin_name" + " TEXT DEFAULT ''," +
                "speed_url" + " TEXT DEFAULT ''," +
                "share_url" + " TEXT DEFAULT ''," +
                "speed_oss_url" + " TEXT DEFAULT '')");
    }

    private void createSearchTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE search(" + "search_keyword" + " TEXT DEFAULT '')");
    }

    private void createSearchRecordTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE search_record(" +
                "member_id" + " INTEGER DEFAULT 0," +
                "search_word" + " TEXT DEFAULT ''," +
                "search_time" + " INTEGER DEFAULT 0)");
        // The index leads with member_id and then search_time, so SQLite can use it to filter one
        // member's rows and to range over or order them by search_time.
        db.execSQL("CREATE INDEX tbl_search_record_mem_id_search_time ON search_record(" + "member_id" + "," + "search_time" + ")");
    }

    private void createMemberTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE member(" +
                "member_id" + " INTEGER DEFAULT 0," +
                "member_type" + " INTEGER DEFAULT 0," +
                "member_gender" + " INTEGER DEFAULT 0," +
                "member_birthday" + " INTEGER DEFAULT 0," +
                "member_yue" + " REAL DEFAULT 0," +
                "member_identifier" + " TEXT DEFAULT ''," +
                "member_login_token" + " TEXT DEFAULT ''," +
                "member_nickname" + " TEXT DEFAULT ''," +
                "member_account" + " TEXT DEFAULT ''," +
                "member_mobile" + " TEXT DEFAULT ''," +
                "member_mail" + " TEXT DEFAULT ''," +
                "member_logo_url" + " TEXT DEFAULT ''," +
                "member_province" + " INTEGER DEFAULT 0," +
                "member_login_status" + " INTEGER DEFAULT 0," +
                "member_login_time" + " INTEGER DEFAULT 0)");

        // member_type and member_login_status lead the index, so it helps only queries that
        // constrain member_type first.
        db.execSQL("CREATE INDEX tbl_member_t_ls_mi ON member(" + "member_type" + "," + "member_login_status" + "," + "member_id" + ")");
    }

    private void createBookShelfTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE book_shelf(" +
                "member_id" + " INTEGER DEFAULT 0," +
                "id" + " INTEGER DEFAULT 0," +
                "type" + " INTEGER DEFAULT 0," +
                "item_add_book_count" + " INTEGER DEFAULT 0," +
                "add_time" + " INTEGER DEFAULT 0," +
                "order_no" + " INTEGER DEFAULT 0)");

        db.execSQL("CREATE INDEX tbl_bs_id_mem_id_type_add_time ON book_shelf(" + "id" + "," + "member_id" + "," + "add_time" + ")");
    }

    private void createReadRecordTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE read_record(" +
                "member_id" + " INTEGER DEFAULT 0," +
                "book_id" + " INTEGER DEFAULT 0," +
                "last_page_no" + " INTEGER DEFAULT 0," +
                "last_read_time" + " INTEGER DEFAULT 0)");

        db.execSQL("CREATE INDEX tbl_read_rec_id_mem_id_time ON read_record(" + "book_id" + "," + "member_id" + "," + "last_read_time" + ")");
    }

    /**
     * The _new table is created by upgradeToVersion5 after it drops the older category table. The
     * four company and app columns are already part of this statement, which is why
     * upgradeToVersion8 adds them only for files past version 5.
     */
    private void createCategoryNewTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE category_new(" +
                "category_id" + " INTEGER DEFAULT 0," +
                "category_company_id" + " INTEGER DEFAULT 0," +
                "category_company_identifier" + " TEXT DEFAULT ''," +
                "category_app_id" + " INTEGER DEFAULT 0," +
                "category_app_identifier" + " TEXT DEFAULT ''," +
                "category_channel_id" + " INTEGER DEFAULT 0," +
                "category_name" + " TEXT DEFAULT ''," +
                "category_book_count" + " INTEGER DEFAULT 0," +
                "category_open_book_count" + " INTEGER DEFAULT 0," +
                "category_order" + " INTEGER DEFAULT 0," +
                "category_cover_url" + " TEXT DEFAULT '')");

        db.execSQL("CREATE INDEX tbl_category_new_id_ci_or ON category_new(" + "category_id" + "," + "category_channel_id" + "," + "category_order" + ")");
    }

    /**
     * category_parent_id is a plain INTEGER with no foreign key, so no link to another row is
     * enforced here.
     */
    private void createCategoryChildNewTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE category_child_new(" +
                "category_child_id" + " INTEGER DEFAULT 0," +
                "category_child_app_id" + " INTEGER DEFAULT 0," +
                "category_child_app_identifier" + " TEXT DEFAULT ''," +
                "category_child_company_id" + " INTEGER DEFAULT 0," +
                "category_child_company_identifier" + " TEXT DEFAULT ''," +
                "category_channel_id" + " INTEGER DEFAULT 0," +
                "category_parent_id" + " INTEGER DEFAULT 0," +
                "category_name" + " TEXT DEFAULT ''," +
                "category_book_count" + " INTEGER DEFAULT 0," +
                "category_open_book_count" + " INTEGER DEFAULT 0," +
                "category_order" + " INTEGER DEFAULT 0," +
                "category_cover_url" + " TEXT DEFAULT '')");

        db.execSQL("CREATE INDEX tbl_category_child_new_id_ci_pi_or ON category_child_new(" + "category_child_id" + "," + "category_channel_id" + "," + "category_parent_id" + "," + "category_order" + ")");
    }

    /**
     * upgradeToVersion6 adds message_period_goods_id to older files.
     */
    private void createMessageTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE message(" +
                "member_id" + " INTEGER DEFAULT 0," +
                "member_type" + " INTEGER DEFAULT 0," +
                "message_read_status" + " INTEGER DEFAULT 0," +
                "message_content" + " TEXT DEFAULT ''," +
                "message_title" + " TEXT DEFAULT ''," +
                "message_id" + " INTEGER DEFAULT 0," +
                "message_time" + " INTEGER DEFAULT 0," +
                "accessory_type" + " INTEGER DEFAULT 0," +
                "message_period_goods_id" + " INTEGER DEFAULT 0," +
                "accessory_content" + " TEXT DEFAULT ''," +
                "accessory_accessory" + " TEXT DEFAULT '')");

        db.execSQL("CREATE INDEX tbl_msg_mem_id_msg_status_msg_id ON message(" + "message_id" + "," + "message_read_status" + "," + "member_id" + ")");
    }

    /**
     * upgradeToVersion6 adds pay_order_period_goods_id and pay_method to older files. order_no is
     * TEXT here, unlike the INTEGER order_no in book_shelf.
     */
    private void createAlipayTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE alipay(" +
                "id" + " INTEGER DEFAULT 0," +
                "type" + " INTEGER DEFAULT 0," +
                "company_id" + " INTEGER DEFAULT 0," +
                "company_identifier" + " TEXT DEFAULT ''," +
                "identifier" + " TEXT DEFAULT ''," +
                "member_id" + " INTEGER DEFAULT 0," +
                "pay_status" + " INTEGER DEFAULT 0," +
                "price" + " REAL DEFAULT 0," +
                "order_no" + " TEXT DEFAULT ''," +
                "time" + " INTEGER DEFAULT 0," +
                "pay_order_period_goods_id" + " INTEGER DEFAULT 0," +
                "pay_method" + " INTEGER DEFAULT 0," +
                "name" + " TEXT DEFAULT '')");

        db.execSQL("CREATE INDEX tbl_alipay_status_order_type_mem_id ON alipay(" + "pay_status" + "," + "order_no" + "," + "type" + "," + "member_id" + ")");
    }

    /**
     * Steps 1, 2 and 6 add goods_type, valid_period, expiration_time, buy_record_period_goods_id
     * and start_time to older files.
     */
    private void createBuyRecordTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE buy_record(" +
                "id" + " INTEGER DEFAULT 0," +
                "type" + " INTEGER DEFAULT 0," +
                "company_id" + " INTEGER DEFAULT 0," +
                "company_identifier" + " TEXT DEFAULT ''," +
                "identifier" + " TEXT DEFAULT ''," +
                "member_id" + " INTEGER DEFAULT 0," +
                "price" + " REAL DEFAULT 0," +
                "name" + " TEXT DEFAULT ''," +
                "author" + " TEXT DEFAULT ''," +
                "cover" + " TEXT DEFAULT ''," +
                "category_name" + " TEXT DEFAULT ''," +
                "buy_company_id" + " INTEGER DEFAULT 0," +
                "goods_type" + " INTEGER DEFAULT 0," +
                "valid_period" + " INTEGER DEFAULT 0," +
                "buy_record_period_goods_id" + " INTEGER DEFAULT 0," +
                "time" + " INTEGER DEFAULT 0," +
                "expiration_time" + " INTEGER DEFAULT 0," +
                "start_time" + " INTEGER DEFAULT 0)");

        db.execSQL("CREATE INDEX tbl_buy_record_i_t_mi_bci ON buy_record(" + "id" + "," + "type" + "," + "member_id" + "," + "buy_company_id" + ")");
    }

    /**
     * Fresh-install form of news_praise. It pairs the table with the index
     * tbl_news_praise_si_st_ui, the same name that upgradeToVersion5 leaves on migrated files
     * after it drops tbl_news_praise.
     */
    private void createNewsPraiseTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE news_praise(" +
                "user_id" + " INTEGER DEFAULT 0," +
                "service_id" + " INTEGER DEFAULT 0," +
                "service_type" + " INTEGER DEFAULT 0)");
        createNewsPraiseSiStIndex(db);
    }

    /**
     * Creates the news_praise table as well as the tbl_news_praise index. Only upgradeToVersion4
     * calls it, and upgradeToVersion5 drops that index later in the same pass.
     */
    private void createNewsPraiseIndex(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE news_praise(" +
                "user_id" + " INTEGER DEFAULT 0," +
                "service_id" + " INTEGER DEFAULT 0," +
                "service_type" + " INTEGER DEFAULT 0)");

        db.execSQL("CREATE INDEX tbl_news_praise ON news_praise(" + "service_id" + "," + "service_type" + "," + "user_id" + ")");
    }

    /**
     * Shared by createNewsPraiseTable and upgradeToVersion5. It indexes the same three columns in
     * the same order as tbl_news_praise; only the name differs.
     */
    private void createNewsPraiseSiStIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX tbl_news_praise_si_st_ui ON news_praise(" + "service_id" + "," + "service_type" + "," + "user_id" + ")");
    }

    /**
     * Plain CREATE TABLE, called only from upgradeToVersion5. It throws if
     * series_channel_api_time_new already exists.
     */
    private void createSeriesChannelApiTimeTableNew(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE series_channel_api_time_new(" +
                "page_id" + " INTEGER DEFAULT 0," +
                "target_app_id" + " INTEGER DEFAULT 0," +
                "time" + " INTEGER DEFAULT 0)");
    }

    /**
     * Creates the same table as createSeriesChannelApiTimeTableNew, but with IF NOT EXISTS, so
     * calling it on a file that already has the table does nothing. That lets createAllTables and
     * the oldVersion 6 or 7 branch of upgradeToVersion8 both use it.
     */
    private void createSeriesChannelApiTimeTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS series_channel_api_time_new(" +
                "page_id" + " INTEGER DEFAULT 0," +
                "target_app_id" + " INTEGER DEFAULT 0," +
                "time" + " INTEGER DEFAULT 0)");
    }

    /**
     * upgradeToVersion1 adds service_type to older files.
     */
    private void createServiceTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE service(" +
                "service_id" + " INTEGER DEFAULT 0," +
                "service_member_id" + " INTEGER DEFAULT 0," +
                "service_title" + " TEXT DEFAULT ''," +
                "service_date" + " INTEGER DEFAULT 0," +
                "service_content" + " TEXT DEFAULT ''," +
                "service_url" + " TEXT DEFAULT ''," +
                "service_read_type" + " INTEGER DEFAULT 0," +
                "service_type" + " INTEGER DEFAULT 0)");

        db.execSQL("CREATE INDEX tbl_service_id_mi ON service(" + "service_id" + "," + "service_member_id" + ")");
    }

    /**
     * upgradeToVersion6 creates this table for existing files. Its index leads with
     * period_goods_id and then period_goods_is_active.
     */
    private void createPeriodGoodsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE period_goods(" +
                "period_goods_id" + " INTEGER DEFAULT 0," +
                "period_goods_item_id" + " INTEGER DEFAULT 0," +
                "period_goods_item_type" + " INTEGER DEFAULT 0," +
                "period_goods_status" + " INTEGER DEFAULT 0," +
                "period_goods_days" + " INTEGER DEFAULT 0," +
                "period_goods_start" + " INTEGER DEFAULT 0," +
                "period_goods_end" + " INTEGER DEFAULT 0," +
                "period_goods_is_active" + " INTEGER DEFAULT 0," +
                "period_goods_enable" + " INTEGER DEFAULT 0," +
                "period_goods_discount_start" + " INTEGER DEFAULT 0," +
                "period_goods_discount_end" + " INTEGER DEFAULT 0," +
                "period_goods_discount_price" + " REAL DEFAULT 0," +
                "period_goods_cur_price" + " REAL DEFAULT 0," +
                "period_goods_ori_price" + " REAL DEFAULT 0)");

        db.execSQL("CREATE INDEX tbl_period_goods_gi_ii_it ON period_goods(" + "period_goods_id" + "," + "period_goods_is_active" + "," + "period_goods_item_id" + "," + "period_goods_item_type" + ")");
    }

    /**
     * Fresh-install path only. Every private helper called here except
     * createSeriesChannelApiTimeTable issues plain CREATE statements, so calling this on a file
     * that already has api_request throws at the first statement.
     */
    private void createAllTables(SQLiteDatabase db) {
        createApiRequestTable(db);
        createDeviceTable(db);
        createAppTable(db);
        ChannelTableCreator.create(db);
        ChannelCoverTableCreator.create(db);
        createSeriesTable(db);
        createBookTable(db);
        createClientSettingTable(db);
        createMessageTable(db);
        createSearchRecordTable(db);
        createMemberTable(db);
        createBookShelfTable(db);
        createSearchTable(db);
        createReadRecordTable(db);
        createAlipayTable(db);
        createBuyRecordTable(db);
        createServiceTable(db);
        WebUrlTableCreator.create(db);
        createNewsPraiseTable(db);
        createSeriesChannelApiTimeTable(db);
        createCategoryNewTable(db);
        createCategoryChildNewTable(db);
        createPeriodGoodsTable(db);
        SeriesChannelNameTableCreator.create(db);
        PageColumnTableCreator.create(db);
        RelWebUrlSeriesTableCreator.create(db);
        RelWebUrlBookTableCreator.create(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs inside the transaction that SQLiteOpenHelper opens around onCreate, so an exception
        // here keeps no partial schema and stores no version.
        createAllTables(db);

        // Seeds ids 0 through 9 once each, every row with api_interval_time 60 * 60 * 1000 =
        // 3,600,000 and local_time 0. Id 8 goes in first, but the order has no effect on the
        // stored rows because api_id is the key.
        insertApiRequest(db, 8, 60 * 60 * 1000);
        insertApiRequest(db, 0, 60 * 60 * 1000);
        insertApiRequest(db, 1, 60 * 60 * 1000);
        insertApiRequest(db, 2, 60 * 60 * 1000);
        insertApiRequest(db, 3, 60 * 60 * 1000);
        insertApiRequest(db, 4, 60 * 60 * 1000);
        insertApiRequest(db, 5, 60 * 60 * 1000);
        insertApiRequest(db, 6, 60 * 60 * 1000);
        insertApiRequest(db, 7, 60 * 60 * 1000);
        insertApiRequest(db, 9, 60 * 60 * 1000);
    }

    /**
     * Called only with oldVersion below VERSION, and the switch is entered at oldVersion. For
     * example, oldVersion 9 runs upgradeToVersion9, then upgradeToVersion10, then upgradeModules,
     * while oldVersion 11 runs only upgradeModules. A value outside 1 to 11 matches no case and
     * changes nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases fall through so every later migration step is applied as well.
        switch (oldVersion) {
            // Entry for the oldest handled version, from which all eleven steps run.
            // SQLiteOpenHelper wraps the whole upgrade in one transaction, so if any later step
            // throws, this step's changes are discarded too and the stored version stays at
            // oldVersion.
            case 1: {
                upgradeToVersion1(db, oldVersion);
            }

            case 2: {
                upgradeToVersion2(db, oldVersion);
            }

            case 3: {
                upgradeToVersion3(db, oldVersion);
            }

            case 4: {
                upgradeToVersion4(db, oldVersion);
            }

            case 5: {
                upgradeToVersion5(db, oldVersion);
            }

            case 6: {
                upgradeToVersion6(db, oldVersion);
            }

            case 7: {
                upgradeToVersion7(db, oldVersion);
            }

            case 8: {
               upgradeToVersion8(db, oldVersion);
            }

            case 9: {
                upgradeToVersion9(db, oldVersion);
            }

            case 10: {
                upgradeToVersion10(db, oldVersion);
            }

            // Final case; a step for a later version belongs after this one so that files at 11
            // and below still reach it.
            case 11: {
                upgradeModules(db, oldVersion);
            }
        }
    }

    /**
     * Step for files at version 11. It creates the two rel tables that createAllTables also makes
     * for new files, then passes oldVersion on to WebUrlTableCreator for its column change.
     */
    private void upgradeModules(SQLiteDatabase db, int oldVersion) {
        RelWebUrlSeriesTableCreator.create(db);
        RelWebUrlBookTableCreator.create(db);
        WebUrlTableCreator.addBookAndBgmColumns(db, oldVersion);
    }

    /**
     * ALTER TABLE ADD fails on a duplicate column name, so this step depends on a version-1 file
     * lacking these book, buy_record and service columns.
     */
    private void upgradeToVersion1(SQLiteDatabase db, int oldVersion) {
        db.execSQL("ALTER TABLE book ADD book_trial_page INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE book ADD book_type INTEGER DEFAULT 0");
        ChannelTableCreator.addLineCountColumn(db, oldVersion);
        db.execSQL("ALTER TABLE buy_record ADD goods_type INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE service ADD service_type INTEGER DEFAULT 0");
    }

    /**
     * The new columns read 0 on all existing rows because SQLite fills added columns with their
     * DEFAULT.
     */
    private void upgradeToVersion2(SQLiteDatabase db, int oldVersion) {
        db.execSQL("ALTER TABLE book ADD book_valid_period INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE series ADD series_valid_period INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE buy_record ADD valid_period INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE buy_record ADD expiration_time INTEGER DEFAULT 0");
    }

    /**
     * The category table altered here is dropped by upgradeToVersion5 in the same pass.
     * category_new carries its own category_cover_url column in its CREATE statement.
     */
    private void upgradeToVersion3(SQLiteDatabase db, int oldVersion) {
        ChannelTableCreator.addSecondNameColumns(db, oldVersion);
        db.execSQL("ALTER TABLE book ADD book_view_type INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE series ADD series_intro TEXT DEFAULT ''");
        // The index on this column is added later, by upgradeToVersion6.
        db.execSQL("ALTER TABLE series ADD series_page_id INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE category ADD category_cover_url TEXT DEFAULT ''");
    }

    /**
     * Adds the web url table and news_praise with its first index. The DROP INDEX tbl_news_praise
     * in the next step needs that index to exist.
     */
    private void upgradeToVersion4(SQLiteDatabase db, int oldVersion) {
        WebUrlTableCreator.create(db);
        createNewsPraiseIndex(db);
    }

    /**
     * Replaces category and category_child with the _new tables and swaps the news_praise index
     * for tbl_news_praise_si_st_ui on the same columns. The DROP statements have no IF EXISTS, so
     * they throw when a table or index is missing. For oldVersion 4 or lower the index comes from
     * upgradeToVersion4 earlier in this pass. Dropping a table discards its rows.
     */
    private void upgradeToVersion5(SQLiteDatabase db, int oldVersion) {
        ChannelTableCreator.addInsideSplitColumns(db, oldVersion);
        WebUrlTableCreator.addTimeAndStatColumns(db, oldVersion);
        // Plain CREATE here. upgradeToVersion8 later calls the IF NOT EXISTS form only for files
        // that started at 6 or 7 and skipped this step.
        createSeriesChannelApiTimeTableNew(db);
        db.execSQL(" DROP TABLE category");
        db.execSQL(" DROP TABLE category_child");
        createCategoryNewTable(db);
        createCategoryChildNewTable(db);
        db.execSQL(" DROP INDEX tbl_news_praise");
        createNewsPraiseSiStIndex(db);
        // Adds tbl_book_book_id to the existing book table; new files get the same index from
        // createBookTable.
        createBookIdIndex(db);
    }

    /**
     * upgradeToVersion3 added series_page_id, so when this step runs the column exists and
     * tbl_series_pi can be built on it.
     */
    private void upgradeToVersion6(SQLiteDatabase db, int oldVersion) {
        createPeriodGoodsTable(db);
        createSeriesPageIndex(db);
        db.execSQL("ALTER TABLE alipay ADD pay_order_period_goods_id INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE alipay ADD pay_method INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE buy_record ADD buy_record_period_goods_id INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE buy_record ADD start_time INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE message ADD message_period_goods_id INTEGER DEFAULT 0");
    }

    /**
     * Both new columns read '' on existing rows.
     */
    private void upgradeToVersion7(SQLiteDatabase db, int oldVersion) {
        db.execSQL("ALTER TABLE book ADD book_short_name TEXT DEFAULT ''");
        db.execSQL("ALTER TABLE series ADD series_short_name TEXT DEFAULT ''");
    }

    /**
     * Reads the app identifier, company identifier and company id from client_setting through
     * LocalDataDao before any schema change. The new columns then use these as DEFAULT values, so
     * existing rows receive them.
     */
    private void upgradeToVersion8(SQLiteDatabase db, int oldVersion) {
        Pair<String[], Integer> pair = LocalDataDao.getInstance().getClientSetting(db);

        String appIdentifier = pair.first[0];
        String companyIdentifier = pair.first[1];
        int companyId = pair.second;

        // Wraps the strings in single quotes so they form SQL string literals in the DEFAULT
        // clauses. For an identifier abc the statement ends in TEXT DEFAULT 'abc'. companyId is an
        // int and is concatenated without quotes.
        appIdentifier = "'" + appIdentifier + "'";
        companyIdentifier = "'" + companyIdentifier + "'";

        ChannelTableCreator.addCompanyColumns(db, oldVersion, appIdentifier, companyIdentifier, companyId);

        // version 5 creates these tables as they are now; older tables get the columns here
        if (oldVersion > 5) {
        // The app-id columns get the fixed literal 1530151114 rather than a value read from
        // client_setting, while the company and identifier columns take the values read above.
        db.execSQL("ALTER TABLE " + "category_new" + " ADD " + "category_company_id" + " INTEGER  DEFAULT " + companyId);
        db.execSQL("ALTER TABLE " + "category_new" + " ADD " + "category_company_identifier" + " TEXT  DEFAULT " + companyIdentifier);
        db.execSQL("ALTER TABLE " + "category_new" + " ADD " + "category_app_id" + " INTEGER  DEFAULT 1530151114");
        db.execSQL("ALTER TABLE " + "category_new" + " ADD " + "category_app_identifier" + " TEXT  DEFAULT " + appIdentifier);
        db.execSQL("ALTER TABLE " + "category_child_new" + " ADD " + "category_child_company_id" + " INTEGER  DEFAULT " + companyId);
        db.execSQL("ALTER TABLE " + "category_child_new" + " ADD " + "category_child_company_identifier" + " TEXT  DEFAULT " + companyIdentifier);
        db.execSQL("ALTER TABLE " + "category_child_new" + " ADD " + "category_child_app_id" + " INTEGER  DEFAULT 1530151114");
        db.execSQL("ALTER TABLE " + "category_child_new" + " ADD " + "category_child_app_identifier" + " TEXT  DEFAULT " + appIdentifier);
        }

        // No earlier step adds series_app_id, so this runs for every oldVersion from 1 to 8; new
        // files get the column from createSeriesTable.
        db.execSQL("ALTER TABLE " + "series" + " ADD " + "series_app_id" + " INTEGER  DEFAULT 1530151114");
        // Files at 5 or lower already got the table from upgradeToVersion5 in this pass. For 6 and
        // 7 the IF NOT EXISTS form creates it only when it is absent.
        if (oldVersion > 5)
            createSeriesChannelApiTimeTable(db);

        SeriesChannelNameTableCreator.create(db);
        // Called after create, so the table exists by the time this runs; oldVersion is passed
        // through unchanged.
        SeriesChannelNameTableCreator.refreshAfterUpgrade(oldVersion);
    }

    /**
     * Existing client_setting rows read '' in the new column.
     */
    private void upgradeToVersion9(SQLiteDatabase db, int oldVersion) {
        db.execSQL("ALTER TABLE client_setting ADD speed_oss_url TEXT DEFAULT ''");
    }

    /**
     * Adds the page column table and two book columns, which read '' and 0 on existing rows.
     */
    private void upgradeToVersion10(SQLiteDatabase db, int oldVersion) {
        ChannelTableCreator.addPageColumns(db, oldVersion);
        WebUrlTableCreator.addCreateTimeColumn(db, oldVersion);
        PageColumnTableCreator.create(db);
        db.execSQL("ALTER TABLE " + "book" + " ADD " + "book_simple_intro" + " TEXT DEFAULT ''");
        db.execSQL("ALTER TABLE " + "book" + " ADD " + "book_show_detail" + " INTEGER DEFAULT 0");
    }

    /**
     * Called only from upgradeToVersion5. createBookTable creates an index with the same name, so
     * this must not run against a file that already has tbl_book_book_id.
     */
    private void createBookIdIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX tbl_book_book_id ON book(" + "book_id" + ")");
    }
}
