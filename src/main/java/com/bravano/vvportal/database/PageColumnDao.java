/*
 * Stores per-channel column data in the page_column table, keyed by channel_id and book_id, where
 * book_id holds a Section's type. savePageColumn does an update-or-insert after an
 * existsPageColumn lookup, and savePageColumns runs it over a list with one shared ContentValues.
 * queryPageColumn reads a stored row back as a BookPriceInfo.
 */
package com.bravano.vvportal.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.entity.BookPriceInfo;
import com.bravano.vvportal.model.Section;

import java.util.List;

public class PageColumnDao {
    private static volatile PageColumnDao instance;

    private PageColumnDao() {
    }

    public static PageColumnDao getInstance() {
        if (instance == null) {
            synchronized (PageColumnDao.class) {
                if (instance == null) {
                    instance = new PageColumnDao();
                }
            }
        }
        return instance;
    }

    public BookPriceInfo queryPageColumn(MainDatabase db, int channelId, int sectionId) {
        BookPriceInfo result = null;

        String[] args = {String.valueOf(channelId), String.valueOf(sectionId)};
        Cursor cursor = db.query("page_column", null, "channel_id =? AND book_id =?", args, null, null, null);
        // Only the first matching row is used; with none the method returns null.
        if (cursor != null && cursor.moveToNext()) {
            int isOver = cursor.getInt(cursor.getColumnIndex("column_is_over"));
            int count = cursor.getInt(cursor.getColumnIndex("column_count"));
            // column_count is passed as the third argument and column_is_over as the fourth.
            result = new BookPriceInfo(channelId, sectionId, count, isOver);
        }

        db.closeCursor(cursor);
        return result;
    }

    /**
     * 保存栏目信息
     */
    public void savePageColumn(MainDatabase db, ContentValues cv, Section section, int channelId) {
        // Cleared because savePageColumns reuses one ContentValues for every column.
        cv.clear();
        cv.put("book_id", section.type);
        // A value of -1 means not set, so that column is left out: an update keeps the stored
        // value. layout goes to column_is_over and sortMode to column_count.
        if (channelId != -1)
            cv.put("channel_id", channelId);
        if (section.layout != -1)
            cv.put("column_is_over", section.layout);
        if (section.sortMode != -1)
            cv.put("column_count", section.sortMode);
        // When channelId is -1, the lookup and update match channel_id "-1", while an insert
        // leaves channel_id out.
        boolean exists = existsPageColumn(db, channelId, section.type);
        if (exists) {
            String where =
                    "book_id =? AND channel_id =?";
            String[] whereArgs = {String.valueOf(section.type), String.valueOf(channelId)};
            db.update("page_column", cv, where, whereArgs);
        } else {
            db.insert("page_column", "channel_id", cv);
        }
    }

    /**
     * 保存栏目
     */
    public void savePageColumns(MainDatabase db, List<Section> columns, int channelId) {
        // One ContentValues is shared across the loop; savePageColumn clears it per column.
        ContentValues cv = new ContentValues();
        for (Section column : columns) {
            savePageColumn(db, cv, column, channelId);
        }
    }

    /**
     * 是否有储存的栏目
     */
    public boolean existsPageColumn(MainDatabase db, int channelId, int bookId) {
        boolean hasColumn = false;
        String[] args = {String.valueOf(channelId), String.valueOf(bookId)};
        // One column is fetched only so the rows can be counted.
        Cursor cursor = db.query("page_column", new String[]{"column_is_over"}, "channel_id =? AND book_id =?", args, null, null, null);
        if (cursor != null && cursor.getCount() != 0) {
            hasColumn = true;
        }
        db.closeCursor(cursor);
        return hasColumn;
    }
}
