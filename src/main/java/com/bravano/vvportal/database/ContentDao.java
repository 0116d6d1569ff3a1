/*
 * Reads and writes the app's local catalog in the main and tertiary databases: channels with their
 * covers and categories, series, books, web-url items, period goods, plus per-member records for
 * services, messages, searches, reading positions and praises. Server lists enter through
 * replaceChannels, saveSeries, saveBooks, saveWebUrls, saveServices and saveMessages, which upsert
 * rows by id and skip older data by comparing update_time with each item's timestamp. Reads such
 * as loadChannelsByLocationApp, loadSeries and loadBookDetail turn cursor rows back into model
 * objects, fetching child series, books, lessons and period goods on the way. Many methods read
 * the signed-in member from VVPApplication.instance.member and do nothing, or return null or
 * empty, when it is null. Each helper closes its cursor through the database wrapper before
 * returning.
 */
package com.bravano.vvportal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database3.DatabaseTasks;
import com.bravano.vvportal.db.core.DatabaseWrapper;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.entity.BookPriceInfo;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.microlib.model.CacheEntry;
import com.bravano.vvportal.microlib.model.CacheKey;
import com.bravano.vvportal.model.BaseItem;
import com.bravano.vvportal.model.BookData;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Component;
import com.bravano.vvportal.model.DownloadTask;
import com.bravano.vvportal.model.Group;
import com.bravano.vvportal.model.Member;
import com.bravano.vvportal.model.Message2;
import com.bravano.vvportal.model.PageRange;
import com.bravano.vvportal.model.PeriodGoods;
import com.bravano.vvportal.model.ResourceInfo2;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.multimedia.media.MultimediaItem;
import com.bravano.vvportal.pay.PayFlow;
import com.bravano.vvportal.statistic.StatisticRecorder;
import com.bravano.vvportal.util.ItemTypes;
import com.bravano.vvportal.helper2.BookDataHelper;
import com.bravano.vvportal.helper2.BookLauncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ContentDao {
    /**
     * Lazily created singleton; volatile so a thread that sees a non-null value also sees the
     * fully constructed object.
     */
    private static volatile ContentDao instance;
    private ContentDao() {
    }

    /**
     * Double-checked locking: the lock is taken only on the first calls, while instance is still
     * null, and the second check stops two racing threads from each building an instance.
     */
    public static ContentDao getInstance() {
        if (instance == null) {
            synchronized (ContentDao.class) {
                if (instance == null) {
                    instance = new ContentDao();
                }
            }
        }
        return instance;
    }

    /**
     * Upserts one service row for userId; it reuses the caller's cv, which each branch clears and
     * refills before writing. Records whose id or progress equals -10086 or -1 are skipped
     * entirely. The progress field is used as the service_type key throughout.
     */
    public void saveServiceRecord(MainDatabase db, int userId, ContentValues cv, ResourceInfo2 resourceInfo) {
        if (resourceInfo.id != -10086 && resourceInfo.id != -1 && resourceInfo.progress != -10086 && resourceInfo.progress != -1) {
            serviceToValues(cv, resourceInfo.id, resourceInfo.name, resourceInfo.size, resourceInfo.url, resourceInfo.path, resourceInfo.progress);

            // When a row with this id and type exists for any member, its shared columns are
            // refreshed from the full values built just above.
            if (existsService(db, resourceInfo.id, resourceInfo.progress)) {
                updateServiceType(db, cv, resourceInfo.id, resourceInfo.progress);
            }

            // A row already owned by this member gets only its read state updated; setReadType
            // clears cv first, so the shared columns written above are not sent twice.
            if (existsServiceMember(db, resourceInfo.id, resourceInfo.progress, userId)) {
                setReadType(cv, resourceInfo.state);
                updateServiceMember(db, cv, resourceInfo.id, resourceInfo.progress, userId);
            } else {
                // New member row: cv is rebuilt with the service columns plus the member and
                // read-type columns before the insert.
                serviceToValuesWithMember(cv, resourceInfo.id, resourceInfo.type, resourceInfo.name, resourceInfo.size, resourceInfo.url, resourceInfo.path, resourceInfo.progress, resourceInfo.state);
                db.insert("service", "service_id", cv);
            }
        }
    }

    /**
     * Copies a service's title and content into the matching web_url row's title and summary. Both
     * must be non-empty, otherwise nothing is written and cv is left untouched.
     */
    private void updateWebUrlContent(MainDatabase db, ContentValues cv, int serviceId, int serviceType, String title, String content) {
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content)) {
            cv.clear();
            cv.put("title", title);

            cv.put("summary", content);
            db.update("web_url", cv,
                    "service_id =? AND service_type =?", new String[]{String.valueOf(serviceId), String.valueOf(serviceType)});
        }
    }

    /**
     * Returns up to 20 of the member's search words, newest first. Returns null when nobody is
     * signed in or the query gives no cursor, so callers must check for null.
     */
    public ArrayList<String> loadSearchHistory(MainDatabase db) {
        Cursor cursor;
        Member member = VVPApplication.instance.member;
        ArrayList<String> listSearchHistory = null;
        if (member != null) {
            cursor = db.rawQuery("SELECT search_word FROM search_record WHERE member_id =? ORDER BY search_time DESC  LIMIT 20",
                    new String[]{String.valueOf(VVPApplication.instance.member.id)});
            if (cursor != null) {
                listSearchHistory = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String searchWord = cursor.getString(cursor.getColumnIndex("search_word"));
                    listSearchHistory.add(searchWord);
                }
            }
            db.closeCursor(cursor);
        }
        // Trimming runs after reading, so the stored history is cut down to the same 20 words just
        // returned; with no member this call does nothing.
        clearSearchHistory(db);
        return listSearchHistory;
    }

    /**
     * Deletes only the signed-in member's reading positions; other members' rows stay.
     */
    public void clearReadRecords(MainDatabase db) {
        if (VVPApplication.instance.member != null) {
            db.delete("read_record", "member_id =?", new String[]{String.valueOf(VVPApplication.instance.member.id)});
        }
    }

    public void clearSearchRecords(MainDatabase db) {
        if (VVPApplication.instance.member != null) {
            db.delete("search_record", "member_id =?", new String[]{String.valueOf(VVPApplication.instance.member.id)});
        }
    }

    /**
     * Pushes a web-url item's title, summary and service type into the service rows keyed by its
     * service id and type. It clears the shared cv, so a caller that reuses cv must refill it
     * afterwards.
     */
    private void updateWebUrlService(MainDatabase db, ContentValues cv, BookData webUrl) {
        serviceContentToValues(cv, webUrl.title, webUrl.summary, webUrl.serviceType);
        updateServiceType(db, cv, webUrl.serviceId, webUrl.serviceType);
    }

    /**
     * Updates every member's row for this service id and type, not just one member's row.
     */
    private void updateServiceType(MainDatabase db, ContentValues cv, int serviceId, int serviceType) {
        db.update("service", cv,
                "service_id =? AND service_type =?", new String[]{String.valueOf(serviceId), String.valueOf(serviceType)});
    }

    /**
     * Clears cv so that only the read-type column is written by the following update.
     */
    private void setReadType(ContentValues cv, int readType) {
        cv.clear();
        cv.put("service_read_type", readType);
    }

    private void updateServiceMember(MainDatabase db, ContentValues cv, int serviceId, int serviceType, int serviceMemberId) {
        // Narrows the update to one member's row; the argument order must match the three
        // placeholders: id, member, type.
        db.update("service", cv,
                "service_id =? AND service_member_id =? AND service_type =?", new String[] {String.valueOf(serviceId), String.valueOf(serviceMemberId), String.valueOf(serviceType)});
    }

    /**
     * Clears cv first so columns from an earlier use of the shared ContentValues cannot leak into
     * this update.
     */
    private void serviceContentToValues(ContentValues cv, String title, String content, int type) {
        cv.clear();
        cv.put("service_title", title);
        cv.put("service_content", content);
        cv.put("service_type", type);
    }

    /**
     * Builds the shared service columns from scratch, without member-specific columns, so the
     * update it feeds touches every member's copy alike.
     */
    private void serviceToValues(ContentValues cv, int serviceId, String title, long serviceDate, String content, String serviceUrl, int serviceType) {
        cv.clear();
        fillServiceValues(cv, serviceId, title, serviceDate, content, serviceUrl, serviceType);
    }

    /**
     * Does not clear cv; callers clear it first so that columns left by a previous row are not
     * carried over.
     */
    private void fillServiceValues(ContentValues cv, int serviceId, String title, long serviceDate, String content, String serviceUrl, int serviceType) {
        cv.put("service_id", serviceId);
        cv.put("service_title", title);
        cv.put("service_date", serviceDate);
        cv.put("service_content", content);
        cv.put("service_url", serviceUrl);
        cv.put("service_type", serviceType);
    }

    /**
     * Full column set for inserting a new service row: shared columns plus member id and read
     * type.
     */
    private void serviceToValuesWithMember(ContentValues cv, int serviceId, int serviceMemberId, String title, long serviceDate, String content, String serviceUrl, int serviceType, int readType) {
        cv.clear();
        fillServiceValues(cv, serviceId, title, serviceDate, content, serviceUrl, serviceType);
        cv.put("service_member_id", serviceMemberId);
        cv.put("service_read_type", readType);
    }

    /**
     * True when at least one row matches id, member and type; a null cursor counts as no row.
     */
    private boolean existsServiceMember(MainDatabase db, int serviceId, int serviceType, int serviceMemberId) {
        Cursor c = db.query("service", new String[]{"service_id"},
                "service_id =? AND service_member_id =? AND service_type =?", new String[] {String.valueOf(serviceId), String.valueOf(serviceMemberId), String.valueOf(serviceType)}, null, null, null);
        boolean exists = c != null && c.getCount() != 0;
        db.closeCursor(c);
        return exists;
    }

    /**
     * Same check as existsServiceMember but across all members.
     */
    private boolean existsService(MainDatabase db, int serviceId, int serviceType) {
        Cursor c = db.query("service", new String[]{"service_id"},
                "service_id =? AND service_type =?", new String[] {String.valueOf(serviceId), String.valueOf(serviceType)}, null, null, null);
        boolean exists = c != null && c.getCount() != 0;
        db.closeCursor(c);
        return exists;
    }

    /**
     * Loads the member's services, newest first, split into two lists: index 0 holds rows with
     * read type -1 and index 1 rows with read type 1. Rows with any other read type go into
     * neither list. Both lists are always present, even if empty.
     */
    public ArrayList<ArrayList<ResourceInfo2>> loadServices(MainDatabase db, int memberId) {
        ArrayList<ResourceInfo2> unReadResourceInfoList = new ArrayList<>();
        ArrayList<ResourceInfo2> readResourceInfoList = new ArrayList<>();

        Cursor c;
        c = db.query("service", new String[]{"service_id", "service_title", "service_date", "service_content", "service_url", "service_read_type", "service_type"},
                "service_member_id =?", new String[]{String.valueOf(memberId)}, null, null, "service_date DESC ");

        if (c != null) {
            while (c.moveToNext()) {
                int serviceId = c.getInt(c.getColumnIndex("service_id"));
                String serviceTitle = c.getString(c.getColumnIndex("service_title"));
                long serviceDate = c.getLong(c.getColumnIndex("service_date"));
                String serviceContent = c.getString(c.getColumnIndex("service_content"));
                String serviceUrl = c.getString(c.getColumnIndex("service_url"));
                int serviceReadType = c.getInt(c.getColumnIndex("service_read_type"));
                int serviceType = c.getInt(c.getColumnIndex("service_type"));

                ResourceInfo2 resourceInfo = new ResourceInfo2(serviceId, memberId, serviceTitle, serviceDate, serviceContent, serviceUrl, serviceReadType, serviceType);
                // Example: rows with read types -1, 1 and 0 give one item in each list; the 0 row
                // is dropped.
                if (serviceReadType == -1) {
                    unReadResourceInfoList.add(resourceInfo);
                } else if (serviceReadType == 1) {
                    readResourceInfoList.add(resourceInfo);
                }
            }
        }

        db.closeCursor(c);
        ArrayList<ArrayList<ResourceInfo2>> arrayList = new ArrayList<>();
        arrayList.add(unReadResourceInfoList);
        arrayList.add(readResourceInfoList);
        return arrayList;
    }

    /**
     * Saves a series with onlyBook false, so an empty book-id string still overwrites
     * series_book_id.
     */
    public boolean saveSeriesSimple(MainDatabase db, Series series, boolean runSync) {
        return saveSeriesInternal(db, series, false, runSync);
    }

    /**
     * Inserts or updates one series keyed by series.type. Returns true only when the shelf check
     * reports that the series needs a data refresh and runSync is false, so the caller must fetch.
     * With runSync the fetch starts here and false is returned. A newly inserted series always
     * returns false.
     */
    public boolean saveSeriesInternal(MainDatabase db, Series series, boolean onlyBook, boolean runSync) {
        ContentValues cv = seriesToValues(new ContentValues(), series, onlyBook);
        // The type argument 2 selects the series table, 1 would select the book table.
        if (isItemExists(db, 2, String.valueOf(series.type))) {
            // The shelf check runs before the update below, so it compares against the stored book
            // ids, not the ones just written.
            boolean needSync = BookShelfDao.getInstance().checkSeriesItem(db, series.type, series.bookIdStr, onlyBook);
            String[] whereArgs = new String[]{String.valueOf(series.type)};
            // Newer-or-equal data wins: stored 100 and incoming 100 updates, stored 100 and
            // incoming 90 keeps the stored row. getUpdateTime returns 0 if no update_time is read,
            // so such a row is always overwritten.
            if (getUpdateTime(db, 2, series.type) <= series.timestamp) {
                db.update("series", cv, "series_id =?", whereArgs);
            }
            if (needSync) {
                if (runSync) {
                    BookDataHelper.fetchItemData(series.type, series.title, series.status, series.url, 2, null);
                    return false;
                }
                return true;
            }
        } else {
            db.insert("series", "series_id", cv);
        }
        return false;
    }

    /**
     * Removes an item from the member's shelf, then broadcasts. Type 1 gets the book removal
     * broadcast, any other type the series one, followed by the shelf refresh broadcast. Returns
     * the delete result, or -1 when deleteShelfItem reports -1, in which case nothing is
     * broadcast.
     */
    public long saveShelfEntry(MainDatabase db, int userId, int itemId, int type) {
        int result = BookShelfLoader.getInstance().deleteShelfItem(db, userId, itemId, type);
        if (result != -1) {
            if (type == 1) {
                // 图书
                BroadcastHelper.sendDelCollSuccess(itemId);
            } else {
                // 杂志
                BroadcastHelper.sendSeriesDelCollSuccess(itemId);
            }
            BroadcastHelper.sendAddCollToBookshelf();
        }
        return result;
    }

    /**
     * Adds a book (shelf type 1) for the signed-in member. Returns the new shelf row id, or -1
     * when nobody is signed in or the book is already on the shelf.
     */
    public long addToShelf(MainDatabase db, int id) {

        if (VVPApplication.instance.member != null
                && BookShelfDao.getInstance().existsInShelf(db, id, 1, VVPApplication.instance.member.id) == 0) {

            return BookShelfDao.getInstance().addToShelf(db, VVPApplication.instance.member.id, id, 1);

        }

        return -1L;

    }

    /**
     * Full detail load: checks access against series book ids, fills the page range and loads
     * course or reading progress.
     */
    public Section loadBookWithDetail(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, int section_id) {
        return loadBookDetail(mainDatabase, tertiaryDatabase, section_id, true, false, PurchaseDao.getInstance().listSeriesBookIds(mainDatabase), true, true);
    }

    /**
     * Replaces the period goods of every series in every channel inside one transaction, so a
     * failure rolls back all of them together.
     */
    private void saveSeriesMedia(MainDatabase db, List<Channel> listChannel) {
        db.beginTransaction();
        try {
            for (Channel channel : listChannel) {
                for (Series series : channel.sections) {
                    PurchaseDao.getInstance().replacePeriodGoods(db, series.items);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /*
     * 保存channel册导航的book内容
     */
    private void saveChannelContents(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, List<Channel> listChannel) {
        // No transaction here: each saveBooks call opens its own on both databases, and page
        // columns are saved per series after its books.
        for (Channel channel : listChannel) {
            for (Series series : channel.sections) {
                getInstance().saveBooks(mainDatabase, tertiaryDatabase, series.bookList);
                PageColumnDao.getInstance().savePageColumns(mainDatabase, series.bookList, channel.channelId);
            }
        }
    }

    /**
     * Same all-or-nothing replacement as saveSeriesMedia, one level down: the period goods of each
     * book inside each series.
     */
    private void saveBookMedia(MainDatabase db, List<Channel> listChannel) {
        db.beginTransaction();
        try {
            for (Channel channel : listChannel) {
                for (Series series : channel.sections) {
                    for (Section section : series.bookList) {
                        PurchaseDao.getInstance().replacePeriodGoods(db, section.items);
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Delegates per channel; each saveSeries call does its own timestamp checks and may start one
     * background sync.
     */
    private void saveChannelSeries(MainDatabase db, List<Channel> listChannel) {
        for (Channel channel : listChannel) {
            getInstance().saveSeries(db, channel.sections);
        }
    }

    /**
     * All channels' web-url items are written in a single transaction on the main database.
     */
    private void saveChannelWebUrls(MainDatabase mainDatabase, List<Channel> listChannel) {
        try {
            mainDatabase.beginTransaction();
            for (Channel channel : listChannel) {
                getInstance().saveWebUrls(mainDatabase, channel.webUrls, channel.channelId);
            }
            mainDatabase.setTransactionSuccessful();
        } finally {
            mainDatabase.endTransaction();
        }
    }

    /*
     * 有任意一本书不在本地时返回true
     */
    private static boolean hasMissingBooks(MainDatabase db, ArrayList<String> listBookId) {
        // Returns true as soon as one id has no book row; an empty list gives false.
        try {
            if (!listBookId.isEmpty()) {
                for (String bookId : listBookId) {
                    if (!getInstance().isItemExists(db, 1, bookId)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged and the method falls through to false, so a failed lookup is
            // treated the same as "nothing missing".
            ErrorLogger.log(e);
        }
        return false;
    }

    /**
     * Bulk upsert of series. Existing ids and update times are read once up front rather than
     * queried per item. Series whose shelf check asks for refreshed data are collected and synced
     * with one async call at the end.
     */
    public void saveSeries(MainDatabase db, List<Series> listSeries) {
        if (!listSeries.isEmpty()) {
            ContentValues cv = new ContentValues();
            int sz = listSeries.size();
            // Snapshot of ids taken before the loop; a list holding the same id twice inserts on
            // both occurrences, since neither insert is added to this list.
            ArrayList<Integer> listSeriesId = queryColumnIds(db, "series", "series_id");
            SparseArray<Long> updateTimeList = getUpdateTimes(db, 2);

            HashMap<String, String> cloudIds = new HashMap<>();
            HashMap<String, String> serverIds = new HashMap<>();
            for (int i = 0; i < sz; i++) {
                Series series = listSeries.get(i);
                cv = seriesToValues(cv, series, false);
                // The int is boxed to Integer, so contains compares values, not positions.
                if (listSeriesId.contains(series.type)) {
                    // Passes onlyBook true here, while the values above were built with onlyBook
                    // false.
                    if (BookShelfDao.getInstance().checkSeriesItem(db, series.type, series.bookIdStr, true)) {
                        cloudIds.put(String.valueOf(series.type), String.valueOf(series.title));
                        serverIds.put(String.valueOf(series.type), String.valueOf(series.url));
                    }

                    String[] whereArgs = new String[]{String.valueOf(series.type)};

                    Long oldTime = updateTimeList.get(series.type);
                    // Unlike saveSeriesInternal, a missing time (null) skips the update instead of
                    // forcing it.
                    if (oldTime != null && oldTime <= series.timestamp) {
                        db.update("series", cv, "series_id =?", whereArgs);
                    }

                } else {
                    db.insert("series", "series_id", cv);
                }
            }
            // Both maps are filled together, so checking both mainly guards the async sync from
            // being started with nothing to do.
            if (!cloudIds.isEmpty() && !serverIds.isEmpty()) {
                BookDataHelper.syncSeriesAsync(cloudIds, serverIds);
            }
        }
    }

    /**
     * Upserts one book in the main database and keeps the tertiary course data in step. Lessons
     * are saved every time, even when the book row was left unchanged.
     */
    public void saveBook(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, Section book) {
        ContentValues cv = bookToValues(new ContentValues(), book);
        if (isItemExists(mainDatabase, 1, String.valueOf(book.type))) {
            String[] whereArgs = new String[]{String.valueOf(book.type)};
            long oldTime = getUpdateTime(mainDatabase, 1, book.type);
            // Equal timestamps still rewrite the book row, but only a strictly newer timestamp
            // refreshes the course status below.
            if (oldTime <= book.timestamp) {
                mainDatabase.update("book", cv, "book_id =?", whereArgs);
                // Example: stored 100, incoming 100 updates only the book row; incoming 120 also
                // updates course status; incoming 90 does neither.
                if (oldTime < book.timestamp) {
                    ContentDao2.getInstance().updateCourseBookStatus(tertiaryDatabase, book);
                }
            }
        } else {
            mainDatabase.insert("book", "book_id", cv);
        }
        ContentDao2.getInstance().saveSectionLessons(tertiaryDatabase, book);
    }

    /**
     * Bulk form of saveBook over two databases. Book rows are written in one main-database
     * transaction, course books are saved, then a second transaction on the tertiary database
     * refreshes course status for books whose timestamp grew.
     */
    @SuppressWarnings("unchecked")
    public void saveBooks(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, ArrayList<Section> listBook) {
        if (!listBook.isEmpty()) {
            ContentValues cv = new ContentValues();
            int sz = listBook.size();
            ArrayList<Integer> listBookId = queryColumnIds(mainDatabase, "book", "book_id");
            // Read before any write, so the second loop still sees the old update times even
            // though the first loop has already overwritten them.
            SparseArray<Long> updateTimeList = getUpdateTimes(mainDatabase, 1);

            try {
                mainDatabase.beginTransaction();
                for (int i = 0; i < sz; i++) {
                    Section book = listBook.get(i);
                    cv = bookToValues(cv, book);
                    if (listBookId.contains(book.type)) {
                        String[] whereArgs = new String[]{String.valueOf(book.type)};

                        Long oldTime = updateTimeList.get(book.type);
                        // A null time (row without a readable update_time) leaves the book
                        // unchanged.
                        if (oldTime != null && oldTime <= book.timestamp)
                            mainDatabase.update("book", cv, "book_id =?", whereArgs);
                    } else {
                        mainDatabase.insert("book", "book_id", cv);
                    }
                }

                mainDatabase.setTransactionSuccessful();
            } finally {
                mainDatabase.endTransaction();
            }
            // Runs between the two transactions and outside both of them.
            ContentDao2.getInstance().saveCourseBooks(tertiaryDatabase, (List) listBook);
            try {
                tertiaryDatabase.beginTransaction();
                for (int i = 0; i < sz; i++) {
                    Section book = listBook.get(i);
                    // The values built here are not used by this loop; cv is rebuilt only to keep
                    // it in step with the current book.
                    cv = bookToValues(cv, book);
                    if (listBookId.contains(book.type)) {
                        Long oldTime = updateTimeList.get(book.type);
                        // Only books that existed before this call and now carry a strictly newer
                        // timestamp get a course-status refresh; newly inserted books are skipped
                        // here.
                        if (oldTime != null && oldTime <= book.timestamp && oldTime < book.timestamp) {
                            ContentDao2.getInstance().updateCourseBookStatus(tertiaryDatabase, book);
                        }
                    }
                }
                tertiaryDatabase.setTransactionSuccessful();
            } finally {
                tertiaryDatabase.endTransaction();
            }
        }
    }

    /**
     * Reads one integer column from every row of the table; an empty table or null cursor gives an
     * empty list, never null.
     */
    public static ArrayList<Integer> queryColumnIds(DatabaseWrapper db, String tableName, String columnName) {
        ArrayList<Integer> listId = new ArrayList<>();
        Cursor c = db.query(tableName, new String[]{columnName}, null, null, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                listId.add(c.getInt(c.getColumnIndex(columnName)));
            }
        }
        db.closeCursor(c);
        return listId;
    }

    /**
     * Type 1 reads the book table, anything else the series table.
     */
    private long getUpdateTime(MainDatabase db, int type, int id) {
        String selection = type == 1 ? "book_id =?" : "series_id =?";
        Cursor c = db.query(type == 1 ? "book" : "series", new String[]{"update_time"}, selection,
                new String[]{String.valueOf(id)}, null, null, null);
        // Stays 0 when no row matches; with several rows the last one read wins.
        long updateTime = 0L;
        if (c != null) {
            while (c.moveToNext()) {
                updateTime = c.getLong(c.getColumnIndex("update_time"));
            }
        }
        db.closeCursor(c);
        return updateTime;
    }

    /**
     * Maps each id to its stored update_time; callers get null from the array for ids that have no
     * row.
     */
    private SparseArray<Long> getUpdateTimes(MainDatabase db, int type) {
        SparseArray<Long> updateTimeList = new SparseArray<>();
        String tableName = type == 1 ? "book" : "series";
        String idColumn = type == 1 ? "book_id" : "series_id";
        Cursor c = db.query(tableName, new String[] {"update_time", idColumn}, null, null, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                long updateTime = c.getLong(c.getColumnIndex("update_time"));
                int id = c.getInt(c.getColumnIndex(idColumn));
                updateTimeList.put(id, updateTime);
            }
        }
        db.closeCursor(c);
        return updateTimeList;
    }

    /**
     * Builds web_url columns. Fields equal to -10086, -1 or an empty string are left out, so an
     * update keeps the stored value for that column instead of overwriting it.
     */
    private ContentValues webUrlToValues(ContentValues cv, BookData webUrl) {
        cv.clear();
        if (webUrl.id != -10086)
            cv.put("id", webUrl.id);
        if (webUrl.seriesId != -10086)
            cv.put("series_id", webUrl.seriesId);
        if (!TextUtils.isEmpty(webUrl.title))
            cv.put("title", webUrl.title);
        if (!TextUtils.isEmpty(webUrl.summary))
            cv.put("summary", webUrl.summary);
        if (webUrl.webOrder != -10086)
            cv.put("web_order", webUrl.webOrder);
        // These three columns are always written because they form, with id, the key used by
        // saveWebUrls and saveWebUrl.
        cv.put("service_type", webUrl.serviceType);
        cv.put("service_id", webUrl.serviceId);
        cv.put("type", webUrl.type);
        if (webUrl.itemType != -10086)
            cv.put("item_type", webUrl.itemType);
        if (webUrl.extend != -10086)
            cv.put("extend", webUrl.extend);
        cv.put("url", webUrl.url);
        cv.put("image_url", webUrl.imageUrl);
        cv.put("up_count", webUrl.upCount);
        cv.put("web_from", webUrl.webFrom);
        cv.put("start_time", webUrl.startTime);
        cv.put("start_time_str", webUrl.startTimeStr);
        cv.put("end_time", webUrl.endTime);
        cv.put("end_time_str", webUrl.endTimeStr);
        cv.put("show_title", webUrl.showTitle);
        cv.put("show_praise", webUrl.showPraise);
        cv.put("show_comment", webUrl.showComment);
        cv.put("show_share", webUrl.showShare);
        cv.put("image_position", webUrl.imagePosition);
        cv.put("comment_count", webUrl.commentCount);
        cv.put("share_count", webUrl.shareCount);
        cv.put("journal_img_url", webUrl.journalImgUrl);

        // createTime and bookId use -1, not -10086, to mean "leave out".
        if (webUrl.createTime != -1L)
            cv.put("create_time", webUrl.createTime);
        if (webUrl.bookId != -1)
            cv.put("book_id", webUrl.bookId);

        if (!TextUtils.isEmpty(webUrl.bgmUrl)) {
            cv.put("bgm_url", webUrl.bgmUrl);
        }

        return cv;
    }

    /**
     * Rebuilds a BookData from a web_url row; the cursor must include every column read here, as
     * the select list in loadWebUrlsOfSeries does.
     */
    private BookData cursorToWebUrl(MainDatabase db, Cursor c) {
        int webOrder = c.getInt(c.getColumnIndex("web_order"));
        int id = c.getInt(c.getColumnIndex("id"));
        int seriesId = c.getInt(c.getColumnIndex("series_id"));
        String title = c.getString(c.getColumnIndex("title"));
        String summary = c.getString(c.getColumnIndex("summary"));
        int serviceType = c.getInt(c.getColumnIndex("service_type"));
        int serviceId = c.getInt(c.getColumnIndex("service_id"));
        int type = c.getInt(c.getColumnIndex("type"));
        int itemType = c.getInt(c.getColumnIndex("item_type"));
        int extend = c.getInt(c.getColumnIndex("extend"));
        int upCount = c.getInt(c.getColumnIndex("up_count"));
        String url = c.getString(c.getColumnIndex("url"));
        String webFrom = c.getString(c.getColumnIndex("web_from"));
        String imageUrl = c.getString(c.getColumnIndex("image_url"));
        // Runs one praise lookup per row for the signed-in member; false when nobody is signed in.
        boolean praised = isPraised(db, serviceId, serviceType);
        long startTime = c.getLong(c.getColumnIndex("start_time"));
        long endTime = c.getLong(c.getColumnIndex("end_time"));
        String startTimeStr = c.getString(c.getColumnIndex("start_time_str"));
        String endTimeStr = c.getString(c.getColumnIndex("end_time_str"));
        int showTitle = c.getInt(c.getColumnIndex("show_title"));
        int showPraise = c.getInt(c.getColumnIndex("show_praise"));
        int showComment = c.getInt(c.getColumnIndex("show_comment"));
        int showShare = c.getInt(c.getColumnIndex("show_share"));
        int imagePosition = c.getInt(c.getColumnIndex("image_position"));
        int commentCount = c.getInt(c.getColumnIndex("comment_count"));
        int shareCount = c.getInt(c.getColumnIndex("share_count"));
        String journalImgUrl = c.getString(c.getColumnIndex("journal_img_url"));
        long createTime = c.getLong(c.getColumnIndex("create_time"));
        int bookId = c.getInt(c.getColumnIndex("book_id"));
        String bgmUrl = c.getString(c.getColumnIndex("bgm_url"));
        return new BookData(id, seriesId, title, summary, webOrder, serviceType, serviceId, type, itemType, extend, url, imageUrl, praised, webFrom, upCount, startTime, startTimeStr, endTime,
                endTimeStr, showTitle, showPraise, showComment, showShare, imagePosition, commentCount, shareCount, journalImgUrl, createTime, bookId, bgmUrl);
    }

    /**
     * Column mapping for the book table. The column names must match what cursorToBook reads back.
     * book.type is the book_id key.
     */
    private ContentValues bookToValues(ContentValues cv, Section book) {

        cv.clear();

        cv.put("book_id", book.type);
        cv.put("book_identifier", book.title);
        cv.put("book_company_id", book.status);
        cv.put("book_company_identifier", book.url);
        cv.put("book_page", book.width);
        cv.put("book_name", book.cover);
        cv.put("book_short_name", book.description);
        cv.put("book_author", book.author);
        cv.put("book_copyright", book.description2);
        cv.put("book_charge", book.categoryId);
        cv.put("book_current_price", book.rating);
        cv.put("book_original_price", book.weight);
        cv.put("book_cover", book.summary);
        cv.put("update_time", book.timestamp);
        cv.put("book_view_type", book.margin);
        // -1 means leave book_show_detail out, so an update keeps the stored flag.
        if (book.orientation != -1)
            cv.put("book_show_detail", book.orientation);

        if (!TextUtils.isEmpty(book.coverUrl))
            cv.put("book_intro", book.coverUrl);

        if (!TextUtils.isEmpty(book.title2))
            cv.put("book_simple_intro", book.title2);

        cv.put("discount_start", book.startTime);
        cv.put("discount_end", book.endTime);
        cv.put("discount_price", book.scale);

        cv.put("book_trial_page", book.rows);
        cv.put("book_type", book.columns);

        return cv;
    }

    /**
     * Column mapping for the series table; series.type is the series_id key, and update_time comes
     * from series.timestamp.
     */
    private ContentValues seriesToValues(ContentValues cv, Series series, boolean onlyBook) {

        cv.clear();

        cv.put("series_id", series.type);
        cv.put("series_app_id", series.sortIndex);
        cv.put("series_identifier", series.title);
        cv.put("series_company_id", series.status);
        cv.put("series_company_identifier", series.url);
        cv.put("series_name", series.cover);
        cv.put("series_short_name", series.description);
        cv.put("series_type", series.type2);
        cv.put("series_sell_status", series.sellStatus);
        cv.put("series_current_price", series.rating);
        cv.put("series_original_price", series.weight);
        cv.put("series_page_id", series.bookCount);

        if (!TextUtils.isEmpty(series.coverUrl))
            cv.put("series_intro", series.coverUrl);

        // onlyBook为true时，空的书籍id不覆盖已有数据
        if ((!onlyBook || !TextUtils.isEmpty(series.bookIdStr))) {
            // Example: onlyBook true and bookIdStr empty leaves the column out of cv, so the
            // stored ids survive; onlyBook false writes the empty value.
            cv.put("series_book_id", series.bookIdStr);
        }

        if (!TextUtils.isEmpty(series.url2))
            cv.put("series_url", series.url2);
        if (!TextUtils.isEmpty(series.thumb))
            cv.put("series_thumb", series.thumb);
        if (!TextUtils.isEmpty(series.summary))
            cv.put("series_cover", series.summary);
        if (!TextUtils.isEmpty(series.channelCover))
            cv.put("series_channel_cover", series.channelCover);
        // Always written, so the stored time advances to the incoming timestamp whenever the row
        // is written.
        cv.put("update_time", series.timestamp);

        return cv;
    }

    /**
     * Column mapping for the channel table. cursorToChannels reads these columns back, so a field
     * moved here must be moved there too.
     */
    public ContentValues channelToValues(ContentValues cv, Channel channel) {
        cv.clear();

        cv.put("channel_id", channel.channelId);
        cv.put("channel_app_id", channel.rowCount);
        cv.put("channel_app_identifier", channel.description);
        cv.put("channel_company", channel.version);
        cv.put("channel_company_identifier", channel.name);
        cv.put("channel_name", channel.title);
        cv.put("channel_show_type", channel.priority);
        cv.put("channel_show_in_client", channel.position);
        cv.put("channel_type", channel.type);
        cv.put("channel_order", channel.order);
        cv.put("channel_series_id", channel.iconUrl);
        cv.put("channel_location", channel.colCount);
        cv.put("channel_identifier", channel.coverUrl);
        cv.put("channel_page_line_count", channel.count);
        cv.put("channel_top_split_phone", channel.pageCount);
        cv.put("channel_top_split_pad", channel.enabled);
        cv.put("channel_top_split_pad_land", channel.limit);

        cv.put("channel_second_name", channel.code);
        cv.put("channel_inside_split_phone", channel.offset);
        cv.put("channel_inside_split_pad", channel.level);
        cv.put("channel_inside_split_pad_land", channel.flags);
        cv.put("view_count", channel.ownerId);
        cv.put("view_count_status", channel.parentId);
        cv.put("channel_show_style", channel.depth);
        cv.put("in_page", channel.minValue);
        cv.put("top_split", channel.maxValue);
        cv.put("model_pc", channel.startValue);
        cv.put("model_phone", channel.endValue);
        cv.put("color_phone", channel.step);
        cv.put("logo_phone", channel.label);

        return cv;
    }

    /**
     * Keeps one reading position per book and member: the old row is deleted and a new one
     * inserted with the current time.
     */
    public void saveReadRecord(MainDatabase db, int bookId, int page) {
        if (VVPApplication.instance.member != null) {
            ContentValues cv = new ContentValues();
            cv.put("member_id", VVPApplication.instance.member.id);
            cv.put("book_id", bookId);
            cv.put("last_page_no", page);
            cv.put("last_read_time", System.currentTimeMillis());
            // The delete runs before the insert, so at most one row per book and member remains.
            db.delete("read_record", "book_id =? AND member_id =?",
                    new String[]{String.valueOf(bookId), String.valueOf(VVPApplication.instance.member.id)});
            db.insert("read_record", "book_id", cv);
        }
    }

    /**
     * Plain load: no access check, no page range and no progress lookup, so buy times and progress
     * use their fixed defaults.
     */
    public Section loadBookById(MainDatabase db, TertiaryDatabase tertiaryDatabase, int bookId) {
        return loadBookDetail(db, tertiaryDatabase, bookId, false, false, null, false, false);
    }

    /**
     * Returns the book with this id, or null when no row exists. With several matching rows the
     * last one is returned.
     */
    Section loadBookDetail(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, int bookId, boolean checkAccess, boolean hasAccess, ArrayList<String> listBookIdInSeries, boolean isBig, boolean showCourse) {
        Cursor cursor = mainDatabase.query("book", null, "book_id =?", new String[]{String.valueOf(bookId)}, null, null, null);
        Section section = null;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                section = cursorToBook(mainDatabase, tertiaryDatabase, cursor, checkAccess, hasAccess, listBookIdInSeries, isBig, showCourse);
            }
        }
        mainDatabase.closeCursor(cursor);
        return section;
    }

    /**
     * Turns the current book row into a Section. Optionally loads reading or course progress
     * (showCourse), the page range (isBig) and the access flag (checkAccess). Period goods and
     * lessons are always queried, so this costs several extra queries per row.
     */
    Section cursorToBook(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, Cursor c, boolean checkAccess, boolean hasAccess, ArrayList<String> listBookIdInSeries, boolean isBig, boolean showCourse) {
        int bookId = c.getInt(c.getColumnIndex("book_id"));
        String identifier = c.getString(c.getColumnIndex("book_identifier"));
        int companyId = c.getInt(c.getColumnIndex("book_company_id"));
        String company_identifier = c.getString(c.getColumnIndex("book_company_identifier"));
        int page = c.getInt(c.getColumnIndex("book_page"));
        String name = c.getString(c.getColumnIndex("book_name"));
        String shortName = c.getString(c.getColumnIndex("book_short_name"));
        int charge = c.getInt(c.getColumnIndex("book_charge"));
        double current_price = c.getDouble(c.getColumnIndex("book_current_price"));
        double original_price = c.getDouble(c.getColumnIndex("book_original_price"));
        String cover = c.getString(c.getColumnIndex("book_cover"));
        String author = c.getString(c.getColumnIndex("book_author"));
        String copyright = c.getString(c.getColumnIndex("book_copyright"));
        String intro = c.getString(c.getColumnIndex("book_intro"));
        long updateTime = c.getLong(c.getColumnIndex("update_time"));
        long discount_start = c.getLong(c.getColumnIndex("discount_start"));
        long discount_end = c.getLong(c.getColumnIndex("discount_end"));
        double discount_price = c.getDouble(c.getColumnIndex("discount_price"));
        int trialPage = c.getInt(c.getColumnIndex("book_trial_page"));
        int bookType = c.getInt(c.getColumnIndex("book_type"));
        int bookViewType = c.getInt(c.getColumnIndex("book_view_type"));
        String simpleIntro = c.getString(c.getColumnIndex("book_simple_intro"));
        int showDetail = c.getInt(c.getColumnIndex("book_show_detail"));
        int buyTimes;
        float crTimes;
        // loadBookExtra must return an Integer at index 0 and a Float at index 1, or these casts
        // fail.
        if (showCourse) {
            Object[] courseResult = loadBookExtra(mainDatabase, tertiaryDatabase, bookId, bookType);
            buyTimes = (int) courseResult[0];
            crTimes = (float) courseResult[1];
        } else {
            buyTimes = 1;
            crTimes = 1.0f;
        }
        int beginPage = 0, endPage = 0;
        // Without isBig both page bounds stay 0.
        if (isBig) {
            PageRange pageRange = BookLauncher.getInstance().loadPageSize(tertiaryDatabase, bookId);
            beginPage = pageRange.start;
            endPage = pageRange.end;
        }

        ArrayList<PeriodGoods> listPeriodGoods = PurchaseDao.getInstance().listPeriodGoodsByItem(mainDatabase, bookId, 1);

        // When checkAccess is false the caller's hasAccess is passed through unchanged.
        if (checkAccess) {
            hasAccess = PayFlow.hasAccess(mainDatabase, bookId, hasAccess, listBookIdInSeries, listPeriodGoods);
        }
        List<MultimediaItem> url = loadLessons(tertiaryDatabase, bookId, bookType);

        return new Section(bookId, identifier, companyId, company_identifier, name, author, copyright, charge, cover, current_price, original_price, intro, page, buyTimes, beginPage, endPage, updateTime, discount_start, discount_end, discount_price, trialPage, bookType, crTimes, bookViewType, listPeriodGoods, hasAccess, shortName, simpleIntro, url, 0, showDetail, 0);
    }

    private List<MultimediaItem> loadLessons(TertiaryDatabase tertiaryDatabase, int bookId, int bookType) {
        return ContentDao2.getInstance().queryLessons(tertiaryDatabase, bookId, bookType, false);
    }

    /**
     * Loads one series by id with its books or web-url items, or returns null when no row exists.
     * Each loaded series also gets an index map built from its books.
     */
    public Series loadSeries(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, int seriesId, boolean checkAccess, boolean hasAccess, ArrayList<String> listBookIdInSeries, boolean isBig, int fetchBookCount) {
        Cursor cursor = mainDatabase.query("series", null, "series_id =?", new String[]{String.valueOf(seriesId)}, null, null, null);
        Series series = null;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                series = cursorToSeries(mainDatabase, tertiaryDatabase, cursor, checkAccess, hasAccess, listBookIdInSeries, isBig, fetchBookCount);
                series.bookIdIndexMap = BookShelfLoader.getInstance().buildBookIndexMap(series);
            }
        }
        mainDatabase.closeCursor(cursor);

        return series;
    }

    /**
     * Turns the current series row into a Series. Access is looked up from valid orders only if
     * the caller has not already granted it. Depending on the series type, either its books or its
     * web-url items are loaded, never both.
     */
    Series cursorToSeries(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, Cursor c, boolean checkAccess, boolean hasAccess, ArrayList<String> listBookIdInSeries, boolean isBig, int fetchBookCount) {

        int seriesId = c.getInt(c.getColumnIndex("series_id"));
        int seriesAppId = c.getInt(c.getColumnIndex("series_app_id"));
        String identifier = c.getString(c.getColumnIndex("series_identifier"));
        int companyId = c.getInt(c.getColumnIndex("series_company_id"));
        String company_identifier = c.getString(c.getColumnIndex("series_company_identifier"));
        String name = c.getString(c.getColumnIndex("series_name"));
        String shortName = c.getString(c.getColumnIndex("series_short_name"));
        int type = c.getInt(c.getColumnIndex("series_type"));
        String cover = c.getString(c.getColumnIndex("series_cover"));
        String listBookId = c.getString(c.getColumnIndex("series_book_id"));
        int sell_status = c.getInt(c.getColumnIndex("series_sell_status"));
        double current_price = c.getDouble(c.getColumnIndex("series_current_price"));
        double original_price = c.getDouble(c.getColumnIndex("series_original_price"));
        String url = c.getString(c.getColumnIndex("series_url"));
        String channelCover = c.getString(c.getColumnIndex("series_channel_cover"));
        String thumb = c.getString(c.getColumnIndex("series_thumb"));
        long updateTime = c.getLong(c.getColumnIndex("update_time"));
        String intro = c.getString(c.getColumnIndex("series_intro"));
        int pageId = c.getInt(c.getColumnIndex("series_page_id"));
        ArrayList<PeriodGoods> listPeriodGoods = PurchaseDao.getInstance().listPeriodGoodsByItem(mainDatabase, seriesId, 2);
        // If access is already granted it is kept without a lookup.
        if (checkAccess && !hasAccess) {
            hasAccess = PayFlow.hasValidOrder(mainDatabase, listPeriodGoods);
        }
        // True selects the web-url path below; false selects the book path.
        boolean isBigOrDownload = ItemTypes.isTypeElevenOnly(type);
        // With isBig the books load their page range, and showCourse is forced true, so each book
        // also loads its progress.
        ArrayList<Section> listBook = loadBooksOfSeries(mainDatabase, tertiaryDatabase, listBookId, checkAccess, hasAccess, listBookIdInSeries, isBig, fetchBookCount, isBigOrDownload);
        ArrayList<BookData> listWebUrl = loadWebUrlsOfSeries(mainDatabase, isBigOrDownload, seriesId);
        Series series = new Series(seriesId, identifier, companyId, company_identifier, name, type, cover, thumb, sell_status, current_price, original_price, url, channelCover, listBookId, listBook, 0, null, 0, 0, updateTime, intro, pageId, listWebUrl, listPeriodGoods, hasAccess, shortName, seriesAppId);

        // bookIds stays at whatever the Series constructor sets when series_book_id is empty.
        if (!TextUtils.isEmpty(listBookId)) {
            series.bookIds = PurchaseDao.getInstance().splitToList(listBookId);
        }
        return series;
    }

    /**
     * Loads the books named in the comma-separated id string, reordered to follow that string and
     * cut to fetchBookCount. fetchBookCount 0 yields an empty list, -1 means no limit.
     */
    private ArrayList<Section> loadBooksOfSeries(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, String listBookId, boolean checkAccess, boolean hasAccess, ArrayList<String> listBookIdInSeries, boolean isBig, int fetchBookCount, boolean isBigOrDownload) {
        ArrayList<Section> listBook = new ArrayList<>();
        if (!isBigOrDownload && !TextUtils.isEmpty(listBookId)) {
            Cursor cursor2 = mainDatabase.query("book", null, DatabaseTasks.buildOrClause(listBookId, "book_id").toString(), null, null, null, null);
            if (cursor2 != null) {
                // With a count of 0 the rows are never read, so no per-book queries run.
                if (fetchBookCount != 0) {
                    while (cursor2.moveToNext()) {
                        Section book = cursorToBook(mainDatabase, tertiaryDatabase, cursor2, checkAccess, hasAccess, listBookIdInSeries, isBig, true);
                        listBook.add(book);
                    }
                }
                // Reordering and the count limit happen here; trimBooks then cuts the list when
                // the reorder was skipped.
                listBook = filterBooksByOrder(listBook, listBookId, fetchBookCount);
                trimBooks(fetchBookCount, listBook);
            }
            mainDatabase.closeCursor(cursor2);
        }
        return listBook;
    }

    /**
     * Loads the series' web-url items through the relation table, ordered by web_order; an empty
     * list when the series is not of that type.
     */
    private ArrayList<BookData> loadWebUrlsOfSeries(MainDatabase mainDatabase, boolean isBigOrDownload, int seriesId) {
        ArrayList<BookData> listWebUrl = new ArrayList<>();
        if (isBigOrDownload) {
            // The LEFT JOIN keeps relation rows that have no matching web_url; their web columns
            // come back null and read as 0 or null.
            Cursor cursorUrls = mainDatabase.rawQuery("SELECT rel.web_order,web.id,web.series_id,web.title,web.summary,web.service_type,web.service_id,web.type,web.item_type,web.extend,web.up_count,web.url,web.web_from,web.image_url,web.start_time,web.end_time,web.start_time_str,web.end_time_str,web.show_title,web.show_praise,web.show_comment,web.show_share,web.image_position,web.comment_count,web.share_count,web.journal_img_url,web.create_time,web.book_id,web.bgm_url"
                    + " FROM rel_web_url_series AS rel LEFT JOIN web_url AS web ON rel.web_url_id = web.id AND rel.service_id = web.service_id AND rel.service_type = web.service_type"
                    + " WHERE rel.series_id=" + seriesId + " ORDER BY rel.web_order", null);
            if (cursorUrls != null) {
                while (cursorUrls.moveToNext()) {
                    BookData entity = cursorToWebUrl(mainDatabase, cursorUrls);
                    listWebUrl.add(entity);
                }
            }
            mainDatabase.closeCursor(cursorUrls);
        }
        return listWebUrl;
    }

    /**
     * Removes items from the end until at most fetchBookCount remain; -1 keeps everything.
     */
    private void trimBooks(int fetchBookCount, ArrayList<Section> listBook) {
        if (fetchBookCount != -1) {
            int sz = listBook.size();
            if (sz > 0) {
                // Example: 10 books with a count of 8 gives diff 2, so the last two are removed; 5
                // books leaves diff negative and nothing is removed.
                int diff = sz - fetchBookCount;
                if (diff > 0) {
                    for (int i = 0; i < diff; i++) {
                        listBook.remove(listBook.size() - 1);
                    }
                }
            }
        }

    }

    /*
     * 根据listBookId的顺序重新排序，最多取fetchBookCount本（-1为全部）
     */
    private ArrayList<Section> filterBooksByOrder(ArrayList<Section> listBook, String listBookId, int fetchBookCount) {
        // The reorder runs only for two or more books; with one book or none the input is returned
        // as it is. Books whose id is not in the string are dropped in the reordered result.
        ArrayList<Section> listBookFiltered = null;
        if (!listBook.isEmpty() && listBook.size() > 1 && !TextUtils.isEmpty(listBookId)) {
            listBookFiltered = new ArrayList<>();
            String[] bookIdArray = listBookId.split(",");
            int count = 0;
            for (String itemBookId : bookIdArray) {
                // Each part must parse as an integer; an empty or non-numeric part throws
                // NumberFormatException out of this method.
                int itemIntBookId = Integer.parseInt(itemBookId);
                for (Section book : listBook) {
                    if (book.type == itemIntBookId) {
                        // Removing from the source list stops the same book from matching twice;
                        // the break right after keeps the for-each from going on over the changed
                        // list.
                        listBook.remove(book);
                        listBookFiltered.add(book);
                        count++;
                        break;
                    }
                }
                // Example: ids "5,3,9", books 3, 5 and 9, count 2 gives 5 then 3; the loop stops
                // before 9.
                if (fetchBookCount != -1 && count >= fetchBookCount) {
                    break;
                }
            }

        }
        return listBookFiltered != null ? listBookFiltered : listBook;
    }

    /**
     * Returns every stored hot-search keyword in table order; null only when the query gives no
     * cursor.
     */
    public ArrayList<String> loadSearchKeywords(MainDatabase db) {
        Cursor c = db.query("search", null, null, null, null, null, null);
        ArrayList<String> listHotSearchKeyword = null;
        if (c != null) {
            listHotSearchKeyword = new ArrayList<>();
            while (c.moveToNext())
                listHotSearchKeyword.add(c.getString(c.getColumnIndex("search_keyword")));
        }
        db.closeCursor(c);
        return listHotSearchKeyword;
    }

    /**
     * Same as loadChannelsByLocationApp but with a fixed app id and with isBig set, so books also
     * load page ranges.
     */
    public ArrayList<Channel> loadChannelsByLocation(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, int channelLocation) {
        ArrayList<Channel> listChannel = new ArrayList<>();
        // Highest channel_order comes first.
        Cursor c = mainDatabase.query("channel", null, "channel_location =? AND channel_app_id =?", new String[] { String.valueOf(channelLocation), String.valueOf(1530151114) }, null, null, "channel_order DESC ");
        if (c != null) {
            listChannel = cursorToChannels(mainDatabase, tertiaryDatabase, c, true, PurchaseDao.getInstance().listSeriesBookIds(mainDatabase), true);
            mainDatabase.closeCursor(c);
        }
        return listChannel;
    }

    /*
     * 加载指定appid的模块
     * */
    public ArrayList<Channel> loadChannelsByLocationApp(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, int channelLocation, int appId) {
        // Channels for one location and app, highest order first; never returns null.
        ArrayList<Channel> listChannel = null;
        Cursor c = mainDatabase.query("channel", null, "channel_location =? AND channel_app_id =?", new String[] { String.valueOf(channelLocation), String.valueOf(appId) }, null, null, "channel_order DESC ");
        if (c != null) {
            listChannel = cursorToChannels(mainDatabase, tertiaryDatabase, c, true, PurchaseDao.getInstance().listSeriesBookIds(mainDatabase), false);
        }
        mainDatabase.closeCursor(c);
        return listChannel == null ? new ArrayList<Channel>() : listChannel;
    }

    @SuppressWarnings("unchecked")
    private ArrayList<Channel> cursorToChannels(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, Cursor c, boolean checkAccess, ArrayList<String> listBookIdInSeries, boolean isBig) {
        // Builds Channel objects from the cursor rows. A channel is kept only if it names series
        // or is type 16, which loads categories instead. Channel types 20 and 21 then get per-book
        // sort mode and layout from the page-column table.
        ArrayList<Channel> listChannel = new ArrayList<>();
        while (c.moveToNext()) {
            int channelId = c.getInt(c.getColumnIndex("channel_id"));
            String channelName = c.getString(c.getColumnIndex("channel_name"));
            int channelType = c.getInt(c.getColumnIndex("channel_type"));
            int channelCompanyId = c.getInt(c.getColumnIndex("channel_company"));
            int channelAppId = c.getInt(c.getColumnIndex("channel_app_id"));
            String channelAppIdentifier = c.getString(c.getColumnIndex("channel_app_identifier"));
            String channelCompanyIdentifier = c.getString(c.getColumnIndex("channel_company_identifier"));
            // number of books loaded per series: 0 none, -1 all
            int fetchBookCount;
            // Example: type 4 keeps 8 books per series; types 1 to 3 load none; every other type
            // loads all.
            switch (channelType) {
                case 1:
                case 2:
                case 3:
                    fetchBookCount = 0;
                    break;
                case 4:
                    fetchBookCount = 8;
                    break;
                default:
                    fetchBookCount = -1;
                    break;
            }
            int channelOrder = c.getInt(c.getColumnIndex("channel_order"));
            String channelSeriesId = c.getString(c.getColumnIndex("channel_series_id"));
            int channelLocation = c.getInt(c.getColumnIndex("channel_location"));
            int channelShowType = c.getInt(c.getColumnIndex("channel_show_type"));
            int channelShowInClient = c.getInt(c.getColumnIndex("channel_show_in_client"));
            String channelIdentifier = c.getString(c.getColumnIndex("channel_identifier"));
            int channelPageLineCount = c.getInt(c.getColumnIndex("channel_page_line_count"));
            int topSplitPhone = c.getInt(c.getColumnIndex("channel_top_split_phone"));
            int topSplitPad = c.getInt(c.getColumnIndex("channel_top_split_pad"));
            int topSplitPadLand = c.getInt(c.getColumnIndex("channel_top_split_pad_land"));
            String channelSecondName = c.getString(c.getColumnIndex("channel_second_name"));
            int channelInsideSplitPhone = c.getInt(c.getColumnIndex("channel_inside_split_phone"));
            int channelInsideSplitPad = c.getInt(c.getColumnIndex("channel_inside_split_pad"));
            int channelInsideSplitPadLand = c.getInt(c.getColumnIndex("channel_inside_split_pad_land"));
            int viewCount = c.getInt(c.getColumnIndex("view_count"));
            int viewCountStatus = c.getInt(c.getColumnIndex("view_count_status"));
            int channelShowStyle = c.getInt(c.getColumnIndex("channel_show_style"));
            int inPage = c.getInt(c.getColumnIndex("in_page"));
            int topSplit = c.getInt(c.getColumnIndex("top_split"));
            int modelPc = c.getInt(c.getColumnIndex("model_pc"));
            int modelPhone = c.getInt(c.getColumnIndex("model_phone"));
            int colorPhone = c.getInt(c.getColumnIndex("color_phone"));
            String logoPhone = c.getString(c.getColumnIndex("logo_phone"));

            // channel type 16 shows categories instead of series
            if (!TextUtils.isEmpty(channelSeriesId) || channelType == 16) {

                List<Series> listSeries = null;
                List<Group> categories = null;
                ArrayList<String> covers = null;
                // Type 16 loads categories and leaves series and covers empty; every other type
                // loads series and covers.
                if (channelType == 16) {
                    categories = loadCategories(mainDatabase, channelId);
                } else {
                    listSeries = loadSeriesOfChannel(mainDatabase, tertiaryDatabase, channelSeriesId, checkAccess, listBookIdInSeries, isBig, fetchBookCount);
                    covers = loadChannelCovers(mainDatabase, channelId);
                }
                // Nulls are replaced by empty lists so Channel always gets non-null collections.
                if (covers == null) {
                    covers = new ArrayList<>();
                }
                if (listSeries == null) {
                    listSeries = new ArrayList<>();
                }
                if (categories == null) {
                    categories = new ArrayList<>();
                }
                // Empty entry and key lists are passed in for the Channel to hold.
                ArrayList<CacheEntry> listEntry = new ArrayList<>();
                ArrayList<CacheKey> listKey = new ArrayList<>();
                listChannel.add(new Channel(channelId, channelCompanyId, channelCompanyIdentifier, channelAppIdentifier, channelType
                        , channelName, channelShowType, channelShowInClient, channelOrder, channelSeriesId
                        , channelIdentifier, channelPageLineCount, topSplitPhone, topSplitPad, topSplitPadLand
                        , channelInsideSplitPhone, channelInsideSplitPad, channelInsideSplitPadLand
                        , channelSecondName, viewCount, viewCountStatus, channelShowStyle, listSeries
                        , categories, inPage, topSplit, modelPc, modelPhone, colorPhone, logoPhone, listEntry, listKey, channelAppId, channelLocation, covers));
            }


        }

        for (Channel channel : listChannel) {

            // Runs after all rows are read and the cursor is no longer used; only books of types
            // 20 and 21 are touched.
            if (channel.type == 21 || channel.type == 20) {

                if (channel.sections != null) {

                    for (Series series : channel.sections) {

                        if (series.bookList != null) {

                            for (Section book : series.bookList) {

                                // A null result leaves the book's sort mode and layout as they
                                // were built.
                                BookPriceInfo result = PageColumnDao.getInstance().queryPageColumn(mainDatabase, channel.channelId, book.type);

                                if (result != null) {
                                    book.sortMode = result.sortMode;

                                    book.layout = result.layout;
                                }

                            }

                        }

                    }

                }

            }

        }

        return listChannel;
    }

    /**
     * Returns the channel's cover urls in cover_order, the same order replaceChannelCovers wrote
     * them.
     */
    private ArrayList<String> loadChannelCovers(MainDatabase db, int channelId) {
        ArrayList<String> covers = new ArrayList<>();
        Cursor cursor = db.query("channel_cover", new String[]{"series_channel_cover"}, "channel_id =?", new String[] {String.valueOf(channelId)}, null, null, "cover_order");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                covers.add(cursor.getString(cursor.getColumnIndex("series_channel_cover")));
            }
        }
        db.closeCursor(cursor);
        return covers;
    }

    /**
     * Loads the series named in the comma-separated id string and returns them in that order; an
     * empty string gives an empty list.
     */
    private List<Series> loadSeriesOfChannel(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, String seriesIdsOfChannel, boolean checkAccess, ArrayList<String> listBookIdInSeries, boolean isBig, int fetchBookCount) {

        List<Series> listSeries = new ArrayList<>();

        if (!TextUtils.isEmpty(seriesIdsOfChannel)) {

            Cursor cursor = mainDatabase.query("series", null, DatabaseTasks.buildOrClause(seriesIdsOfChannel, "series_id").toString(), null, null, null, null);

            if (cursor != null) {

                while (cursor.moveToNext()) {

                    // hasAccess starts false for every series, so each one does its own order
                    // lookup when checkAccess is set.
                    Series series = cursorToSeries(mainDatabase, tertiaryDatabase, cursor, checkAccess, false, listBookIdInSeries, isBig, fetchBookCount);

                    listSeries.add(series);

                }

                // Reorders only after the cursor has been read in full.
                listSeries = filterSeriesByOrder(listSeries, seriesIdsOfChannel);

            }

            mainDatabase.closeCursor(cursor);

        }

        return listSeries;

    }

    /*
     * 根据listSeriesId的顺序重新排序
     */
    private List<Series> filterSeriesByOrder(List<Series> listSeries, String listSeriesId) {
        // Reorders series to follow the id string, dropping those not named there. Unlike
        // filterBooksByOrder, empty or non-numeric parts are skipped instead of thrown. One series
        // or none is returned unchanged.
        List<Series> listSeriesFiltered = null;
        if (!listSeries.isEmpty() && listSeries.size() > 1 && !TextUtils.isEmpty(listSeriesId)) {
            listSeriesFiltered = new ArrayList<>();
            String[] seriesIdArray = listSeriesId.split(",");
            for (String itemSeriesId : seriesIdArray) {
                try {
                    if (!TextUtils.isEmpty(itemSeriesId)) {
                        int itemIntSeriesId = Integer.parseInt(itemSeriesId);
                        for (Series series : listSeries) {
                            if (series.type == itemIntSeriesId) {
                                // Removing the match keeps it from being picked again for a
                                // repeated id; the break stops iterating over the changed list.
                                listSeries.remove(series);
                                listSeriesFiltered.add(series);
                                break;
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                    // ids that are not numbers are skipped
                }

            }
        }
        return listSeriesFiltered != null ? listSeriesFiltered : listSeries;
    }

    /**
     * Loads categories with their children, ordered by category_order. With -1 every channel's
     * rows are read, grouped by category_id so each id appears once.
     */
    public List<Group> loadCategories(MainDatabase db, int channelId) {
        List<Group> listCategory = new ArrayList<>();
        {
            // -1: the categories of every channel, each once (the catalog tab)
            Cursor c = channelId != -1 ? db.query("category_new", null, "category_channel_id =?", new String[]{String.valueOf(channelId)}, null, null, "category_order")
                    : db.query("category_new", null, null, null, "category_id", null, "category_order");
            if (c != null) {
                while (c.moveToNext()) {
                    int categoryId = c.getInt(c.getColumnIndex("category_id"));
                    String appIdentifier = c.getString(c.getColumnIndex("category_app_identifier"));
                    int categoryCompanyId = c.getInt(c.getColumnIndex("category_company_id"));
                    int categoryAppId = c.getInt(c.getColumnIndex("category_app_id"));
                    String company_identifier = c.getString(c.getColumnIndex("category_company_identifier"));
                    int categoryBookCount = c.getInt(c.getColumnIndex("category_book_count"));
                    String categoryName = c.getString(c.getColumnIndex("category_name"));
                    int categoryOrder = c.getInt(c.getColumnIndex("category_order"));
                    int categoryOpenCount = c.getInt(c.getColumnIndex("category_open_book_count"));
                    String categoryCoverUrl = c.getString(c.getColumnIndex("category_cover_url"));
                    ArrayList<Component> categoryChildren = loadCategoryChildren(db, categoryId, c.getInt(c.getColumnIndex("category_channel_id")));
                    // A category with no books and no children is not shown.
                    if (categoryBookCount != 0 || !categoryChildren.isEmpty()) {
                        listCategory.add(new Group(categoryId, categoryAppId, appIdentifier, categoryCompanyId, company_identifier, categoryName, categoryBookCount, categoryChildren, categoryOrder, categoryOpenCount, categoryCoverUrl, channelId));
                    }
                }
            }
            db.closeCursor(c);
        }
        return listCategory;
    }

    /**
     * Children for one parent within one channel, ordered by category_order.
     */
    private ArrayList<Component> loadCategoryChildren(MainDatabase db, int id, int channelId) {
        ArrayList<Component> listChildren = new ArrayList<>();
        Cursor c = db.query("category_child_new", null, "category_parent_id =? AND category_channel_id =?", new String[] {String.valueOf(id), String.valueOf(channelId)}, null, null, "category_order");
        if (c != null) {
            while (c.moveToNext()) {
                int categoryChildId = c.getInt(c.getColumnIndex("category_child_id"));
                int categoryChildAppId = c.getInt(c.getColumnIndex("category_child_app_id"));
                int categoryChildCompanyId = c.getInt(c.getColumnIndex("category_child_company_id"));
                String companyIdentifier = c.getString(c.getColumnIndex("category_child_company_identifier"));
                String appIdentifier = c.getString(c.getColumnIndex("category_child_app_identifier"));
                int categoryOrder = c.getInt(c.getColumnIndex("category_order"));
                String categoryName = c.getString(c.getColumnIndex("category_name"));
                int childCount = c.getInt(c.getColumnIndex("category_book_count"));
                int openCount = c.getInt(c.getColumnIndex("category_open_book_count"));
                listChildren.add(new Component(categoryChildId, categoryChildAppId, appIdentifier, categoryChildCompanyId, companyIdentifier, id, categoryName, childCount, categoryOrder, openCount, channelId));
            }
        }
        db.closeCursor(c);
        return listChildren;
    }

    /**
     * For each task, refreshes stored names and covers when the item is fully present locally, or
     * adds its id to the two maps of its kind so the caller can fetch it. retryCount 1 selects the
     * book table, any other value the series table.
     */
    public void updateNamesAndCovers(MainDatabase db, HashMap<String, String> cloudBookIds, HashMap<String, String> serverBookIds, HashMap<String, String> cloudSeriesIds, HashMap<String, String> serverSeriesIds, ArrayList<DownloadTask> listDownloadTask) {
        ContentValues cv = new ContentValues();
        for (DownloadTask task : listDownloadTask) {
            // For series this also requires every listed book to exist, so a series with a missing
            // book goes to the maps instead of being updated.
            if (!isItemExistsValid(db, task.retryCount, String.valueOf(task.taskId), true)) {
                putBookNameMaps(cloudBookIds, serverBookIds, cloudSeriesIds, serverSeriesIds, task);
            } else {
                String tableName, primaryKey;
                cv.clear();
                // Book rows take name, cover and author from the task's localPath, md5 and token
                // fields.
                if (task.retryCount == 1) {
                    tableName = "book";
                    primaryKey = "book_id =?";
                    cv.put("book_id", task.taskId);
                    cv.put("book_name", task.localPath);
                    cv.put("book_cover", task.md5);
                    cv.put("book_author", task.token);
                } else {
                    tableName = "series";
                    primaryKey = "series_id =?";
                    cv.put("series_name", task.localPath);
                    // An empty md5 leaves the stored thumb untouched.
                    if (!TextUtils.isEmpty(task.md5))
                        cv.put("series_thumb", task.md5);
                }
                db.update(tableName, cv, primaryKey, new String[]{String.valueOf(task.taskId)});
            }
        }
    }

    /**
     * Both maps get the same key; String.valueOf turns a null fileName or url into the text
     * "null".
     */
    private void putBookNameMaps(HashMap<String, String> cloudBookIds, HashMap<String, String> serverBookIds, HashMap<String, String> cloudSeriesIds, HashMap<String, String> serverSeriesIds, DownloadTask task) {
        if (task.retryCount == 1) {
            cloudBookIds.put(String.valueOf(task.taskId), String.valueOf(task.fileName));
            serverBookIds.put(String.valueOf(task.taskId), String.valueOf(task.url));
        } else {
            cloudSeriesIds.put(String.valueOf(task.taskId), String.valueOf(task.fileName));
            serverSeriesIds.put(String.valueOf(task.taskId), String.valueOf(task.url));
        }
    }

    /**
     * Plain row check; for series the books are not checked.
     */
    private boolean isItemExists(MainDatabase db, int type, String id) {
        return isItemExistsValid(db, type, id, false);
    }

    /**
     * Type 1 checks the book table, any other type the series table. With checkAllBooks a series
     * counts as present only if each non-empty id in its book list has a book row. Example: books
     * "4,7" with only 4 stored gives false.
     */
    public boolean isItemExistsValid(MainDatabase db, int type, String id, boolean checkAllBooks) {
        String tableName;
        String columnName;
        if (type == 1) {
            tableName = "book";
            columnName = "book_id";
        } else {
            tableName = "series";
            columnName = "series_id";
        }
        boolean exists = existsRow(db, tableName, columnName, id);
        // checkAllBooks has no effect for books, and a series without a row returns false before
        // its books are looked at.
        if (type == 2 && exists && checkAllBooks) {
            ArrayList<String> listSeriesBookId = loadSeriesBookIds(db, id);
            for (String bookId : listSeriesBookId) {
                if (!TextUtils.isEmpty(bookId) && !isItemExists(db, 1, bookId)) {
                    return false;
                }
            }
            return true;
        }
        return exists;
    }

    /*
     * 对比系列新旧书籍id，更新系列并记录新增的书籍数量
     */
    boolean updateSeriesBooksByDiff(MainDatabase db, int seriesId, String bookIds, String oldBookIds, boolean onlyBook) {
        ArrayList<String> listAddedBookId = new ArrayList<>();
        ArrayList<String> listNewBookId = PurchaseDao.getInstance().splitToList(bookIds);
        ArrayList<String> listOldBookId = PurchaseDao.getInstance().splitToList(oldBookIds);
        int addedCount = 0;
        // Example: new "1,2,3", old "2" gives added 1 and 3 with count 2; an empty old list counts
        // every new id as added.
        if (!listNewBookId.isEmpty()) {
            boolean oldEmpty = listOldBookId.isEmpty();
            for (String bookId : listNewBookId) {
                if (!oldEmpty && listOldBookId.contains(bookId)) {
                    continue;
                }
                addedCount++;
                listAddedBookId.add(bookId);
            }
        }
        // No thumb is passed, so series_thumb is left unchanged.
        return updateSeriesBooks(db, seriesId, null, onlyBook, bookIds, addedCount, listAddedBookId);
    }

    /**
     * Writes the series' book ids and optional thumb, records on the member's shelf entry how many
     * books were added, then reports whether any added book has no local row.
     */
    public boolean updateSeriesBooks(MainDatabase db, int seriesId, String thumb, boolean onlyBook, String bookIds, int addedCount, ArrayList<String> listAddedBookId) {
        ContentValues cv = new ContentValues();
        // Same rule as seriesToValues: with onlyBook, an empty id string does not overwrite the
        // stored one.
        if (!onlyBook || !TextUtils.isEmpty(bookIds)) {
            cv.put("series_book_id", bookIds);
        }
        if (!TextUtils.isEmpty(thumb)) {
            cv.put("series_thumb", thumb);
        }
        db.update("series", cv, "series_id =?", new String[]{String.valueOf(seriesId)});
        // Only the signed-in member's shelf entry of type 2 for this series is updated, and only
        // when something was added.
        if (VVPApplication.instance.member != null && addedCount > 0) {
            cv.clear();
            cv.put("item_add_book_count", addedCount);
            db.update("book_shelf", cv, "member_id =? AND type =? AND id =?",
                    new String[]{String.valueOf(VVPApplication.instance.member.id), String.valueOf(2), String.valueOf(seriesId)});
        }
        // True tells the caller that at least one newly added book still has to be fetched.
        return hasMissingBooks(db, listAddedBookId);
    }

    /**
     * True when any web_url row matches; a null cursor counts as no row.
     */
    private boolean existsWebUrl(MainDatabase db, String whereClause, String[] whereArgs) {

        Cursor c = db.query("web_url", new String[]{"service_id"}, whereClause, whereArgs, null, null, null);

        int count = c != null ? c.getCount() : 0;
        db.closeCursor(c);

        return count != 0;

    }

    /**
     * Generic existence check on one column; value is bound as a string argument.
     */
    private boolean existsRow(MainDatabase db, String tableName, String columnName, String value) {
        Cursor c = db.query(tableName, new String[]{columnName}, columnName + " =?", new String[]{value}, null, null, null);
        int count = c != null ? c.getCount() : 0;
        db.closeCursor(c);
        return count != 0;
    }

    /**
     * Updates an existing web_url row by service id and type; a missing row is not inserted, and a
     * null item is ignored.
     */
    public void saveWebUrl(MainDatabase mainDatabase, BookData webUrl) {
        if (webUrl != null) {
            String[] wArgs = new String[]{String.valueOf(webUrl.serviceId), String.valueOf(webUrl.serviceType)};
            mainDatabase.update("web_url", webUrlToValues(new ContentValues(), webUrl), "service_id =? AND service_type =?", wArgs);
        }
    }

    /**
     * Replaces everything shown for one location and app. The channel rows are deleted first, then
     * channels, covers, series volumes, categories, series, series goods, books with page columns,
     * book goods and channel web-url items are saved in that order. An empty list leaves the
     * location with no channels.
     */
    public void replaceChannels(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, List<Channel> listChannel, int channelLocation, int appId) {
        // Only channel rows are deleted here; series, books and web-url rows are upserted by the
        // steps below.
        mainDatabase.delete("channel", "channel_location =? AND channel_app_id =?", new String[]{String.valueOf(channelLocation), String.valueOf(appId)});
        if (!listChannel.isEmpty()) {
            ContentValues cv = new ContentValues();
            // Channel rows are inserted first; saveChannels then only replaces each channel's
            // covers.
            updateChannels(mainDatabase, listChannel, cv);
            saveChannels(mainDatabase, listChannel, cv);
            saveSeriesCategories(mainDatabase, listChannel);
            for (Channel channel : listChannel) saveCategories(mainDatabase, channel.details, channel.channelId);
            saveChannelSeries(mainDatabase, listChannel);
            saveSeriesMedia(mainDatabase, listChannel);
            saveChannelContents(mainDatabase, tertiaryDatabase, listChannel);
            saveBookMedia(mainDatabase, listChannel);
            saveChannelWebUrls(mainDatabase, listChannel);
        }
    }

    /**
     * Rewrites each channel's cover list in one transaction. channelToValues fills cv, but
     * replaceChannelCovers clears it before use, so only the covers are written.
     */
    private void saveChannels(MainDatabase db, List<Channel> listChanel, ContentValues cv) {
        db.beginTransaction();
        try {
            for (Channel channel : listChanel) {
                cv = channelToValues(cv, channel);
                replaceChannelCovers(db, cv, channel.channelId, channel.tags);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Saves each series' volumes as web-url items keyed by the series id, inside one transaction.
     */
    private void saveSeriesCategories(MainDatabase db, List<Channel> listChanel) {
        db.beginTransaction();
        try {
            for (Channel channel : listChanel) {
                for (Series cSeries : channel.sections) {
                    getInstance().saveWebUrls(db, cSeries.volumes, cSeries.type);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces a channel's categories and their children. A null or empty list leaves the stored
     * categories untouched instead of clearing them.
     */
    public void saveCategories(MainDatabase db, List<Group> listCatalogue, int channelId) {
        if (listCatalogue != null && !listCatalogue.isEmpty()) {
            // Old rows go first so the inserts below cannot duplicate them.
            db.delete("category_new", "category_channel_id =?", new String[]{String.valueOf(channelId)});
            ContentValues cv = new ContentValues();
            int sz = listCatalogue.size();
            for (int i = 0; i < sz; i++) {
                Group catalogue = listCatalogue.get(i);
                cv.clear();
                cv.put("category_id", catalogue.sequence);
                cv.put("category_app_id", catalogue.parentId);
                cv.put("category_app_identifier", catalogue.code);
                cv.put("category_company_id", catalogue.status);
                cv.put("category_company_identifier", catalogue.label);
                cv.put("category_channel_id", channelId);
                cv.put("category_name", catalogue.note);
                cv.put("category_book_count", catalogue.count);
                cv.put("category_order", catalogue.depth);
                cv.put("category_open_book_count", catalogue.rank);
                cv.put("category_cover_url", catalogue.tag);
                db.insert("category_new", "category_id", cv);
                getInstance().saveCategoryChildren(db, catalogue.children, catalogue.sequence, channelId);
            }
        }
    }

    /**
     * Replaces one category's children; an empty list keeps the old children.
     */
    public void saveCategoryChildren(MainDatabase db, ArrayList<Component> listChildren, int categoryId, int channelId) {
        if (!listChildren.isEmpty()) {

            db.delete("category_child_new", "category_parent_id =? AND category_channel_id =?", new String[]{String.valueOf(categoryId), String.valueOf(channelId)});

            ContentValues cv = new ContentValues();

            for (int i = 0; i < listChildren.size(); i++) {

                Component child = listChildren.get(i);

                cv.clear();
                cv.put("category_child_id", child.sequence);
                cv.put("category_child_app_id", child.groupId);
                cv.put("category_child_app_identifier", child.name);
                cv.put("category_child_company_id", child.type);
                cv.put("category_child_company_identifier", child.content);
                cv.put("category_name", child.path);
                cv.put("category_book_count", child.width);
                cv.put("category_order", child.flag);
                cv.put("category_open_book_count", child.height);
                cv.put("category_parent_id", categoryId);
                cv.put("category_channel_id", channelId);

                db.insert("category_child_new", "category_child_id", cv);
            }
        }
    }

    /**
     * Deletes the channel's covers and inserts the new list; cover_order is the list index, so
     * reading back in cover_order keeps the order.
     */
    private void replaceChannelCovers(MainDatabase db, ContentValues cv, int channelId, List<String> covers) {
        db.delete("channel_cover", "channel_id =?", new String[]{String.valueOf(channelId)});
        for (int i = 0; i < covers.size(); i++) {
            String cover = covers.get(i);
            cv.clear();
            cv.put("channel_id", channelId);
            cv.put("series_channel_cover", cover);
            cv.put("cover_order", i);
            db.insert("channel_cover", "channel_id", cv);
        }
    }

    /**
     * Adds an item to a member's shelf and, on success, broadcasts the change and records a
     * statistic. Returns -1 when the item is already there or any of user, id or type is -1.
     */
    public long addBookAndRecord(MainDatabase mainDatabase, int userId, int id, int type) {
        long ret;
        // The shelf lookup runs before the -1 checks, so it is queried even for -1 arguments.
        if (BookShelfDao.getInstance().existsInShelf(mainDatabase, id, type, userId) == 0 && userId != -1 && id != -1 && type != -1) {
            ret = BookShelfDao.getInstance().addToShelf(mainDatabase, userId, id, type);
        } else {
            ret = -1L;
        }

        if (ret != -1L) {
            if (type == 1) {
                // 图书
                BroadcastHelper.sendAddCollSuccess(id);
            } else {
                // 杂志
                BroadcastHelper.sendSeriesAddCollSuccess(id);
            }
            BroadcastHelper.sendAddCollToBookshelf();

            // Recorded only for a successful add, with the app id from the application info.
            StatisticRecorder.record(id, VVPApplication.instance.appInfo.appId, type);
        }

        return ret;
    }

    /**
     * Loads the member's messages, newest first, attaching the book or series each one points at.
     * Messages of type 1 or 2 whose item no longer loads are left out; other types are always
     * kept.
     */
    public ArrayList<Message2> loadMessages(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, int memberId, int memberType) {
        ArrayList<Message2> listGoneResourceMsg = new ArrayList<>();
        String[] selectArgs = new String[]{String.valueOf(memberId)};
        ArrayList<String> listSeriesBookId = PurchaseDao.getInstance().listSeriesBookIds(mainDatabase);
        Cursor c = mainDatabase.query("message", null, "member_id =?", selectArgs, null, null, "message_time DESC ");
        if (c != null) {
            while (c.moveToNext()) {
                int messageId = c.getInt(c.getColumnIndex("message_id"));
                int readStatus = c.getInt(c.getColumnIndex("message_read_status"));
                long msgTime = c.getLong(c.getColumnIndex("message_time"));
                String msgContent = c.getString(c.getColumnIndex("message_content"));
                String msgTitle = c.getString(c.getColumnIndex("message_title"));
                int appType = c.getInt(c.getColumnIndex("accessory_type"));
                String appContent = c.getString(c.getColumnIndex("accessory_content"));
                String accessory = c.getString(c.getColumnIndex("accessory_accessory"));
                int messagePeriodGoodsId = c.getInt(c.getColumnIndex("message_period_goods_id"));

                // For types 1 and 2 the content is parsed as an id and loaded with an access
                // check; other types yield null.
                BaseItem message = loadBookByCode(mainDatabase, tertiaryDatabase, appType, appContent, listSeriesBookId);

                // Looks up the message's period goods against the loaded item, which may be null.
                PeriodGoods periodGoods = PayFlow.findOrderById(message, messagePeriodGoodsId);

                // types 1 (book) and 2 (series) are only listed when the item is still available
                if ((appType != 1 && appType != 2) || message != null) {
                    listGoneResourceMsg.add(new Message2(messageId, msgContent, msgTitle, msgTime, appType, appContent, accessory, message, readStatus, memberId, memberType, periodGoods));
                }
            }
        }
        mainDatabase.closeCursor(c);
        return listGoneResourceMsg;
    }

    /**
     * Returns null for empty or non-numeric content and for types other than 1 and 2.
     */
    private BaseItem loadBookByCode(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, int appType, String appContent, ArrayList<String> listSeriesBookId) {
        BaseItem msgAppContent = null;
        if (!TextUtils.isEmpty(appContent)) {
            try {
                // Example: type 2 with content "38" loads series 38 with all its books (-1).
                int bookCode = Integer.parseInt(appContent);
                if (appType == 1) {
                    msgAppContent = loadBookDetail(mainDatabase, tertiaryDatabase, bookCode, true, false, listSeriesBookId, false, false);
                } else if (appType == 2) {
                    msgAppContent = loadSeries(mainDatabase, tertiaryDatabase, bookCode, true, false, listSeriesBookId, false, -1);
                }
            } catch (NumberFormatException e) {
                // content that is not an id has no item
            }
        }
        return msgAppContent;
    }

    /**
     * Status 2 marks a message read; countUnreadMessages counts status 1.
     */
    public void setMessageRead(MainDatabase db, int messageId, int memberId) {
        ContentValues cv = new ContentValues();
        cv.put("message_read_status", 2);
        db.update("message", cv, "member_id =? AND message_id =?", new String[]{String.valueOf(memberId), String.valueOf(messageId)});
    }

    /**
     * Counts the member's messages with status 1; 0 when the cursor is null.
     */
    public int countUnreadMessages(MainDatabase db, int memberId) {
        String[] selectArgs = new String[]{String.valueOf(memberId), String.valueOf(1)};
        Cursor c = db.query("message", new String[]{"message_id"}, "member_id =? AND message_read_status =?", selectArgs, null, null, null);
        int ret = c != null ? c.getCount() : 0;
        db.closeCursor(c);
        return ret;
    }

    /*
     * 只保留最近20条搜索记录
     */
    public void clearSearchHistory(MainDatabase db) {
        if (VVPApplication.instance.member != null) {
            String userId = String.valueOf(VVPApplication.instance.member.id);
            // Keeps the member's 20 most recent search words; rows of other members are never
            // touched.
            db.execSql("DELETE FROM search_record WHERE member_id =?  AND search_word NOT IN ( SELECT search_word FROM search_record WHERE member_id =?  ORDER BY search_time DESC LIMIT 20)"
                    , new String[]{userId, userId});
        }
    }

    /**
     * Replaces the whole hot-keyword table: every row is deleted, then the list is inserted in
     * order.
     */
    public void saveSearchKeywords(MainDatabase db, ArrayList<String> listHotSearchKeyword) {
        ContentValues cv = new ContentValues();
        db.delete("search", " 1=1 ", (String[]) null);
        for (int i = 0; i < listHotSearchKeyword.size(); i++) {
            String keyword = listHotSearchKeyword.get(i);
            cv.clear();
            cv.put("search_keyword", keyword);
            db.insert("search", "search_keyword", cv);
        }
    }

    /**
     * Records a search for the signed-in member: an existing word gets a new time, a new word is
     * inserted, so each word is stored once per member.
     */
    public void saveSearchWord(MainDatabase mainDatabase, String searchWord) {
        if (VVPApplication.instance.member != null) {
            ContentValues cv = new ContentValues();
            cv.put("member_id", VVPApplication.instance.member.id);
            cv.put("search_word", searchWord);
            cv.put("search_time", System.currentTimeMillis());

            String[] wArgs = new String[]{String.valueOf(VVPApplication.instance.member.id), searchWord};
            Cursor c = mainDatabase.query("search_record", new String[]{"member_id"}, "member_id =? AND search_word =?", wArgs, null, null, null);
            int c_count = 0;
            if (c != null) {
                c_count = c.getCount();
            }
            mainDatabase.closeCursor(c);

            // The count comes from a query done before the write; cv already holds member, word
            // and time for either branch.
            if (c_count == 0) {
                mainDatabase.insert("search_record", "member_id", cv);
            } else {
                mainDatabase.update("search_record", cv, "member_id =? AND search_word =?", wArgs);
            }
        }
    }

    /**
     * Inserts one row per channel in a single transaction; rows for this location and app were
     * deleted by replaceChannels beforehand.
     */
    private void updateChannels(MainDatabase db, List<Channel> listChannel, ContentValues cv) {
        db.beginTransaction();
        try {
            for (Channel channel : listChannel) {
                cv = channelToValues(cv, channel);
                db.insert("channel", "channel_id", cv);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Saves each service for the user and mirrors its name and url into the matching web_url row.
     * Afterwards removes rows whose service_id is -10086. A null or empty list does nothing.
     */
    public void saveServices(MainDatabase db, ArrayList<ResourceInfo2> listResourceInfo, int userId) {
        if (listResourceInfo != null && !listResourceInfo.isEmpty()) {
            ContentValues cv = new ContentValues();
            for (ResourceInfo2 resourceInfo : listResourceInfo) {
                saveServiceRecord(db, userId, cv, resourceInfo);
                // Uses progress as service type and url as content, matching saveServiceRecord's
                // keys.
                updateWebUrlContent(db, cv, resourceInfo.id, resourceInfo.progress, resourceInfo.name, resourceInfo.url);
            }
            // Runs once after the loop and deletes matching rows for every member.
            db.delete("service", "service_id =?", new String[]{String.valueOf(-10086)});
        }
    }

    /**
     * Returns the series' book ids split into a list; when no row exists an empty string is split.
     */
    public ArrayList<String> loadSeriesBookIds(MainDatabase db, String seriesId) {
        String bookIds = "";
        Cursor c = db.query("series", new String[]{"series_book_id"}, "series_id =?", new String[]{seriesId}, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                bookIds = c.getString(c.getColumnIndex("series_book_id"));
            }
        }
        db.closeCursor(c);
        return PurchaseDao.getInstance().splitToList(bookIds);
    }

    /*
     * 更新用户点赞数据
     * 1.加点赞项到用户点赞记录表
     * 2.刷新该内容项点赞数值
     */
    public void savePraise(MainDatabase mainDatabase, int serviceId, int serviceType, int upCount) {
        // Records the member's praise and raises the item's stored count; nothing happens when
        // nobody is signed in.
        if (VVPApplication.instance.member != null) {
            String serviceIdString = String.valueOf(serviceId);
            String serviceTypeString = String.valueOf(serviceType);
            String memberIdString = String.valueOf(VVPApplication.instance.member.id);
            // 插入点赞数据
            mainDatabase.delete("news_praise", "service_id =? AND service_type =? AND user_id =?", new String[]{serviceIdString, serviceTypeString, memberIdString});
            ContentValues cv = new ContentValues();
            cv.put("service_id", serviceIdString);
            cv.put("service_type", serviceTypeString);
            cv.put("user_id", memberIdString);
            // The delete just before makes this insert keep a single praise row per item and
            // member.
            mainDatabase.insert("news_praise", "service_id", cv);
            // 刷新点赞数值
            cv.clear();
            cv.put("up_count", upCount);
            // The up_count < condition only ever raises the count: stored 12 and new 10 leaves 12.
            mainDatabase.update("web_url", cv
                    , "service_id =? AND service_type =? AND up_count <?"
                    , new String[]{serviceIdString, serviceTypeString, String.valueOf(upCount)});
        }
    }

    /*
     * 查询用户是否对该内容项点赞过
     */
    public boolean isPraised(MainDatabase mainDatabase, int serviceId, int serviceType) {
        // False when nobody is signed in or the cursor is null.
        Member loginUser = VVPApplication.instance.member;
        boolean isPraised = false;
        if (loginUser != null) {
            String serviceIdString = String.valueOf(serviceId);
            String serviceTypeString = String.valueOf(serviceType);
            String userIdString = String.valueOf(VVPApplication.instance.member.id);
            Cursor c = mainDatabase.query("news_praise", null, "service_id =? AND service_type =? AND user_id =?", new String[]{serviceIdString, serviceTypeString, userIdString}, null, null, null);
            if (c != null) {
                isPraised = c.getCount() != 0;
            }
            mainDatabase.closeCursor(c);
        }
        return isPraised;
    }

    /**
     * Upserts web-url items for one series id and refreshes the service rows they point at. An
     * empty list does nothing, not even the relation update.
     */
    public void saveWebUrls(MainDatabase db, ArrayList<BookData> listWebUrl, int seriesTableId) {
        if (!listWebUrl.isEmpty()) {
            ContentValues cv = new ContentValues();
            int sz = listWebUrl.size();

            // The relation rows are replaced before the items themselves are written.
            WebUrlSeriesDao.getInstance().replaceWebUrlSeries(db, seriesTableId, listWebUrl);
            for (int i = 0; i < sz; i++) {
                BookData webUrl = listWebUrl.get(i);
                cv = webUrlToValues(cv, webUrl);

                String[] wArgs = new String[]{String.valueOf(webUrl.id), String.valueOf(webUrl.serviceId), String.valueOf(webUrl.serviceType)};
                // The key is id plus service id and type; a matching row is updated, otherwise one
                // is inserted.
                if (existsWebUrl(db, "id =? AND service_id =? AND service_type =?", wArgs)) {
                    db.update("web_url", cv, "id =? AND service_id =? AND service_type =?", wArgs);
                } else {
                    db.insert("web_url", "id", cv);
                }

                // This clears cv; the next iteration rebuilds it in webUrlToValues, so the order
                // of these steps must stay.
                updateWebUrlService(db, cv, webUrl);

            }
        }
    }

    /**
     * 保存消息到数据库
     */
    public void saveMessages(MainDatabase mainDatabase, ArrayList<Message2> listMessage, int userId) {
        // Inserts each message as a new row; an empty list skips the inserts but the series
        // records below are still saved.
        if (!listMessage.isEmpty()) {
            ContentValues cv = new ContentValues();
            int sz = listMessage.size();
            for (int i = 0; i < sz; i++) {
                Message2 message = listMessage.get(i);

                cv.clear();
                cv.put("member_id", message.memberId);
                cv.put("member_type", message.memberType);
                cv.put("message_read_status", message.readStatus);
                cv.put("message_content", message.content);
                cv.put("message_title", message.title);
                cv.put("message_id", message.id);
                cv.put("message_time", message.time);
                cv.put("accessory_type", message.accessoryType);
                cv.put("accessory_content", message.accessoryContent);
                cv.put("accessory_accessory", message.accessory);
                // Without period goods the column is left out and takes its default.
                if (message.periodGoods != null) {
                    cv.put("message_period_goods_id", message.periodGoods.id);
                }

                mainDatabase.insert("message", "member_id", cv);

            }
        }
        PurchaseDao.getInstance().saveSeriesRecords(mainDatabase, listMessage, userId);
    }

    /**
     * Sets the open-book count on a child category (type 1) or a category (type 2); other types do
     * nothing.
     */
    public void updateCategoryOpenCount(MainDatabase mainDatabase, int id, int openCount, int type) {
        String whereClause;
        String[] whereArgs;
        String tableName;

        ContentValues cv = new ContentValues();

        if (type == 1) {

            tableName = "category_child_new";
            cv.put("category_open_book_count", openCount);
            whereClause = "category_child_id =?";
            whereArgs = new String[] { String.valueOf(id) };

        } else if (type == 2) {

            tableName = "category_new";
            cv.put("category_open_book_count", openCount);
            whereClause = "category_id =?";
            whereArgs = new String[] { String.valueOf(id) };

        } else {

            return;

        }

        mainDatabase.update(tableName, cv, whereClause, whereArgs);
    }

    /**
     * 删除阅读记录
     */
    public void deleteReadRecords(MainDatabase mainDatabase, ArrayList<Integer> listBookId) {
        // Deletes the signed-in member's reading positions for each given book; nothing happens
        // when nobody is signed in.
        if (VVPApplication.instance.member != null) {
            for (Integer bookId : listBookId) {
                mainDatabase.delete("read_record", "book_id =? AND member_id =?",
                        new String[]{String.valueOf(bookId), String.valueOf(VVPApplication.instance.member.id)});
            }
        }
    }

    /**
     * 根据书籍类型加载书籍扩展信息，默认为电子书阅读记录
     */
    public Object[] loadBookExtra(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, int bookUniversalId, int type) {
        // Returns a two-element array read by cursorToBook as an Integer count and a Float
        // progress. The branch is chosen by ItemTypes: one kind uses the epub record, two kinds
        // use course progress, and the rest use the last page with progress 0.
        Object[] extra = new Object[2];
        if (ItemTypes.isTypeOne(type)) {
            return ContentDao2.getInstance().queryEpubReadRecord(tertiaryDatabase, bookUniversalId, VVPApplication.instance.member.id);
        }
        // Example: a type that is neither of these two kinds returns the stored last page and
        // 0.0f.
        if (!ItemTypes.isTypeFour(type) && !ItemTypes.isTypeThirteen(type)) {
            // 电子书阅读记录
            extra[0] = getLastPage(mainDatabase, bookUniversalId);
            extra[1] = 0.0f;
            return extra;
        }
        // Course progress is looked up for the signed-in member's id.
        return ContentDao2.getInstance().getCourseProgressById(tertiaryDatabase, bookUniversalId, VVPApplication.instance.member.id);
    }

    /**
     * 加载电子书阅读记录
     */
    private int getLastPage(MainDatabase mainDatabase, int bookId) {
        // Returns the member's last read page, 0 when nobody is signed in or no record exists;
        // with several rows the last one read wins.
        int lastPageNo = 0;
        Member member = VVPApplication.instance.member;
        if (member != null) {
            String[] selectionArgs = new String[2];
            selectionArgs[0] = String.valueOf(bookId);
            selectionArgs[1] = String.valueOf(VVPApplication.instance.member.id);
            Cursor cursor = mainDatabase.query("read_record", new String[]{"last_page_no"}, "book_id =? AND member_id =?", selectionArgs, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    lastPageNo = cursor.getInt(cursor.getColumnIndex("last_page_no"));
                }
            }
            mainDatabase.closeCursor(cursor);
        }
        return lastPageNo;
    }
}
