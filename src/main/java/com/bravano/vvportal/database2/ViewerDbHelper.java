/*
 * Opens viewer.db and keeps its schema current, while the table definitions themselves live in
 * schema classes that this helper only calls in order. A fresh install runs onCreate, which
 * creates every table in one pass. An existing file runs onUpgrade, whose fall-through switch
 * starts at the stored version, applies each later upgradeFrom step in ascending order and then
 * finishes with applyUpgradeTail. Every step passes the stored oldVersion on to the schema class
 * methods it calls. Version 11 is handled by a column probe that reuses the version 9 step.
 */
package com.bravano.vvportal.database2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravano.vvportal.database.schema.BookInfoTable;
import com.bravano.vvportal.database.schema.BookLinkSettingTable;
import com.bravano.vvportal.database.schema.BookLinkTable;
import com.bravano.vvportal.database.schema.BookMenuTable;
import com.bravano.vvportal.database.schema.BookPageBgmTable;
import com.bravano.vvportal.database.schema.BookmarkTable;
import com.bravano.vvportal.database.schema.CourseInfoTable;
import com.bravano.vvportal.database.schema.CourseMenuTable;
import com.bravano.vvportal.database.schema.CourseReadRecordTable;
import com.bravano.vvportal.database.schema.DownloadInfoTable;
import com.bravano.vvportal.database.schema.EncryptMediaInfoTable;
import com.bravano.vvportal.database.schema.EpubBookmarkTable;
import com.bravano.vvportal.database.schema.EpubReadRecordTable;
import com.bravano.vvportal.database.schema.FileInfoTable;
import com.bravano.vvportal.database.schema.LessonInfoTable;
import com.bravano.vvportal.database.schema.MediaListTable;
import com.bravano.vvportal.database.schema.ParserEncryptInfoTable;
import com.bravano.vvportal.database.schema.TranscodeInfoTable;
import com.bravano.vvportal.epubx.db.EpubIndexSchema;
import com.bravano.vvportal.epubx.db.EpubSchema;
import com.bravano.vvportal.viewer.questionbank.database.AnswerSchema;
import com.bravano.vvportal.viewer.questionbank.database.CheckStatusSchema;
import com.bravano.vvportal.viewer.questionbank.database.MemberAnswerSchema;
import com.bravano.vvportal.viewer.questionbank.database.QuestionSchema;

/**
 * 阅读页数据库
 */
public class ViewerDbHelper extends SQLiteOpenHelper {

    /**
     * Used as the first case label in onUpgrade, where the full chain of steps starts.
     */
    private static final int ORI_DB_VERSION = 1;

    /**
     * onUpgrade has case labels only up to 15, so a database stored at 15 receives only
     * applyUpgradeTail; raising this number needs a new case and step in onUpgrade.
     */
    private static final int DB_VERSION = 16;

    private static final String DB_NAME = "viewer.db";

