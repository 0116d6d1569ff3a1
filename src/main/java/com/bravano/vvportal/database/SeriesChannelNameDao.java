package com.bravano.vvportal.database;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;

import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.logs.ErrorLogger;

/**
 * Keeps one name text per (page_id, target_app_id) pair in series_channel_name, through static
 * methods only. saveChannelName writes by update or insert after an existsChannelName lookup.
 * saveChannelNameAsync runs the same save on an RxJava io thread with a database from
 * MainDatabaseManager, releasing it afterwards. queryChannelName returns an empty string when no
 * row matches.
 */
public class SeriesChannelNameDao {
    public static String queryChannelName(MainDatabase db, int pageId, int appId) {
        Cursor cs = db.query("series_channel_name",
                new String[]{"name_text"},
                "page_id =? AND target_app_id =?",
                new String[]{String.valueOf(pageId), String.valueOf(appId)},
                null, null, null);

        // Stays empty when there is no row; otherwise the first row's text is returned.
        String text = "";
        if (cs != null) {
            if (cs.moveToNext()) {
                text = cs.getString(cs.getColumnIndex("name_text"));
            }
        }
        db.closeCursor(cs);
        return text;
    }

    @SuppressLint("CheckResult")
    public static void saveChannelNameAsync(int pageId, int appId, String text) {
        Completable.create(emitter -> {
            // The database is fetched inside the task so it is acquired on the io thread; the
            // finally block releases it whether or not the save throws.
            MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                saveChannelName(mainDatabase, pageId, appId, text);
            } catch (Exception e) {
                // Save failures are logged and swallowed here, so they never reach the
                // subscriber's error handler.
                ErrorLogger.logError(e);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        }).subscribeOn(Schedulers.io()).subscribe(() -> {
        }, ErrorLogger::logError);
    }

    public static void saveChannelName(MainDatabase db, int pageId, int appId, String text) {
        // All three columns are put, so an update also rewrites the key columns with the same
        // values.
        ContentValues cv = new ContentValues();
        cv.put("target_app_id", appId);
        cv.put("page_id", pageId);
        cv.put("name_text", text);
        String where = "page_id =? AND target_app_id =?";
        String[] whereArgs = new String[]{String.valueOf(pageId), String.valueOf(appId)};
        if (existsChannelName(db, pageId, appId)) {
            db.update("series_channel_name", cv, where, whereArgs);
        } else {
            db.insert("series_channel_name", "target_app_id", cv);
        }
    }

    /**
     * 是否储存了系列频道名称
     */
    public static boolean existsChannelName(MainDatabase db, int pageId, int appId) {
        Cursor cs = db.query("series_channel_name",
                new String[]{"name_text"},
                "page_id =? AND target_app_id =?",
                new String[]{String.valueOf(pageId), String.valueOf(appId)},
                null, null, null);

        // True only for a non-null cursor holding at least one row.
        boolean exists = cs != null && cs.getCount() != 0;
        db.closeCursor(cs);
        return exists;
    }
}
