/*
 * Keeps search keywords per library in micro_lib_keyword: shared hot keywords under member id -1
 * and each member's own recent searches under that member's id. Readers and writers open the
 * library's database through ChannelRepository's manager, release it in finally, and print rather
 * than rethrow failures. Reading caps results at 30 and, as a side effect, trims the current
 * member's stored keywords to their 30 latest words; saveKeywords replaces the hot list wholesale,
 * while upsertKeywords merges single keywords keyed by library, word and member.
 */
package com.bravano.vvportal.microlib.dao;

import android.content.ContentValues;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.microlib.db.ChannelRepository;
import com.bravano.vvportal.microlib.db.MicrolibDatabase;
import com.bravano.vvportal.microlib.db.MicrolibDbManager;
import com.bravano.vvportal.microlib.model.PageInfo;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;

public class KeywordDao {
    private static volatile KeywordDao sInstance;

    private KeywordDao() {
    }

    public static KeywordDao getInstance() {
        if (sInstance == null) {
            synchronized (KeywordDao.class) {
                if (sInstance == null) {
                    sInstance = new KeywordDao();
                }
            }
        }
        return sInstance;
    }

    /**
     * Never returns null: a failed query yields an empty list instead.
     */
    public List<PageInfo> getKeywords(final int libraryId, final String dataVersion, final int memberId) {
        MicrolibDbManager manager = ChannelRepository.getInstance().getCache(libraryId);
        String dbName = DemoTool.getSearchData(libraryId, dataVersion);
        MicrolibDatabase db = manager.getMicrolibDatabase(dbName);
        List<PageInfo> list = null;
        try {
            list = queryKeywords(db, libraryId, memberId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            manager.release();
        }
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    private List<PageInfo> queryKeywords(MicrolibDatabase db, int libraryId, int memberId) {
        String whereClause = "library_id =? AND member_id =?";
        String orderBy;
        // member id -1 holds the shared hot keywords
        if (memberId == -1) {
            // Hot keywords rank by hot_index, a member's own by latest upd_time; either way at
            // most 30 rows come back.
            orderBy = "hot_index DESC ";
        } else {
            orderBy = "upd_time DESC ";
        }

        String limit = String.valueOf(30);
        Cursor cursor = db.queryWithLimit(
                "micro_lib_keyword",
                null,
                whereClause,
                new String[]{
                        String.valueOf(libraryId),
                        String.valueOf(memberId)},
                null,
                null,
                orderBy,
                limit
        );
        List<PageInfo> list = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int keywordID = cursor.getInt(cursor.getColumnIndex("keyword_id"));
                String word = cursor.getString(cursor.getColumnIndex("word"));
                int keywordLibraryID = cursor.getInt(cursor.getColumnIndex("library_id"));
                int companyID = cursor.getInt(cursor.getColumnIndex("company_id"));
                int searchCount = cursor.getInt(cursor.getColumnIndex("search_count"));
                long updateTime = cursor.getLong(cursor.getColumnIndex("upd_time"));
                int hotIndex = cursor.getInt(cursor.getColumnIndex("hot_index"));

                // memberId comes from the parameter, not the row, and matches it because the where
                // clause filters on it.
                list.add(new PageInfo(keywordID, word, searchCount, updateTime, keywordLibraryID, companyID, memberId, hotIndex));
            }
        }
        db.closeCursor(cursor);
        // Trimming runs on every read, after the cursor is closed, and targets the member held by
        // VVPApplication rather than the memberId passed in.
        trimKeywords(db);
        return list;
    }

    public void saveKeywords(final List<PageInfo> list, final int libraryId, String dataVersion) {
        MicrolibDbManager manager = ChannelRepository.getInstance().getCache(libraryId);
        String dbName = DemoTool.getSearchData(libraryId, dataVersion);
        MicrolibDatabase db = manager.getMicrolibDatabase(dbName);
        try {
            replaceKeywords(db, list, libraryId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            manager.release();
        }
    }

    /**
     * Deletes only this library's hot keywords (member id -1), then inserts every entry of list as
     * given, whatever its memberId; a null list throws on isEmpty, which saveKeywords catches and
     * prints.
     */
    private void replaceKeywords(MicrolibDatabase db, List<PageInfo> list,
                                 final int libraryId) {
        db.delete(
                "micro_lib_keyword",
                "library_id =? AND member_id =?",
                new String[]{
                        String.valueOf(libraryId),
                        String.valueOf(-1)
                }
        );
        if (!list.isEmpty()) {
            ContentValues cv = new ContentValues();
            for (PageInfo item : list) {
                cv = toValues(cv, item);
                db.insert("micro_lib_keyword", "keyword_id", cv);
            }
        }
    }

    /**
     * Public and takes an open database, so the caller must hold and release it; nothing is
     * deleted when VVPApplication.instance.member is null. Matching is by word, so with 35
     * distinct words stored for member 7, the 5 with the oldest upd_time are removed.
     */
    public void trimKeywords(MicrolibDatabase db) {
        // keeps only the 30 latest keywords of the current member
        if (VVPApplication.instance.member != null) {
            String memberIDStr = String.valueOf(VVPApplication.instance.member.id);
            db.delete("micro_lib_keyword",
                    "member_id =?  AND word not in ( SELECT word FROM micro_lib_keyword WHERE member_id =?  ORDER BY upd_time DESC LIMIT 30)",
                    new String[]{
                            memberIDStr,
                            memberIDStr
                    }
            );
        }
    }

    /**
     * Clears the shared ContentValues and fills all eight keyword columns, so no value carries
     * over from the previous keyword.
     */
    private ContentValues toValues(ContentValues cv, PageInfo keyword) {
        cv.clear();
        cv.put("keyword_id", keyword.id);
        cv.put("word", keyword.word);
        cv.put("member_id", keyword.memberId);
        cv.put("search_count", keyword.searchCount);
        cv.put("upd_time", keyword.updTime);
        cv.put("library_id", keyword.libraryId);
        cv.put("company_id", keyword.companyId);
        cv.put("hot_index", keyword.hotIndex);
        return cv;
    }

    /**
     * Insert if new, otherwise update
     */
    public synchronized void upsertKeywords(final List<PageInfo> list, final int libraryId, String dataVersion) {
        MicrolibDbManager manager = ChannelRepository.getInstance().getCache(libraryId);
        String dbName = DemoTool.getSearchData(libraryId, dataVersion);
        MicrolibDatabase db = manager.getMicrolibDatabase(dbName);
        try {
            if (!list.isEmpty()) {
                ContentValues cv = new ContentValues();
                String whereClause = "library_id =? AND word =? AND member_id =?";
                int size = list.size();
                // Slot 0 stays fixed for the whole loop while slots 1 and 2 are overwritten per
                // keyword; the where clause uses the libraryId argument, whereas the written row
                // takes keyword.libraryId.
                String[] whereArgs = new String[]{String.valueOf(libraryId), "", ""};
                for (int i = 0; i < size; i++) {
                    PageInfo keyword = list.get(i);
                    cv = toValues(cv, keyword);
                    whereArgs[1] = keyword.word;
                    whereArgs[2] = String.valueOf(keyword.memberId);
                    int result = db.update("micro_lib_keyword", cv, whereClause, whereArgs);
                    // update returns the number of rows changed; any count other than one,
                    // including zero for a new word, leads to an insert. The method is
                    // synchronized on the singleton, so two upserts cannot interleave this check
                    // and insert.
                    if (result != 1) {
                        db.insert("micro_lib_keyword", "keyword_id", cv);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            manager.release();

        }
    }
}
