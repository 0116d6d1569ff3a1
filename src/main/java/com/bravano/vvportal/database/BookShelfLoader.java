/*
 * Builds the data for a shelf screen: the member's shelved books and series as ItemRecord lists,
 * plus a short list of recently read books linked to the shelf. loadShelfAndRecords drives the
 * flow: it gets series book ids from PurchaseDao as an ignore list, loads type 1 rows joined with
 * book and type 2 rows joined with series, then filterRecords keeps read-record books that are on
 * the shelf directly or inside a shelved series. For each series, computeProgress turns its books'
 * pageCount values into a status and a percent, and applyProgress writes them back onto the
 * series.
 */
package com.bravano.vvportal.database;

import android.database.Cursor;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.config.DisplayUtils;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.download.queue.DownloadQueue;
import com.bravano.vvportal.model.ItemRecord;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;

import java.util.ArrayList;
import java.util.HashMap;

public class BookShelfLoader {
    private static volatile BookShelfLoader instance;

    private BookShelfLoader() {
    }

    /**
     * 传入状态无效或系列检查未通过时返回默认状态
     */
    private int resolveStatus(Series series, int computedStatus, int fallbackStatus) {
        // Returns the fallback when the computed status is 2, 0 or -1, or when the download queue
        // does not match the series. applyProgress passes -1, so there the result is always the
        // fallback, though the queue check still runs first.
        if (computedStatus == 2 || computedStatus == 0 || !isSeriesLocal(series) || computedStatus == -1) {
            return fallbackStatus;
        }
        return computedStatus;
    }

    public static BookShelfLoader getInstance() {
        // Same double-checked locking as the other singletons: the inner check under the lock
        // stops a second instance, and the volatile field publishes it.
        if (instance == null) {
            synchronized (BookShelfLoader.class) {
                if (instance == null) {
                    instance = new BookShelfLoader();
                }
            }
        }
        return instance;
    }

