/*
 * Records when an API was last called for a page, as one timestamp row per page id, app id and api
 * id (confId) in micro_lib_page_api. Each public method opens the library's database through
 * ChannelRepository's manager, releases it in finally, and prints rather than rethrows failures;
 * saveApiTime deletes the old row before inserting a fresh one, and getApiTime reads it back.
 */
package com.bravano.vvportal.microlib.dao;

import android.content.ContentValues;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.microlib.db.ChannelRepository;
import com.bravano.vvportal.microlib.db.MicrolibDatabase;
import com.bravano.vvportal.microlib.db.MicrolibDbManager;

import net.sqlcipher.Cursor;

public class PageApiDao {
    private static volatile PageApiDao sInstance;

    private PageApiDao() {
    }

    public static PageApiDao getInstance() {
        if (sInstance == null) {
            synchronized (PageApiDao.class) {
                if (sInstance == null) {
                    sInstance = new PageApiDao();
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns 0 when no row matches or the query throws; if several rows match, the loop leaves
     * the time of the last one read.
     */
    public long getApiTime(int appId, int pageId, int libraryId, String dataVersion, int confId) {
        MicrolibDbManager manager = ChannelRepository.getInstance().getCache(libraryId);
        String dbName = DemoTool.getSearchData(libraryId, dataVersion);
        MicrolibDatabase md = manager.getMicrolibDatabase(dbName);
        long time = 0;
        try {
            String whereClause = "page_id =? AND app_id =? AND api_id =?";
            Cursor cursor = md.query(
                    "micro_lib_page_api",
                    new String[]{"time"},
                    whereClause,
                    new String[]{
                            String.valueOf(pageId),
                            String.valueOf(appId),
                            String.valueOf(confId)
                    },
                    null,
                    null,
                    null
            );
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    time = cursor.getLong(cursor.getColumnIndex("time"));
                }
            }
            md.closeCursor(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            manager.release();
        }

        return time;
    }

    /**
     * The public signature takes pageId, appId while the private overload takes appId, pageId; the
     * call below already reorders them, so keep both in step when editing either.
     */
    public void deleteApiTime(int pageId, int appId, int libraryId, String dataVersion, int confId) {
        MicrolibDbManager manager = ChannelRepository.getInstance().getCache(libraryId);
        String dbName = DemoTool.getSearchData(libraryId, dataVersion);
        MicrolibDatabase md = manager.getMicrolibDatabase(dbName);
        try {
            deleteApiTime(md, appId, pageId, confId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            manager.release();
        }
    }

    public void saveApiTime(int pageId, int appId, int libraryId, String dataVersion, int confId) {
        MicrolibDbManager manager = ChannelRepository.getInstance().getCache(libraryId);
        String dbName = DemoTool.getSearchData(libraryId, dataVersion);
        MicrolibDatabase md = manager.getMicrolibDatabase(dbName);
        try {
            // Deleting first keeps a single row per key, so getApiTime then reads only this new
            // time, a millisecond value from System.currentTimeMillis.
            deleteApiTime(md, appId, pageId, confId);
            ContentValues cv = new ContentValues();
            cv.put("time", System.currentTimeMillis());
            cv.put("page_id", pageId);
            cv.put("app_id", appId);
            cv.put("api_id", confId);
            md.insert("micro_lib_page_api", "api_id", cv);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            manager.release();
        }
    }

    /**
     * Uses the same where clause as getApiTime, so the row saved by saveApiTime is the one found
     * and removed by the same three ids.
     */
    private void deleteApiTime(MicrolibDatabase db, int appId, int pageId, int confId) {
        String whereClause = "page_id =? AND app_id =? AND api_id =?";
        db.delete(
                "micro_lib_page_api",
                whereClause,
                new String[]{
                        String.valueOf(pageId),
                        String.valueOf(appId),
                        String.valueOf(confId)
                }
        );
    }
}
