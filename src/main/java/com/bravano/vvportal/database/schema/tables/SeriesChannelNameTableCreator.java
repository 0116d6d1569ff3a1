/*
 * Creates the series_channel_name table with an index on (page_id, target_app_id). After a
 * database upgrade it also runs a page-name migration in the background: refreshAfterUpgrade
 * returns at once, and the work runs later on an RxJava io thread.
 */
package com.bravano.vvportal.database.schema.tables;

import io.reactivex.Completable;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.preference.ThemePrefs;

public class SeriesChannelNameTableCreator {
    /**
     * Only subscribes, and does no work, unless dbVer is above 8. Exceptions from the migration
     * are logged inside, and the main database is released in finally either way. CheckResult is
     * suppressed because the Disposable returned by subscribe is dropped.
     */
    @SuppressLint({"CheckResult"})
    public static void refreshAfterUpgrade(final int dbVer) {
        Completable.create(emitter -> {
            if (dbVer > 8) {
                MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
                try {
                    ThemePrefs.migratePageNames(mainDatabase, 1530151114);
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                } finally {
                    MainDatabaseManager.getInstance().release();
                }
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(() -> {
        }, ErrorLogger::logError);
    }

    public static void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE series_channel_name(page_id INTEGER DEFAULT 0,target_app_id INTEGER DEFAULT 0,name_text TEXT DEFAULT '')");
        db.execSQL("CREATE INDEX tbl_series_channel_name_pi_tai ON series_channel_name(page_id,target_app_id)");
    }
}