    private ArrayList<ItemRecord> loadBookItems(MainDatabase db, TertiaryDatabase tDb, ArrayList<String> ignoreBookIds) {
        ArrayList<ItemRecord> result = new ArrayList<>();
        if (VVPApplication.instance.member == null) {
            return result;
        }
        // Joins the member's type 1 shelf rows with book, newest add_time first, so the returned
        // list keeps that order.
        String sql = "SELECT bs.add_time,bs.order_no,b.* FROM book_shelf AS bs INNER JOIN book AS b ON bs.id = b.book_id" +
                " WHERE bs.member_id =? AND bs.type =? ORDER BY bs.add_time DESC ";
        String[] args = {String.valueOf(VVPApplication.instance.member.id), String.valueOf(1)};
        Cursor cursor = db.rawQuery(sql, args);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long addTs = cursor.getLong(cursor.getColumnIndex("add_time"));
                int orderNo = cursor.getInt(cursor.getColumnIndex("order_no"));
                Section section = ContentDao.getInstance().cursorToBook(db, tDb, cursor, true, false, ignoreBookIds, true, true);
                // Each book becomes a kind 1 record carrying its shelf add time and order number.
                result.add(new ItemRecord(1, addTs, orderNo, section, false));
            }
        }
        db.closeCursor(cursor);
        return result;
    }

    private ArrayList<ItemRecord> loadSeriesItems(MainDatabase db, TertiaryDatabase tDb, ArrayList<String> ignoreBookIds, int memberId) {
        ArrayList<ItemRecord> result = new ArrayList<>();
        if (VVPApplication.instance.member == null) {
            return result;
        }
        String sql = "SELECT bs.add_time,bs.order_no,bs.item_add_book_count,bs.id AS bs_id,s.* FROM book_shelf AS bs INNER JOIN series AS s ON bs.id = s.series_id" +
                " WHERE bs.member_id =? AND bs.type =? ORDER BY bs.add_time DESC ";
        // Binds the memberId argument, while the guard above still checks the app-wide member.
        String[] args = {String.valueOf(memberId), String.valueOf(2)};
        Cursor cursor = db.rawQuery(sql, args);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long addTs = cursor.getLong(cursor.getColumnIndex("add_time"));
                int orderNo = cursor.getInt(cursor.getColumnIndex("order_no"));
                int addedBookCount = cursor.getInt(cursor.getColumnIndex("item_add_book_count"));

                Series series = ContentDao.getInstance().cursorToSeries(db, tDb, cursor, true, false, ignoreBookIds, true, -1);
                // The shelf row's count, an index map of the series books and the derived progress
                // are all set before the record is built; applyProgress overwrites pageCount and
                // duration.
                series.addBookCount = addedBookCount;
                series.bookIdIndexMap = buildBookIndexMap(series);
                applyProgress(series);
                result.add(new ItemRecord(2, addTs, orderNo, series, false));
            }
        }
        db.closeCursor(cursor);
        return result;
    }

    private ArrayList<Section> filterRecords(MainDatabase db, TertiaryDatabase tDb, ArrayList<ItemRecord> books, ArrayList<String> ignoreBookIds) {
        ArrayList<Section> result = new ArrayList<>();
        // A null or empty shelf returns an empty list without reading read_record, so a member
        // with read history but nothing shelved gets no records.
        if (books == null) {
            return result;
        }
        if (books.isEmpty()) {
            return result;
        }
        // Caps the list at 6 entries on a pad and 4 otherwise.
        int count = DisplayUtils.isPad() ? 6 : 4;
        ArrayList<Section> readRecords = loadReadRecords(db, tDb, ignoreBookIds);
        for (int i = 0, len1 = readRecords.size(); i < len1; i++) {
            Section section = readRecords.get(i);

            boolean exit = false;
            // The read book's type is used as the book id, and a direct type 1 shelf row is
            // checked first.
            boolean existsInShelf = isBookOnShelf(db, section.type);
            if (existsInShelf) {
                exit = true;
            } else {
                // Otherwise the series records are scanned for a book whose type equals the read
                // book's; e.g. a read book of type 42 is kept if any shelved series holds a book
                // of type 42.
                for (int j = 0; j < books.size(); j++) {
                    ItemRecord item = books.get(j);
                    if (item.kind == 2 && !existsInShelf) {
                        Series series = (Series) item.owner;
                        for (Section s : series.bookList) {
                            if (s.type == section.type) {
                                exit = true;
                                break;
                            }
                        }
                        if (exit) {
                            break;
                        }
                    }
                }
            }
            if (exit) {
                result.add(section);
            }
            // Checked after each read record, so on a phone the loop stops right after the fourth
            // match.
            if (result.size() == count) {
                return result;
            }
        }
        return result;
    }

    /**
     * 书籍 是否在书架里
     */
    private boolean isBookOnShelf(MainDatabase db, int bookId) {
        boolean result = false;
        // Returns false when no member is signed in.
        if (VVPApplication.instance.member != null) {
            String where = "member_id =? AND id =? AND type =?";
            String[] whereArgs = new String[]{String.valueOf(VVPApplication.instance.member.id), String.valueOf(bookId), String.valueOf(1)};
            Cursor cursor = db.query("book_shelf", new String[]{"id"}, where, whereArgs, null, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                result = true;
            }
            db.closeCursor(cursor);
        }
        return result;
    }

    private ArrayList<Section> loadReadRecords(MainDatabase db, TertiaryDatabase tDb, ArrayList<String> ignoreBookIds) {
        ArrayList<Section> bookList = new ArrayList<>();
        if (VVPApplication.instance.member != null) {
            // The LEFT JOIN yields a row even when a read record has no matching book, with null
            // book columns passed to cursorToBook; ordering by last_read_time descending lets
            // filterRecords take the most recently read books first.
            String rSql = "SELECT b.* FROM read_record AS r LEFT JOIN book AS b ON r.book_id = b.book_id WHERE r.member_id =? ORDER BY r.last_read_time DESC ";
            String[] rWhereArgs = {String.valueOf(VVPApplication.instance.member.id)};
            Cursor rCursor = db.rawQuery(rSql, rWhereArgs);
            if (rCursor != null) {
                while (rCursor.moveToNext()) {
                    Section bookTemp = ContentDao.getInstance().cursorToBook(db, tDb, rCursor, true, false, ignoreBookIds, true, true);
                    bookList.add(bookTemp);
                }
            }

            db.closeCursor(rCursor);
        }
        return bookList;
    }

    private boolean isSeriesLocal(Series series) {
        return DownloadQueue.getInstance().matchesQuery(series);
    }

    /**
     * 删除书架中的书
     */
    public int deleteShelfItem(MainDatabase db, int memberId, int id, int type) {
        String where = "member_id =? AND id =? AND type =?";
        String[] whereArgs = {String.valueOf(memberId), String.valueOf(id), String.valueOf(type)};
        // Returns whatever db.delete returns for this member, id and type.
        return db.delete("book_shelf", where, whereArgs);
    }

    public HashMap<String, ArrayList> loadShelfAndRecords(MainDatabase db, TertiaryDatabase tDb, int memberId) {
        ArrayList<ItemRecord> shelfList = new ArrayList<>();
        HashMap<String, ArrayList> result = new HashMap<>();
        // The same ignore list goes to both loaders and to filterRecords.
        ArrayList<String> seriesBookList = PurchaseDao.getInstance().listSeriesBookIds(db);
        ArrayList<ItemRecord> bookShelfList = loadBookItems(db, tDb, seriesBookList);
        ArrayList<ItemRecord> seriesShelfList = loadSeriesItems(db, tDb, seriesBookList, memberId);
        // Book records come first and series records follow, each group newest first; the combined
        // list is not re-sorted.
        if (!bookShelfList.isEmpty()) {
            shelfList.addAll(bookShelfList);
        }
        if (!seriesShelfList.isEmpty()) {
            shelfList.addAll(seriesShelfList);
        }
        ArrayList<Section> bookList = filterRecords(db, tDb, shelfList, seriesBookList);
        // Values are raw lists: ItemRecord under "shelf" and Section under "record".
        result.put("shelf", shelfList);
        result.put("record", bookList);
        return result;
    }

    public void applyProgress(Series series) {
        int[] progress = computeProgress(series, -1);
        int status = progress[0];
        int progressPercent = progress[1];
        series.pageCount = status;
        series.duration = progressPercent;
    }

    public int[] computeProgress(Series series, int currentPageStyle) {
        if (series == null) {
            // A null series gives status 0 and progress 0.
            return new int[]{0, 0};
        }
        ArrayList<Section> bookList = series.bookList;
        int total = bookList.size();
        int finishCount = 0;
        int partialStartCount = 0;
        int idleCount = 0;
        int startedCount = 0;
        // pageCount 3, 4, 0 and 1 each have a counter; any other value is counted in total only.
        for (int i = 0; i < total; i++) {
            Section s = bookList.get(i);
            if (s.pageCount == 3) {
                finishCount++;
            } else if (s.pageCount == 4) {
                partialStartCount++;
            } else if (s.pageCount == 0) {
                idleCount++;
            } else if (s.pageCount == 1) {
                startedCount++;
            }
        }
        int status;
        int progress;
        // An empty book list also lands here, since 0 finished equals 0 total, giving status 3 and
        // 100.
        if (finishCount == total) {
            // 已読完所有書籍
            status = 3;
            progress = 100;
        } else if (idleCount == total) {
            // 未開始
            status = 0;
            progress = 0;
        } else {
            // total is above zero here. Example: 1 of 3 finished gives 33; 0 finished gives 0,
            // which is raised to 1.
            progress = (int) ((double) finishCount / total * 100);
            progress = progress == 0 ? 1 : progress;
            // Any book with pageCount 1 makes status 1; else any with 4 yields 4 through
            // resolveStatus; else 2 through resolveStatus.
            if (startedCount != 0) {
                status = 1;
            } else if (partialStartCount != 0) {
                status = resolveStatus(series, currentPageStyle, 4);
            } else {
                status = resolveStatus(series, currentPageStyle, 2);
            }
        }
        return new int[]{status, progress};
    }

    HashMap<Integer, Integer> buildBookIndexMap(Series series) {
        HashMap<Integer, Integer> map = new HashMap<>();
        // A null or empty book list gives an empty map.
        if (series.bookList == null || series.bookList.isEmpty()) {
            return map;
        }
        for (int i = 0, len = series.bookList.size(); i < len; i++) {
            // Maps each book's type to its position; if two books share a type, the later index
            // wins.
            map.put(series.bookList.get(i).type, i);
        }
        return map;
    }
}
