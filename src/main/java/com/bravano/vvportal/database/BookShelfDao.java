/*
 * Reads and writes rows of the book_shelf table, where each row ties a member id to an item id and
 * a type, using the database handle passed into each call. Some methods act for the signed-in
 * member held by VVPApplication and return early when none is set, while others take the member id
 * as an argument. copyShelf combines existsInShelf and insertBookShelf to merge one member's shelf
 * into another's without duplicating an (id, type) pair. checkSeriesItem reads a type 2 row joined
 * with the series table and hands the book comparison to ContentDao.
 */
package com.bravano.vvportal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.model.ItemRecord;

import java.util.ArrayList;

public class BookShelfDao {
    private static volatile BookShelfDao instance;

    private BookShelfDao() {
    }

    public static BookShelfDao getInstance() {
        // The outer check avoids locking once the instance exists; the inner check inside the lock
        // stops two threads that both saw null from each building one, and the volatile field
        // makes the assigned instance visible to other threads.
        if (instance == null) {
            synchronized (BookShelfDao.class) {
                if (instance == null) {
                    instance = new BookShelfDao();
                }
            }
        }
        return instance;
    }

    private void insertBookShelf(MainDatabase db, ContentValues cv, int memberId, int itemId, int type, long addTime, int orderNo, int itemAddBookCount) {
        // Cleared first because callers reuse one ContentValues across a loop, so keys from the
        // previous row cannot carry into this insert.
        cv.clear();
        cv.put("member_id", memberId);
        cv.put("id", itemId);
        cv.put("type", type);
        cv.put("add_time", addTime);
        cv.put("order_no", orderNo);
        cv.put("item_add_book_count", itemAddBookCount);
        db.insert("book_shelf", "id", cv);
    }

    /**
     * 是否在书架
     */
    public int existsInShelf(MainDatabase db, int id, int type, int member_id) {
        // Only the id column is fetched because just the row count matters; the result is 1 when
        // at least one row matches and 0 otherwise, including when the query gives a null cursor.
        String where = "member_id =? AND id =? AND type =?";
        String[] whereArgs = {String.valueOf(member_id), String.valueOf(id), String.valueOf(type)};
        Cursor cursor = db.query("book_shelf", new String[]{"id"}, where, whereArgs, null, null, null);
        int result = 0;
        if (cursor != null && cursor.getCount() != 0) {
            result = 1;
        }
        // Runs on both paths, so the cursor is closed before either result is returned.
        db.closeCursor(cursor);
        return result;
    }

    /**
     * 重置系列添加书籍数量
     */
    public void resetItemAddBookCount(MainDatabase db, int id) {
        // The member id scopes the update, so nothing happens when no member is signed in.
        if (VVPApplication.instance.member == null) return;
        ContentValues cv = new ContentValues();
        cv.put("item_add_book_count", 0);
        String where = "member_id =? AND type =? AND id =?";
        // Type is fixed to 2, so only the signed-in member's type 2 row for this id gets its
        // item_add_book_count set to 0.
        String[] param = new String[]{String.valueOf(VVPApplication.instance.member.id), String.valueOf(2), String.valueOf(id)};
        db.update("book_shelf", cv, where, param);
    }

    /**
     * 把一个账号的书架复制到另一个账号
     */
    public void copyShelf(MainDatabase db, int fromId, int memberId) {
        String where = "member_id =?";
        String[] whereArgs = {String.valueOf(fromId)};
        // All columns are read because add_time, order_no and item_add_book_count are copied to
        // the new rows.
        Cursor cursor = db.query("book_shelf", null, where, whereArgs, null, null, null);
        if (cursor != null) {
            // One ContentValues serves every insert; insertBookShelf clears it each time.
            ContentValues cv = new ContentValues();

            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));

                // An item the target member already has keeps its own row. Example: member 3 has
                // (10,1) and (11,2), member 5 has (10,1); copying from 3 to 5 inserts only (11,2).
                int shelfExistsInt = existsInShelf(db, id, type, memberId);
                boolean shelfExists = shelfExistsInt == 1;

                //书架记录不存在插入该item至书架
                if (!shelfExists) {
                    long addTime = cursor.getLong(cursor.getColumnIndex("add_time"));
                    int orderNo = cursor.getInt(cursor.getColumnIndex("order_no"));
                    int addBookCount = cursor.getInt(cursor.getColumnIndex("item_add_book_count"));
                    insertBookShelf(db, cv, memberId, id, type, addTime, orderNo, addBookCount);
                }
            }

            // Closed only inside the non-null branch, after every source row has been visited.
            cursor.close();
        }
    }

    public void deleteShelfItems(MainDatabase db, ArrayList<ItemRecord> selectedItems) {
        if (VVPApplication.instance.member == null) return;
        String where = "member_id =? AND id =? AND type =?";
        // The argument array is built once and its second and third slots are overwritten for each
        // record: the id slot takes item.owner.type and the type slot takes item.owner.category.
        String[] whereArgs = new String[]{String.valueOf(VVPApplication.instance.member.id), "", String.valueOf(1)};
        for (ItemRecord item : selectedItems) {
            whereArgs[1] = String.valueOf(item.owner.type);
            whereArgs[2] = String.valueOf(item.owner.category);
            // One delete per selected record, so an empty list deletes nothing.
            db.delete("book_shelf", where, whereArgs);
        }
    }

    /**
     * 查询书架中系列的标识，不为空时检查系列中的书籍
     */
    public boolean checkSeriesItem(MainDatabase db, int id, String orderBookIds, boolean isSingleBook) {
        if (VVPApplication.instance.member == null) return false;
        // Both strings stay empty when no row matches, which makes the method return false below.
        String seriesBookIds = "";
        String seriesTsStr = "";
        String sql = "SELECT bs.item_add_book_count,s.series_book_id,s.series_identifier FROM book_shelf AS bs " +
                "INNER JOIN series AS s ON bs.id = s.series_id WHERE bs.member_id =? AND bs.type =? AND bs.id =?";
        String[] whereArgs = {String.valueOf(VVPApplication.instance.member.id), String.valueOf(2), String.valueOf(id)};
        Cursor cursor = db.rawQuery(sql, whereArgs);
        if (cursor != null) {
            // When several rows match, the values from the last one are kept.
            while (cursor.moveToNext()) {
                seriesBookIds = cursor.getString(cursor.getColumnIndex("series_book_id"));
                seriesTsStr = cursor.getString(cursor.getColumnIndex("series_identifier"));
            }
        }
        db.closeCursor(cursor);

        // 系列标识不为空时，判断系列中是否有未添加的book
        if (!TextUtils.isEmpty(seriesTsStr)) {
            return ContentDao.getInstance().updateSeriesBooksByDiff(db, id, orderBookIds, seriesBookIds, isSingleBook);
        }
        return false;
    }

    /**
     * 将对象加入书架
     */
    public long addToShelf(MainDatabase db, int member_id, int id, int type) {
        // No existence check is done here, unlike copyShelf; the row gets the current time and
        // order_no 0, and the return value is what db.insert returns.
        ContentValues cv = new ContentValues();
        cv.put("member_id", member_id);
        cv.put("id", id);
        cv.put("type", type);
        cv.put("add_time", System.currentTimeMillis());
        cv.put("order_no", 0);
        return db.insert("book_shelf", "id", cv);
    }


}