    public ViewerDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * A fresh install runs only createAllTables, never the upgradeFrom steps or applyUpgradeTail,
     * so every table those steps create or alter has to come out complete from the createTable
     * calls here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 新用户第一次安装
        createAllTables(db);
    }

    /**
     * 当前数据库表
     * @param db
     */
    private void createAllTables(SQLiteDatabase db) {
        BookInfoTable.createTable(db);
        FileInfoTable.createTable(db);
        DownloadInfoTable.createTable(db);
        MediaListTable.createTable(db);
        BookLinkTable.createTable(db);
        BookLinkSettingTable.createTable(db);
        BookMenuTable.createTable(db);
        BookPageBgmTable.createTable(db);
        BookmarkTable.createTable(db);
        EpubBookmarkTable.createTable(db);
        EpubReadRecordTable.createTable(db);
        CourseInfoTable.createTable(db);
        LessonInfoTable.createTable(db);
        CourseReadRecordTable.createTable(db);
        CourseMenuTable.createTable(db);
        ParserEncryptInfoTable.createTable(db);
        QuestionSchema.createTable(db);
        CheckStatusSchema.createTable(db);
        AnswerSchema.createTable(db);
        MemberAnswerSchema.createTable(db);
        TranscodeInfoTable.createTable(db);
        EncryptMediaInfoTable.createTable(db);
        EpubSchema.createTable(db);
        EpubIndexSchema.createTable(db);
    }

    /**
     * 最末尾要执行的ALTER TABLE语句
     * @param db
     * @param oldVersion
     */
    private void applyUpgradeTail(SQLiteDatabase db, int oldVersion) {
        //TODO 新加方法务必要放到这个方法之前

        LessonInfoTable.addWebServiceColumns(db, oldVersion);
    }

    /**
     * Last step in the chain; reached for every stored version from 1 to 14.
     */
    private void upgradeFrom14(SQLiteDatabase db, int oldVersion) {
        EpubBookmarkTable.addIsLandColumn(db, oldVersion);
    }

    /**
     * For stored versions up to 12, upgradeFrom12 has already created the Epub table before this
     * upgradeTables call, so the order of these steps in onUpgrade matters.
     */
    private void upgradeFrom13(SQLiteDatabase db, int oldVersion) {
        EpubIndexSchema.createTable(db);
        EpubSchema.upgradeTables(db, oldVersion);
    }

    /**
     * Adds the transcoding and encrypted media tables and the first Epub table, then extra video
     * columns on lesson and file info.
     */
    private void upgradeFrom12(SQLiteDatabase db, int oldVersion) {
        TranscodeInfoTable.createTable(db);
        EncryptMediaInfoTable.createTable(db);
        EpubSchema.createTable(db);
        LessonInfoTable.addEVideoColumns(db, oldVersion);
        FileInfoTable.addEVideoColumns(db, oldVersion);
    }

    /**
     * Probes book_info for book_update_status and runs the version 9 step only when the column is
     * absent. For a stored version of 11 this adds the columns if missing; for versions 1 to 10,
     * upgradeFrom9 has just run through fall-through, so the probe finds the column and skips a
     * second run.
     */
    private void addBookUpdateStatusIfMissing(SQLiteDatabase db, int oldVersion) {
        // LIMIT 0 returns no rows but still yields the table's full column list in the cursor.
        Cursor cursor = db.rawQuery("SELECT * FROM book_info LIMIT 0", null);
        if (cursor != null) {
            try {
                // getColumnIndex returns -1 when the column name is not in the result.
                if (cursor.getColumnIndex("book_update_status") == -1) {
                    upgradeFrom9(db, oldVersion);
                }
            } finally {
                // Closed in finally so the cursor is released even if the version 9 step throws.
                cursor.close();
            }
        }
    }

    private void upgradeFrom10(SQLiteDatabase db, int oldVersion) {
        QuestionSchema.createTable(db);
        CheckStatusSchema.createTable(db);
        AnswerSchema.createTable(db);
        MemberAnswerSchema.createTable(db);

        // Runs after the four question bank tables are created, within the same step.
        BookInfoTable.addQuestionTextSizeColumn(db, oldVersion);
    }

    /**
     * Called from two places: directly for stored versions up to 9, and through
     * addBookUpdateStatusIfMissing for version 11.
     */
    private void upgradeFrom9(SQLiteDatabase db, int oldVersion) {
        BookInfoTable.addUpdateStatusColumn(db, oldVersion);
        CourseInfoTable.addUpdateStatusColumn(db, oldVersion);
    }

    private void upgradeFrom8(SQLiteDatabase db, int oldVersion) {
        BookLinkTable.addImageShowIconColumn(db, oldVersion);
    }

    private void upgradeFrom7(SQLiteDatabase db, int oldVersion) {
        ParserEncryptInfoTable.createTable(db);
        BookInfoTable.addReadAuthColumn(db,oldVersion);
    }

    private void upgradeFrom6(SQLiteDatabase db, int oldVersion) {
        LessonInfoTable.addHeightWidthColumns(db, oldVersion);
    }

    private void upgradeFrom5(SQLiteDatabase db, int oldVersion) {
        BookInfoTable.addPlaybackColumns(db, oldVersion);
    }

    private void upgradeFrom4(SQLiteDatabase db, int oldVersion) {
        CourseMenuTable.createTable(db);
    }

    private void upgradeFrom3(SQLiteDatabase db, int oldVersion) {
        MediaListTable.addSubtitleAndFileStateColumns(db, oldVersion);
    }

    /**
     * 由版本2升级到版本3,需要添加微课
     * @param db
     * @param oldVersion
     */
    private void upgradeFrom2(SQLiteDatabase db, int oldVersion) {
        CourseInfoTable.createTable(db);
        LessonInfoTable.createTable(db);
        CourseReadRecordTable.createTable(db);
    }

    /**
     * 由版本1升级到版本2,需要添加ePub
     * @param db
     * @param oldVersion
     */
    private void upgradeFrom1(SQLiteDatabase db, int oldVersion) {
        EpubBookmarkTable.createTable(db);
        EpubReadRecordTable.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // 如果是第一次安装的新用户,就使用onCreate来创建所有表格
        // 老用户只需要执行更新过程中需要的部分
        // 但也只有版本1老用户需要严格执行每一步
        switch (oldVersion) {
            // 由版本1到最新,执行每一个case语句块
            // 不要忽略break,那会执行其后的代码
            case ORI_DB_VERSION:
                // Example: a stored version of 12 enters at case 12, runs upgradeFrom12,
                // upgradeFrom13 and upgradeFrom14, leaves at the break, then runs
                // applyUpgradeTail; version 1 runs every step from upgradeFrom1 onward.
                upgradeFrom1(db, oldVersion);
            case 2:
                upgradeFrom2(db, oldVersion);
            case 3:
                upgradeFrom3(db, oldVersion);
            case 4:
                upgradeFrom4(db, oldVersion);
            case 5:
                upgradeFrom5(db, oldVersion);
            case 6:
                upgradeFrom6(db, oldVersion);
            case 7:
                upgradeFrom7(db, oldVersion);
            case 8:
                upgradeFrom8(db, oldVersion);
            case 9:
                upgradeFrom9(db, oldVersion);
            case 10:
                upgradeFrom10(db, oldVersion);
            case 11:
                // Version 11 has no upgradeFrom method of its own; it only repairs the version 9
                // columns when they are missing.
                addBookUpdateStatusIfMissing(db, oldVersion);
            case 12:
                upgradeFrom12(db, oldVersion);
            case 13:
                upgradeFrom13(db, oldVersion);
            case 14:
                upgradeFrom14(db, oldVersion);
                // Stops the chain before case 15, whose stored version already has every step, and
                // lets control reach applyUpgradeTail.
                break;
            case 15:
                // 版本15只需执行末尾的修改
                break;
            default:
                // Any stored version outside 1 to 15 returns here and skips applyUpgradeTail as
                // well.
                return;
        }
        // Runs after the chain for every stored version from 1 to 15, so its changes always come
        // after all upgradeFrom steps.
        applyUpgradeTail(db, oldVersion);
    }



}
