/*
 * Records user reading and app activity as rows in a set of statistic tables of a
 * SecondaryDatabase, and reads those rows back as typed record objects. Each insert method stamps
 * its row with the app's open app id and the logged-in member's id, and writes nothing when no
 * member is set. Each query method reads one table into a new list, except the flow download
 * query, which returns per-group size totals. deleteRecords then removes rows named by user id and
 * action time in a JSON array. The single shared instance holds no other state, so each call works
 * only on the database handle passed to it.
 */
package com.bravano.vvportal.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.databases.SecondaryDatabase;
import com.bravano.vvportal.statistic.entity.AddToShelfRecord;
import com.bravano.vvportal.statistic.entity.BookmarkRecord;
import com.bravano.vvportal.statistic.entity.BrowseDetailRecord;
import com.bravano.vvportal.statistic.entity.ClickAudioRecord;
import com.bravano.vvportal.statistic.entity.ClickVideoRecord;
import com.bravano.vvportal.statistic.entity.FirstWakeSleepAppRecord;
import com.bravano.vvportal.statistic.entity.FlowDownloadRecord;
import com.bravano.vvportal.statistic.entity.OpenCloseBookRecord;
import com.bravano.vvportal.statistic.entity.ShareRecord;
import com.bravano.vvportal.statistic.entity.StatisticRecord;
import com.bravano.vvportal.statistic.entity.ViewPageRecord;
import com.bravano.vvportal.statistic.entity.WakeSleepAppRecord;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatisticStore {
    /**
     * Created lazily by getInstance. It is volatile so that a thread which sees it as non-null
     * also sees a fully constructed object under double-checked locking.
     */
    private static volatile StatisticStore instance;

    /**
     * The outer null check skips the class lock once the instance exists. The second check inside
     * the lock stops two threads that both saw null from each building their own instance.
     */
    public static StatisticStore getInstance() {
        if (instance == null)
            synchronized (StatisticStore.class) {
                if (instance == null) {
                    instance = new StatisticStore();
                }
            }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the store.
     */
    private StatisticStore() {
    }

    /**
     * Inserts one bookmark action row. actionStatus is stored as given with no range check, and
     * pageNum goes into the aciont_page_no column, which is the column queryBookmarks reads back.
     */
    public void insertBookmark(SecondaryDatabase database, int companyId, int bookId, long serialNumber, int pageNum, int actionStatus) {
        // With no logged-in member there is no user id to record, so the action is dropped without
        // error rather than stored. Every insert method in this class begins with this same check.
        if (VVPApplication.instance.member == null) return;
        ContentValues cv = new ContentValues();

        cv.put("open_app_id", VVPApplication.instance.appInfo.openAppId);
        cv.put("user_id", VVPApplication.instance.member.id);
        // Time is stored in whole seconds because integer division drops the milliseconds: 1234567
        // ms becomes 1234. deleteRecords later matches this exact value, so the AT returned for
        // the row must be the same second count.
        cv.put("action_time", System.currentTimeMillis() / 1000);
        cv.put("target_company_id", companyId);
        cv.put("book_id", bookId);
        cv.put("book_view_serial_no", serialNumber);
        cv.put("aciont_page_no", pageNum);
        cv.put("action_status", actionStatus);

        database.insert("bookmark", "aciont_page_no", cv);
    }

    /**
     * Same columns as insertClickAudio, but written to click_video. actionMediaId lands in
     * action_mp3_mov_id, which queryClickVideos reads back into the record's media id.
     */
    public void insertClickVideo(SecondaryDatabase database, int companyId, int bookId, long serialNumber, int pageNum, int actionMediaId, int bookItemType) {
        if (VVPApplication.instance.member == null) return;
        ContentValues cv = new ContentValues();

        cv.put("open_app_id", VVPApplication.instance.appInfo.openAppId);
        cv.put("user_id", VVPApplication.instance.member.id);
        cv.put("action_time", System.currentTimeMillis() / 1000);
        cv.put("target_company_id", companyId);
        cv.put("book_id", bookId);
        cv.put("book_view_serial_no", serialNumber);
        cv.put("aciont_page_no", pageNum);
        cv.put("action_mp3_mov_id", actionMediaId);
        cv.put("book_item_type", bookItemType);

        database.insert("click_video", "aciont_page_no", cv);
    }

    /**
     * Unlike most inserts here, the action time comes from the caller and is stored unchanged,
     * with no conversion to seconds. actionStatus is written into the open_or_close column.
     */
    public void insertWakeSleepApp(SecondaryDatabase database, int actionStatus, long actionTime) {
        if (VVPApplication.instance.member == null) return;
        ContentValues cv = new ContentValues();

        cv.put("open_app_id", VVPApplication.instance.appInfo.openAppId);
        cv.put("user_id", VVPApplication.instance.member.id);
        cv.put("action_time", actionTime);
        cv.put("open_or_close", actionStatus);

        database.insert("wake_sleep_app", "open_app_id", cv);
    }

    /**
     * Reads every bookmark row, with no filter or ordering, into a new list. An empty table or a
     * null cursor gives an empty list, not null.
     */
    public ArrayList<BookmarkRecord> queryBookmarks(SecondaryDatabase database) {
        ArrayList<BookmarkRecord> arrayList = new ArrayList<>();

        // The projection lists exactly the columns read in the loop. getColumnIndex returns -1 for
        // a name that is not in the result, so a column read below must also be added here.
        String[] gc = {
                "open_app_id",
                "user_id",
                "action_time",
                "target_company_id",
                "book_id",
                "book_view_serial_no",
                "aciont_page_no",
                "action_status"
        };

        Cursor c = database.query("bookmark", gc, null, null, null, null, null);

        if (c != null) {
            // moveToNext starts before the first row and returns false after the last one. The
            // loop therefore visits each row once and runs zero times on an empty result.
            while (c.moveToNext()) {
                String openAppId = c.getString(c.getColumnIndex("open_app_id"));
                int userId = c.getInt(c.getColumnIndex("user_id"));
                long actionTime = c.getLong(c.getColumnIndex("action_time"));
                int targetCompanyId = c.getInt(c.getColumnIndex("target_company_id"));
                int bookId = c.getInt(c.getColumnIndex("book_id"));
                long serialNo = c.getLong(c.getColumnIndex("book_view_serial_no"));
                int actionPageNum = c.getInt(c.getColumnIndex("aciont_page_no"));
                int actionStatus = c.getInt(c.getColumnIndex("action_status"));

                // Constructor arguments follow the projection order, one column per argument.
                BookmarkRecord record = new BookmarkRecord(
                        openAppId, userId, actionTime, targetCompanyId,
                        bookId, serialNo, actionPageNum, actionStatus);
                arrayList.add(record);
            }
        }

        // Runs after the loop whether or not the query returned a cursor, so callers receive only
        // the list and never a cursor to close.
        database.closeCursor(c);
        return arrayList;
    }

    /**
     * Mirrors queryClickAudios column for column; only the table and the record type differ. The
     * media id comes from action_mp3_mov_id and the item type from book_item_type.
     */
    public ArrayList<ClickVideoRecord> queryClickVideos(SecondaryDatabase database) {
        ArrayList<ClickVideoRecord> arrayList = new ArrayList<>();

        String[] gc = {
                "open_app_id",
                "user_id",
                "action_time",
                "target_company_id",
                "book_id",
                "book_view_serial_no",
                "aciont_page_no",
                "action_mp3_mov_id",
                "book_item_type"
        };

        Cursor c = database.query("click_video", gc, null, null, null, null, null);

        if (c != null) {
            while (c.moveToNext()) {
                String openAppId = c.getString(c.getColumnIndex("open_app_id"));
                int userId = c.getInt(c.getColumnIndex("user_id"));
                long actionTime = c.getLong(c.getColumnIndex("action_time"));
                int targetCompanyId = c.getInt(c.getColumnIndex("target_company_id"));
                int bookId = c.getInt(c.getColumnIndex("book_id"));
                long serialNo = c.getLong(c.getColumnIndex("book_view_serial_no"));
                int actionPageNum = c.getInt(c.getColumnIndex("aciont_page_no"));
                int actionMediaId = c.getInt(c.getColumnIndex("action_mp3_mov_id"));
                int bookItemType = c.getInt(c.getColumnIndex("book_item_type"));

                ClickVideoRecord record = new ClickVideoRecord(
                        openAppId, userId, actionTime, targetCompanyId,
                        bookId, serialNo, actionPageNum, actionMediaId, bookItemType);
                arrayList.add(record);
            }
        }

        database.closeCursor(c);
        return arrayList;
    }

    /**
     * Removes rows from the named table for each object in the array, keyed by its UI (user id)
     * and AT (action time) fields. A null array does nothing, and entries that are not JSON
     * objects are skipped.
     */
    public void deleteRecords(SecondaryDatabase database, String tableName, JSONArray array) {
        if (array == null) return;
        for (int i = 0, ni = array.length(); i < ni; i++) {
            JSONObject jsonObject = array.optJSONObject(i);
            if (jsonObject == null) continue;
            // optInt and optLong fall back to 0 when the key is missing or cannot be read as a
            // number. That 0 is what sends such an entry to the whole-table delete below.
            int userId = jsonObject.optInt("UI");
            long at = jsonObject.optLong("AT");
            // an entry without user id or action time clears the whole table
            String whereClause = "1=1";
            String[] whereArgs = null;
            // Both values must be non-zero for a targeted delete. Example: {"UI":12,"AT":500}
            // deletes rows with user_id 12 and action_time 500, while {"UI":12} has AT 0 and
            // empties the table. Entries run in array order, each as its own delete, so after a
            // whole-table entry the later entries find nothing left.
            if (userId != 0 && at != 0) {
                // The values are passed as bound arguments in the same order as the placeholders:
                // user id first, then action time, both as strings.
                whereClause = "user_id =? AND action_time =?";
                whereArgs = new String[]{String.valueOf(userId), String.valueOf(at)};
            }

            database.delete(tableName, whereClause, whereArgs);
        }
    }

    /**
     * Reads click_link rows into the generic StatisticRecord type. The last constructor argument
     * carries action_link_id where other record types carry their own action-specific field.
     */
    public ArrayList<StatisticRecord> queryClickLinks(SecondaryDatabase database) {
        ArrayList<StatisticRecord> arrayList = new ArrayList<>();

        String[] gc = {
                "open_app_id",
                "user_id",
                "action_time",
                "target_company_id",
                "book_id",
                "book_view_serial_no",
                "aciont_page_no",
                "action_link_id"
        };

        Cursor c = database.query("click_link", gc, null, null, null, null, null);

        if (c != null) {
            while (c.moveToNext()) {
                String openAppId = c.getString(c.getColumnIndex("open_app_id"));
                int userId = c.getInt(c.getColumnIndex("user_id"));
                long actionTime = c.getLong(c.getColumnIndex("action_time"));
                int targetCompanyId = c.getInt(c.getColumnIndex("target_company_id"));
                int bookId = c.getInt(c.getColumnIndex("book_id"));
                long serialNo = c.getLong(c.getColumnIndex("book_view_serial_no"));
                int actionPageNum = c.getInt(c.getColumnIndex("aciont_page_no"));
                int actionLinkId = c.getInt(c.getColumnIndex("action_link_id"));

                StatisticRecord record = new StatisticRecord(
                        openAppId, userId, actionTime, targetCompanyId,
                        bookId, serialNo, actionPageNum, actionLinkId);
                arrayList.add(record);
            }
        }

        database.closeCursor(c);
        return arrayList;
    }

    /**
     * Each call adds a separate row, even for a book already logged. queryFlowSummaries later adds
     * up book_file_size across the rows of one book, user and flow_log_type. This table stores no
     * page or serial number.
     */
    public void insertFlowDownload(SecondaryDatabase database, int targetCompanyId, int bookId, int bookFileType
            , long bookFileSize, int bookMediaId, int bookItemType, int flowLogType) {
        if (VVPApplication.instance.member == null) return;
        ContentValues cv = new ContentValues();

        cv.put("open_app_id", VVPApplication.instance.appInfo.openAppId);
        cv.put("user_id", VVPApplication.instance.member.id);
        cv.put("action_time", System.currentTimeMillis() / 1000);
        cv.put("target_company_id", targetCompanyId);
        cv.put("book_id", bookId);
        cv.put("book_file_type", bookFileType);
        cv.put("book_file_size", bookFileSize);
        cv.put("book_media_id", bookMediaId);
        cv.put("book_item_type", bookItemType);
        cv.put("flow_log_type", flowLogType);

        database.insert("flow_download", "open_app_id", cv);
    }

    /**
     * Target id and type are stored as given. insertBrowseDetail writes the same three target
     * columns, but to browse_detail.
     */
    public void insertAddToShelf(SecondaryDatabase database, int targetCompanyId, int targetId, int targetTypeId) {
        if (VVPApplication.instance.member == null) return;
        ContentValues cv = new ContentValues();

        cv.put("open_app_id", VVPApplication.instance.appInfo.openAppId);
        cv.put("user_id", VVPApplication.instance.member.id);
        cv.put("action_time", System.currentTimeMillis() / 1000);
        cv.put("target_company_id", targetCompanyId);
        cv.put("target_id", targetId);
        cv.put("target_type_id", targetTypeId);

        database.insert("add_to_shelf", "open_app_id", cv);
    }

    /**
     * pageNum goes into aciont_page_no and actionLinkId into action_link_id, the two columns
     * queryClickLinks reads back for this action.
     */
    public void insertClickLink(SecondaryDatabase database, int targetCompanyId, int bookId, long serialNumber, int pageNum, int actionLinkId) {
        if (VVPApplication.instance.member == null) return;
        ContentValues cv = new ContentValues();

        cv.put("open_app_id", VVPApplication.instance.appInfo.openAppId);
        cv.put("user_id", VVPApplication.instance.member.id);
        cv.put("action_time", System.currentTimeMillis() / 1000);
        cv.put("target_company_id", targetCompanyId);
        cv.put("book_id", bookId);
        cv.put("book_view_serial_no", serialNumber);
        cv.put("aciont_page_no", pageNum);
        cv.put("action_link_id", actionLinkId);

        database.insert("click_link", "aciont_page_no", cv);
    }

    /**
     * The page number is written to page_no, not to aciont_page_no as in the click and share
     * tables, and queryViewPages reads it from page_no. In the parameter list, isPurchase comes
     * before pageNum.
     */
    public void insertViewPage(SecondaryDatabase database, int targetCompanyId, int bookId, long serialNumber, int isPurchase, int pageNum) {
        if (VVPApplication.instance.member == null) return;
        ContentValues cv = new ContentValues();

        cv.put("open_app_id", VVPApplication.instance.appInfo.openAppId);
        cv.put("user_id", VVPApplication.instance.member.id);
        cv.put("action_time", System.currentTimeMillis() / 1000);
        cv.put("target_company_id", targetCompanyId);
        cv.put("book_id", bookId);
        cv.put("book_view_serial_no", serialNumber);
        cv.put("is_purchase", isPurchase);
        cv.put("page_no", pageNum);

        database.insert("view_page", "open_app_id", cv);
    }

    /**
     * Identical in shape to insertClickVideo, but written to click_audio. queryClickAudios reads
     * the same nine columns back.
     */
    public void insertClickAudio(SecondaryDatabase database, int targetCompanyId, int bookId, long serialNumber, int pageNum, int actionMediaId, int bookItemType) {
        if (VVPApplication.instance.member == null) return;
        ContentValues cv = new ContentValues();

        cv.put("open_app_id", VVPApplication.instance.appInfo.openAppId);
        cv.put("user_id", VVPApplication.instance.member.id);
        cv.put("action_time", System.currentTimeMillis() / 1000);
        cv.put("target_company_id", targetCompanyId);
        cv.put("book_id", bookId);
        cv.put("book_view_serial_no", serialNumber);
        cv.put("aciont_page_no", pageNum);
        cv.put("action_mp3_mov_id", actionMediaId);
        cv.put("book_item_type", bookItemType);

        database.insert("click_audio", "aciont_page_no", cv);
    }

    /**
     * shareId is stored as given in share_id, alongside the usual book, serial and page columns
     * that queryShares reads back.
     */
    public void insertShare(SecondaryDatabase database, int targetCompanyId, int bookId, long serialNumber, int pageNum, int shareId) {
        if (VVPApplication.instance.member == null) return;
        ContentValues cv = new ContentValues();

        cv.put("open_app_id", VVPApplication.instance.appInfo.openAppId);
        cv.put("user_id", VVPApplication.instance.member.id);
        cv.put("action_time", System.currentTimeMillis() / 1000);
        cv.put("target_company_id", targetCompanyId);
        cv.put("book_id", bookId);
        cv.put("book_view_serial_no", serialNumber);
        cv.put("aciont_page_no", pageNum);
        cv.put("share_id", shareId);

        database.insert("share", "aciont_page_no", cv);
    }

    /**
     * Same columns and values as insertAddToShelf; only the target table, browse_detail, differs.
     */
    public void insertBrowseDetail(SecondaryDatabase database, int targetCompanyId, int targetId, int targetTypeId) {
        if (VVPApplication.instance.member == null) return;
        ContentValues cv = new ContentValues();

        cv.put("open_app_id", VVPApplication.instance.appInfo.openAppId);
        cv.put("user_id", VVPApplication.instance.member.id);
        cv.put("action_time", System.currentTimeMillis() / 1000);
        cv.put("target_company_id", targetCompanyId);
        cv.put("target_id", targetId);
        cv.put("target_type_id", targetTypeId);

        database.insert("browse_detail", "open_app_id", cv);
    }

    /**
     * Here pageNum comes before serialNumber, unlike insertBookmark and the click inserts. An int
     * serial number passed in the wrong position still compiles, so callers must match arguments
     * by name. openOrClose and isPurchase are stored without checks.
     */
    public void insertOpenCloseBook(SecondaryDatabase database, int targetCompanyId, int bookId, int pageNum, long serialNumber, int isPurchase, int openOrClose) {
        if (VVPApplication.instance.member == null) return;
        ContentValues cv = new ContentValues();

        cv.put("open_app_id", VVPApplication.instance.appInfo.openAppId);
        cv.put("user_id", VVPApplication.instance.member.id);
        cv.put("action_time", System.currentTimeMillis() / 1000);
        cv.put("target_company_id", targetCompanyId);
        cv.put("book_id", bookId);
        cv.put("aciont_page_no", pageNum);
        cv.put("book_view_serial_no", serialNumber);
        cv.put("is_purchase", isPurchase);
        cv.put("open_or_close", openOrClose);

        database.insert("open_close_book", "open_app_id", cv);
    }

    /**
     * Reads every share row into ShareRecord objects. The constructor arguments follow the
     * projection order, with share_id last.
     */
    public ArrayList<ShareRecord> queryShares(SecondaryDatabase database) {
        ArrayList<ShareRecord> arrayList = new ArrayList<>();

        String[] gc = {
                "open_app_id",
                "user_id",
                "action_time",
                "target_company_id",
                "book_id",
                "book_view_serial_no",
                "aciont_page_no",
                "share_id"
        };

        Cursor c = database.query("share", gc, null, null, null, null, null);

        if (c != null) {
            while (c.moveToNext()) {
                String openAppId = c.getString(c.getColumnIndex("open_app_id"));
                int userId = c.getInt(c.getColumnIndex("user_id"));
                long actionTime = c.getLong(c.getColumnIndex("action_time"));
                int targetCompanyId = c.getInt(c.getColumnIndex("target_company_id"));
                int bookId = c.getInt(c.getColumnIndex("book_id"));
                long bookViewSerialNo = c.getLong(c.getColumnIndex("book_view_serial_no"));
                int actionPageNum = c.getInt(c.getColumnIndex("aciont_page_no"));
                int shareId = c.getInt(c.getColumnIndex("share_id"));

                ShareRecord record = new ShareRecord(openAppId, userId, actionTime,
                        targetCompanyId, bookId, bookViewSerialNo, actionPageNum, shareId);
                arrayList.add(record);
            }
        }

        database.closeCursor(c);
        return arrayList;
    }

    /**
     * Reads all click_audio rows; see insertClickAudio for the column meanings. The result is
     * independent of queryClickVideos even though the columns match.
     */
    public ArrayList<ClickAudioRecord> queryClickAudios(SecondaryDatabase database) {
        ArrayList<ClickAudioRecord> arrayList = new ArrayList<>();

        String[] gc = {
                "open_app_id",
                "user_id",
                "action_time",
                "target_company_id",
                "book_id",
                "book_view_serial_no",
                "aciont_page_no",
                "action_mp3_mov_id",
                "book_item_type"
        };

        Cursor c = database.query("click_audio", gc, null, null, null, null, null);

        if (c != null) {
            while (c.moveToNext()) {
                String openAppId = c.getString(c.getColumnIndex("open_app_id"));
                int userId = c.getInt(c.getColumnIndex("user_id"));
                long actionTime = c.getLong(c.getColumnIndex("action_time"));
                int targetCompanyId = c.getInt(c.getColumnIndex("target_company_id"));
                int bookId = c.getInt(c.getColumnIndex("book_id"));
                long serialNo = c.getLong(c.getColumnIndex("book_view_serial_no"));
                int actionPageNum = c.getInt(c.getColumnIndex("aciont_page_no"));
                int actionMediaId = c.getInt(c.getColumnIndex("action_mp3_mov_id"));
                int bookItemType = c.getInt(c.getColumnIndex("book_item_type"));

                ClickAudioRecord record = new ClickAudioRecord(
                        openAppId, userId, actionTime, targetCompanyId,
                        bookId, serialNo, actionPageNum, actionMediaId, bookItemType);
                arrayList.add(record);
            }
        }

        database.closeCursor(c);
        return arrayList;
    }

    /**
     * Reads view_page rows. The page number comes from page_no and is passed last, after
     * isPurchase.
     */
    public ArrayList<ViewPageRecord> queryViewPages(SecondaryDatabase database) {
        ArrayList<ViewPageRecord> arrayList = new ArrayList<>();

        String[] gc = {
                "open_app_id",
                "user_id",
                "action_time",
                "target_company_id",
                "book_id",
                "book_view_serial_no",
                "is_purchase",
                "page_no"
        };

        Cursor c = database.query("view_page", gc, null, null, null, null, null);

        if (c != null) {
            while (c.moveToNext()) {
                String openAppId = c.getString(c.getColumnIndex("open_app_id"));
                int userId = c.getInt(c.getColumnIndex("user_id"));
                long actionTime = c.getLong(c.getColumnIndex("action_time"));
                int targetCompanyId = c.getInt(c.getColumnIndex("target_company_id"));
                int bookId = c.getInt(c.getColumnIndex("book_id"));
                long bookViewSerialNo = c.getLong(c.getColumnIndex("book_view_serial_no"));
                int isPurchase = c.getInt(c.getColumnIndex("is_purchase"));
                int pageNum = c.getInt(c.getColumnIndex("page_no"));

                ViewPageRecord record = new ViewPageRecord(openAppId, userId, actionTime,
                        targetCompanyId, bookId, bookViewSerialNo, isPurchase, pageNum);
                arrayList.add(record);
            }
        }

        database.closeCursor(c);
        return arrayList;
    }

    /**
     * Reads every open_close_book row. Note that aciont_page_no is listed last in the projection.
     */
    public ArrayList<OpenCloseBookRecord> queryOpenCloseBooks(SecondaryDatabase database) {
        ArrayList<OpenCloseBookRecord> arrayList = new ArrayList<>();

        String[] gc = {
                "open_app_id",
                "user_id",
                "action_time",
                "target_company_id",
                "book_id",
                "book_view_serial_no",
                "is_purchase",
                "open_or_close",
                "aciont_page_no"
        };

        Cursor c = database.query("open_close_book", gc, null, null, null, null, null);

        if (c != null) {
            while (c.moveToNext()) {
                String openAppId = c.getString(c.getColumnIndex("open_app_id"));
                int userId = c.getInt(c.getColumnIndex("user_id"));
                long actionTime = c.getLong(c.getColumnIndex("action_time"));
                int targetCompanyId = c.getInt(c.getColumnIndex("target_company_id"));
                int bookId = c.getInt(c.getColumnIndex("book_id"));
                long bookViewSerialNo = c.getLong(c.getColumnIndex("book_view_serial_no"));
                int isPurchase = c.getInt(c.getColumnIndex("is_purchase"));
                int openOrClose = c.getInt(c.getColumnIndex("open_or_close"));
                int actionPageNum = c.getInt(c.getColumnIndex("aciont_page_no"));

                // The record constructor takes the page number before isPurchase and openOrClose,
                // which differs from the projection order above. Match arguments by name when
                // changing either side.
                OpenCloseBookRecord record = new OpenCloseBookRecord(openAppId, userId, actionTime,
                        targetCompanyId, bookId, bookViewSerialNo, actionPageNum, isPurchase, openOrClose);
                arrayList.add(record);
            }
        }

        database.closeCursor(c);
        return arrayList;
    }

    /**
     * Returns one record per group of book, user and flow_log_type, with the summed size in place
     * of a single row's file size.
     */
    public ArrayList<FlowDownloadRecord> queryFlowSummaries(SecondaryDatabase database) {
        ArrayList<FlowDownloadRecord> arrayList = new ArrayList<>();

        // The cutoff is in seconds, the same unit insertFlowDownload stores. The strict less-than
        // in the query leaves out rows stamped in the current second.
        long now = System.currentTimeMillis() / 1000;

        // file sizes summed per book, user and log type for rows recorded before now
        String sql = "SELECT open_app_id,user_id,action_time,target_company_id,book_id,book_item_type,flow_log_type, SUM (book_file_size) AS size FROM flow_download WHERE action_time <? GROUP BY book_id,user_id,flow_log_type";

        // Worked example: rows for book 7, user 3 and flow_log_type 1 with sizes 100 and 250 fold
        // into one record whose size is 350. SQLite fills the columns that are neither grouped nor
        // summed, such as action_time, from one row of the group, so the record's time is one
        // row's time, not a range.
        String[] selectionArgs = {String.valueOf(now)};

        // rawQuery is used because the GROUP BY and SUM need hand-written SQL. The cutoff goes in
        // as a bound string argument for the single placeholder.
        Cursor c = database.rawQuery(sql, selectionArgs);

        if (c != null) {
            while (c.moveToNext()) {
                String openAppId = c.getString(c.getColumnIndex("open_app_id"));
                int userId = c.getInt(c.getColumnIndex("user_id"));
                long actionTime = c.getLong(c.getColumnIndex("action_time"));
                int targetCompanyId = c.getInt(c.getColumnIndex("target_company_id"));
                int bookId = c.getInt(c.getColumnIndex("book_id"));
                int bookItemType = c.getInt(c.getColumnIndex("book_item_type"));
                int flowLogType = c.getInt(c.getColumnIndex("flow_log_type"));
                // Read from the SUM alias size, not from book_file_size, which this query does not
                // select on its own.
                long bookFileSize = c.getLong(c.getColumnIndex("size"));

                FlowDownloadRecord record = new FlowDownloadRecord(openAppId, userId, actionTime,
                        targetCompanyId, bookId, bookItemType, flowLogType, bookFileSize);
                arrayList.add(record);
            }
        }

        database.closeCursor(c);
        return arrayList;
    }

    /**
     * Reads every browse_detail row. Only the three target columns follow the common open app,
     * user and time columns.
     */
    public ArrayList<BrowseDetailRecord> queryBrowseDetails(SecondaryDatabase database) {
        ArrayList<BrowseDetailRecord> arrayList = new ArrayList<>();

        String[] gc = {
                "open_app_id",
                "user_id",
                "action_time",
                "target_company_id",
                "target_id",
                "target_type_id"
        };

        Cursor c = database.query("browse_detail", gc, null, null, null, null, null);

        if (c != null) {
            while (c.moveToNext()) {
                String openAppId = c.getString(c.getColumnIndex("open_app_id"));
                int userId = c.getInt(c.getColumnIndex("user_id"));
                long actionTime = c.getLong(c.getColumnIndex("action_time"));
                int targetCompanyId = c.getInt(c.getColumnIndex("target_company_id"));
                int targetId = c.getInt(c.getColumnIndex("target_id"));
                int targetTypeId = c.getInt(c.getColumnIndex("target_type_id"));

                BrowseDetailRecord record = new BrowseDetailRecord(
                        openAppId, userId, actionTime, targetCompanyId, targetId, targetTypeId);
                arrayList.add(record);
            }
        }

        database.closeCursor(c);
        return arrayList;
    }

    /**
     * Same projection as queryBrowseDetails, read from add_to_shelf into AddToShelfRecord objects.
     */
    public ArrayList<AddToShelfRecord> queryAddToShelf(SecondaryDatabase database) {
        ArrayList<AddToShelfRecord> arrayList = new ArrayList<>();

        String[] gc = {
                "open_app_id",
                "user_id",
                "action_time",
                "target_company_id",
                "target_id",
                "target_type_id"
        };

        Cursor c = database.query("add_to_shelf", gc, null, null, null, null, null);

        if (c != null) {
            while (c.moveToNext()) {
                String openAppId = c.getString(c.getColumnIndex("open_app_id"));
                int userId = c.getInt(c.getColumnIndex("user_id"));
                long actionTime = c.getLong(c.getColumnIndex("action_time"));
                int targetCompanyId = c.getInt(c.getColumnIndex("target_company_id"));
                int targetId = c.getInt(c.getColumnIndex("target_id"));
                int targetTypeId = c.getInt(c.getColumnIndex("target_type_id"));

                AddToShelfRecord record = new AddToShelfRecord(
                        openAppId, userId, actionTime, targetCompanyId, targetId, targetTypeId);
                arrayList.add(record);
            }
        }

        database.closeCursor(c);
        return arrayList;
    }

    /**
     * Reads wake and sleep rows. action_time is returned exactly as the caller of
     * insertWakeSleepApp stored it.
     */
    public ArrayList<WakeSleepAppRecord> queryWakeSleepApps(SecondaryDatabase database) {
        ArrayList<WakeSleepAppRecord> arrayList = new ArrayList<>();

        String[] gc = {
                "open_app_id",
                "user_id",
                "action_time",
                "open_or_close"
        };

        Cursor c = database.query("wake_sleep_app", gc, null, null, null, null, null);

        if (c != null) {
            while (c.moveToNext()) {
                String openAppId = c.getString(c.getColumnIndex("open_app_id"));
                int userId = c.getInt(c.getColumnIndex("user_id"));
                long actionTime = c.getLong(c.getColumnIndex("action_time"));
                int openOrClose = c.getInt(c.getColumnIndex("open_or_close"));

                WakeSleepAppRecord record = new WakeSleepAppRecord(openAppId, userId, actionTime, openOrClose);
                arrayList.add(record);
            }
        }

        database.closeCursor(c);
        return arrayList;
    }

    /**
     * Like insertWakeSleepApp, but it also stores old_version from the app info and writes to its
     * own first_wake_sleep_app table. The caller-supplied time is again stored as given.
     */
    public void insertFirstWakeSleepApp(SecondaryDatabase database, int openOrClose, long actionTime) {
        if (VVPApplication.instance.member == null) return;
        ContentValues cv = new ContentValues();

        cv.put("open_app_id", VVPApplication.instance.appInfo.openAppId);
        cv.put("user_id", VVPApplication.instance.member.id);
        cv.put("action_time", actionTime);
        cv.put("open_or_close", openOrClose);
        cv.put("old_version", VVPApplication.instance.appInfo.oldVersion);

        database.insert("first_wake_sleep_app", "open_app_id", cv);
    }

    /**
     * Reads first_wake_sleep_app rows, including old_version, which the plain wake and sleep query
     * does not have.
     */
    public ArrayList<FirstWakeSleepAppRecord> queryFirstWakeSleepApps(SecondaryDatabase database) {
        ArrayList<FirstWakeSleepAppRecord> arrayList = new ArrayList<>();

        String[] gc = {
                "open_app_id",
                "user_id",
                "action_time",
                "open_or_close",
                "old_version"
        };

        Cursor c = database.query("first_wake_sleep_app", gc, null, null, null, null, null);

        if (c != null) {
            while (c.moveToNext()) {
                String openAppId = c.getString(c.getColumnIndex("open_app_id"));
                int userId = c.getInt(c.getColumnIndex("user_id"));
                long actionTime = c.getLong(c.getColumnIndex("action_time"));
                int openOrClose = c.getInt(c.getColumnIndex("open_or_close"));
                // Read with getString, which matches the String parameter of the record
                // constructor whatever type the column holds.
                String oldVersion = c.getString(c.getColumnIndex("old_version"));

                FirstWakeSleepAppRecord record = new FirstWakeSleepAppRecord(openAppId, userId, actionTime, openOrClose, oldVersion);
                arrayList.add(record);
            }
        }

        database.closeCursor(c);
        return arrayList;
    }
}
