/*
 * Stores and reads per-book download rows in the download_info table, keyed by book id and member
 * id. syncRecord loads the book's Section, reads any stored row for the current member and passes
 * the result to mergeRecord, which either inserts a zeroed row or adjusts the in-memory flags.
 * queryRecord is a lighter lookup with no Section, and deleteRecord drops rows by book id. The
 * single instance holds no state; each method receives the database handles it uses.
 */
package com.bravano.vvportal.download.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.viewer.pdf.model.DownloadInfo;

public class DownloadInfoDao {

    private DownloadInfoDao() {

    }

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private volatile static DownloadInfoDao instance;

    public static DownloadInfoDao getInstance() {
        if (instance == null) {
            synchronized (DownloadInfoDao.class) {
                if (instance == null) {
                    instance = new DownloadInfoDao();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the current row's seven columns by name; the offline flag is true only for the value 1
     * and fills the argument slot that insertRecord uses for autoPlay, while the next slot
     * (openFlag there) is always false.
     */
    private DownloadInfo readRecord(Cursor cursor, String title, String coverUrl, int lessonStatus,
                                    int itemType) {

        return new DownloadInfo(cursor.getInt(cursor.getColumnIndex("download_book_id")),
                itemType,
                cursor.getInt(cursor.getColumnIndex("download_member_id")),
                cursor.getInt(cursor.getColumnIndex("download_media_progress")),
                cursor.getInt(cursor.getColumnIndex("download_pdf_progress")),
                cursor.getInt(cursor.getColumnIndex("download_media_status")),
                cursor.getInt(cursor.getColumnIndex("download_pdf_status")),
                cursor.getInt(cursor.getColumnIndex("download_is_offline")) == 1,
                false, title, coverUrl, lessonStatus);
    }

    private DownloadInfo mergeRecord(TertiaryDatabase tDB, int bookId, int itemType, boolean autoPlay, boolean openFlag,
                                     DownloadInfo info, Section section) {
        // No stored row, so one is inserted using the Section's title, url and status.
        if (info == null) {
            info = insertRecord(tDB, bookId, itemType, autoPlay, openFlag, section.title, section.url,
                    section.status);
        } else {
            // autoPlay can be raised here but never cleared, so a stored true survives a caller's
            // false. Only the object changes; the row is not rewritten.
            if (!info.autoPlay) info.autoPlay = autoPlay;
            info.openFlag = openFlag;
        }
        return info;
    }

    private DownloadInfo insertRecord(TertiaryDatabase tDB, int bookId, int itemType, boolean autoPlay, boolean openFlag,
                                      String title, String coverUrl, int lessonStatus) {
        DownloadInfo info = new DownloadInfo(bookId, itemType, VVPApplication.instance.member.id, 0, 0, 0, 0,
                autoPlay, openFlag, title, coverUrl, lessonStatus);

        ContentValues values = new ContentValues();
        // Each column is read from the info field named on its line, and readRecord passes these
        // columns positionally to the DownloadInfo constructor, so a change on either side must be
        // mirrored on the other.
        values.put("download_book_id", info.bookId);
        values.put("download_member_id", info.orientation);
        values.put("download_media_progress", info.startPage);
        values.put("download_pdf_progress", info.endPage);
        values.put("download_media_status", info.status);
        values.put("download_pdf_status", info.progress);
        // Written as 1 or 2 rather than 0: readRecord treats only 1 as true, so autoPlay false
        // stores 2 and reads back false.
        values.put("download_is_offline", info.autoPlay ? 1 : 2);
        tDB.insert("download_info", "download_book_id", values);
        return info;
    }

    private String[] getColumns() {
        return new String[]{
                "download_book_id",
                "download_member_id",
                "download_media_progress",
                "download_pdf_progress",
                "download_media_status",
                "download_pdf_status",
                "download_is_offline"
        };
    }

    public DownloadInfo queryRecord(TertiaryDatabase tDB, int bookId, int memberId) {
        DownloadInfo info = null;

        Cursor c = tDB.query("download_info", getColumns(),
                "download_book_id =? AND download_member_id =?",
                new String[]{String.valueOf(bookId), String.valueOf(memberId)},
                null, null, null);

        // Only the first matching row is read, or null is returned; no Section is loaded, so title
        // and cover are empty, lesson status is 0 and item type is -1.
        if (c != null && c.moveToNext()) {
            info = readRecord(c, "", "", 0, -1);
        }

        tDB.closeCursor(c);
        return info;
    }

    public DownloadInfo syncRecord(TertiaryDatabase tDB, MainDatabase mDB, int bookId, int itemType, boolean autoPlay, boolean openFlag) {

        String[] selectionArgs = new String[] { String.valueOf(bookId), String.valueOf(VVPApplication.instance.member.id) };

        String[] columns = getColumns();

        // Loaded before the query because its title, url and status go into every row read below
        // and into a possible insert.
        Section section = ContentDao.getInstance().loadBookById(mDB, tDB, bookId);

        Cursor c = tDB.query("download_info", columns,
                            "download_book_id =? AND download_member_id =?",
                            selectionArgs, null, null, null);

        DownloadInfo info = null;

        if (c != null) {
            // When several rows match, each overwrites info, so the last row returned wins.
            while (c.moveToNext()) {
                info = readRecord(c, section.title, section.url, section.status, itemType);
            }
        }

        tDB.closeCursor(c);

        info = mergeRecord(tDB, bookId, itemType, autoPlay, openFlag, info, section);

        return info;
    }

    /**
     * The filter has no member id, so rows for this book are removed for every member.
     */
    public void deleteRecord(TertiaryDatabase tDB, int bookId) {
        tDB.delete("download_info", "download_book_id =?", new String[]{String.valueOf(bookId)});
    }
}
