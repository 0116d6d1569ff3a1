/*
 * Keeps a yes/no check for each page of a book, per member, in check_status. savePageCheck works
 * as an upsert: it asks isPageChecked whether a row exists for the book, page and member, then
 * updates page_check or inserts a row. queryPageChecks loads every page for one book and member
 * into a map keyed by page number. The lazily built single instance holds no state.
 */
package com.bravano.vvportal.viewer.questionbank.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravano.vvportal.db.core.databases.TertiaryDatabase;

import java.util.HashMap;

public class CheckStatusDao {

    private CheckStatusDao() {
    }

    private static volatile CheckStatusDao instance = null;


    /**
     * Same double-checked lazy singleton as the other DAOs; volatile lets the unlocked first read
     * see a fully constructed object.
     */
    public static CheckStatusDao getInstance() {
        if (instance == null) {
            synchronized (CheckStatusDao.class) {
                if (instance == null) {
                    instance = new CheckStatusDao();
                }
            }
        }
        return instance;
    }

    /**
     * Maps page_no to (page_check == 1). Pages with no row are absent from the map rather than
     * false, and if several rows share a page number, the last one read wins.
     */
    public HashMap<Integer, Boolean> queryPageChecks(TertiaryDatabase db, int bookId, int memberId) {
        HashMap<Integer, Boolean> map = new HashMap<>();
        Cursor cursor = db.query("check_status",
                new String[]{"page_no", "page_check"}, "book_id =? AND member_id =?",
                new String[]{String.valueOf(bookId), String.valueOf(memberId)},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int pageNo = cursor.getInt(cursor.getColumnIndex("page_no"));
                boolean pageCheck = cursor.getInt(cursor.getColumnIndex("page_check")) == 1;
                map.put(pageNo, pageCheck);
            }
        }
        db.closeCursor(cursor);
        return map;
    }

    public void savePageCheck(TertiaryDatabase db, int bookId, int pageNo, int memberId, boolean check) {
        ContentValues cv = new ContentValues();
        // Stored as 1 or 0 to match the == 1 read in queryPageChecks.
        cv.put("page_check", check ? 1 : 0);

        String[] where = {String.valueOf(bookId), String.valueOf(pageNo), String.valueOf(memberId)};

        // Whether a row exists, not its stored value, picks the branch, so a page saved earlier as
        // unchecked still takes the update path.
        if (isPageChecked(db, bookId, pageNo, memberId)) {
            db.update("check_status", cv, "book_id =? AND page_no =? AND member_id =?", where);
        } else {
            // Key columns are set only when inserting; the update branch changes page_check alone.
            cv.put("book_id", String.valueOf(bookId));
            cv.put("member_id", String.valueOf(memberId));
            cv.put("page_no", String.valueOf(pageNo));
            db.insert("check_status", null, cv);
        }
    }

    // True when a check_status row already exists for this book, page and member
    public boolean isPageChecked(TertiaryDatabase db, int bookId, int pageNo, int memberId) {
        boolean exist = false;
        String[] where = {String.valueOf(bookId), String.valueOf(pageNo), String.valueOf(memberId)};
        Cursor cursor = db.query("check_status",
                new String[]{"page_no"}, "book_id =? AND page_no =? AND member_id =?",
                where,
                null, null, null);
        // Any matching row counts, whatever its page_check value.
        if (cursor != null && cursor.getCount() != 0) {
            exist = true;
        }
        db.closeCursor(cursor);
        return exist;
    }
}
