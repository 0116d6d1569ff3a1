/*
 * Caches library items in the micro_lib_item table and reads them back, either as a group's
 * ordered members or as a member's favourites. The public methods that take libraryId and
 * dataVersion open the library's database through ChannelRepository's manager, do their work, and
 * release the manager in a finally block; loadItems instead works on a database the caller already
 * holds. Writes go through saveItems, which updates rows whose item_id already exists and inserts
 * the rest, with toValues mapping fields to columns; reads go through queryItems, which maps each
 * row back to a ChannelInfo.
 */
package com.bravano.vvportal.microlib.dao;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.content.ContentValues;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.microlib.db.ChannelRepository;
import com.bravano.vvportal.microlib.db.MicrolibDatabase;
import com.bravano.vvportal.microlib.db.MicrolibDbManager;
import com.bravano.vvportal.microlib.model.ChannelInfo;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;

public class ItemDao {
    private static volatile ItemDao sInstance;

    private ItemDao() {
    }

    /**
     * Double-checked locking on a volatile field, so only one instance is created even when
     * threads race here.
     */
    public static ItemDao getInstance() {
        if (sInstance == null) {
            synchronized (ItemDao.class) {
                if (sInstance == null) {
                    sInstance = new ItemDao();
                }
            }
        }
        return sInstance;
    }

    /**
     * Runs saveItemsSync on RxJava's io scheduler and returns at once; the returned Disposable is
     * dropped, hence the lint suppression, and errors reaching the subscriber go to
     * ErrorLogger.log.
     */
    @SuppressLint("CheckResult")
    public void saveItemsAsync(final int libraryId, final String dataVersion, final List<ChannelInfo> list) {
        Completable
                .create(emitter -> saveItemsSync(libraryId, dataVersion, list))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> {
                }, ErrorLogger::log);
    }

    public void saveItemsSync(int libraryId, String dataVersion, List<ChannelInfo> list) {
        // The getMicrolibDatabase call is paired with manager.release in the finally block, so the
        // manager is released even when saving throws; failures are printed, not rethrown.
        MicrolibDbManager manager = ChannelRepository.getInstance().getCache(libraryId);
        String dbName = DemoTool.getSearchData(libraryId, dataVersion);
        MicrolibDatabase md = manager.getMicrolibDatabase(dbName);
        try {
            saveItems(md, list);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            manager.release();
        }
    }

    private void saveItems(MicrolibDatabase db, List<ChannelInfo> list) {
        if (list != null && !list.isEmpty()) {
            int size = list.size();
            ContentValues cv = new ContentValues();
            // Existing ids are read once before the loop, so choosing between update and insert
            // costs one list lookup per item rather than a query.
            List<Integer> existedIDs = ChannelRepository.getInstance()
                    .queryIntColumn(db, "micro_lib_item", "item_id");
            for (int index = 0; index < size; index++) {
                ChannelInfo item = list.get(index);
                cv = toValues(cv, item);
                if (existedIDs.contains(item.id)) {
                    db.update(
                            "micro_lib_item",
                            cv,
                            "item_id =?",
                            new String[]{String.valueOf(item.id)});
                } else {
                    db.insert("micro_lib_item", "item_id", cv);
                }
            }
        }
    }

    /**
     * Clearing first matters because the last four columns are only put when not -1: if item A has
     * groupId 5 and the next item B has groupId -1, without clear B's row would also get group_id
     * 5.
     */
    private ContentValues toValues(final ContentValues cv, final ChannelInfo item) {
        cv.clear();
        cv.put("item_id", item.id);
        cv.put("item_identify", item.identify);
        cv.put("item_number", item.number);
        cv.put("item_name", item.name);
        cv.put("item_desc", item.description);
        cv.put("library_id", item.libraryId);
        cv.put("sub_id", item.subId);
        cv.put("item_online", item.online);
        cv.put("item_deleted", item.deleted);
        cv.put("create_time", item.createTime);
        cv.put("update_time", item.updateTime);
        if (item.companyId != -1) {
            cv.put("company_id", item.companyId);
        }
        if (item.groupId != -1) {
            cv.put("group_id", item.groupId);
        }
        if (item.relType != -1) {
            cv.put("rel_type", item.relType);
        }
        if (item.relOrder != -1) {
            cv.put("rel_order", item.relOrder);
        }
        return cv;
    }

    /**
     * The caller owns db and must release it, since this method opens and releases nothing;
     * r.ITEM_id is the column GroupItemDao.saveGroupItems writes.
     */
    public List<ChannelInfo> loadItems(final MicrolibDatabase db, final int channelId) {
        // the items of a group (GroupDao passes the group id), in their order within the group
        return queryItems(db,
                "SELECT i.* FROM rel_group_item AS r JOIN micro_lib_item AS i ON i.item_id =  r.ITEM_id WHERE r.group_id =? ORDER BY  r.item_order",
                new String[]{String.valueOf(channelId)});
    }

    /**
     * Returns the member's favourite items in this library, newest add_time first, joining on both
     * item_id and library_id; the result is null if the query throws, otherwise a list that may be
     * empty.
     */
    public List<ChannelInfo> fetchFavItems(final int libraryId, final String dataVersion, final int memberId) {
        MicrolibDbManager manager = ChannelRepository.getInstance().getCache(libraryId);
        String dbName = DemoTool.getSearchData(libraryId, dataVersion);
        MicrolibDatabase md = manager.getMicrolibDatabase(dbName);
        List<ChannelInfo> list = null;
        try {
            list = queryItems(md,
                    "SELECT i.* FROM micro_lib_fav AS f JOIN micro_lib_item AS i ON i.item_id =  f.item_id AND  i.library_id =  f.library_id WHERE f.member_id =? AND  f.library_id =? ORDER BY  f.add_time DESC ",
                    new String[]{String.valueOf(memberId), String.valueOf(libraryId)});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            manager.release();
        }
        return list;
    }

    private List<ChannelInfo> queryItems(MicrolibDatabase db, String sql, String[] selectionArgs) {
        List<ChannelInfo> list = new ArrayList<>();
        // Columns are looked up by name on each row, so the SQL must select every micro_lib_item
        // column read below, as both callers do with i.*.
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int itemID = cursor.getInt(cursor.getColumnIndex("item_id"));
                String itemIdentify = cursor.getString(cursor.getColumnIndex("item_identify"));
                int itemNumber = cursor.getInt(cursor.getColumnIndex("item_number"));
                String itemName = cursor.getString(cursor.getColumnIndex("item_name"));
                String itemDesc = cursor.getString(cursor.getColumnIndex("item_desc"));
                int itemLibraryID = cursor.getInt(cursor.getColumnIndex("library_id"));
                int subID = cursor.getInt(cursor.getColumnIndex("sub_id"));
                int itemOnline = cursor.getInt(cursor.getColumnIndex("item_online"));
                int itemDeleted = cursor.getInt(cursor.getColumnIndex("item_deleted"));
                long createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
                long updateTime = cursor.getLong(cursor.getColumnIndex("update_time"));
                int companyID = cursor.getInt(cursor.getColumnIndex("company_id"));
                int groupID = cursor.getInt(cursor.getColumnIndex("group_id"));
                int relType = cursor.getInt(cursor.getColumnIndex("rel_type"));
                int relOrder = cursor.getInt(cursor.getColumnIndex("rel_order"));

                list.add(new ChannelInfo(
                        itemID,
                        itemIdentify,
                        itemNumber,
                        itemName,
                        itemDesc,
                        itemLibraryID,
                        subID,
                        itemOnline,
                        itemDeleted,
                        createTime,
                        updateTime,
                        companyID,
                        groupID,
                        relType,
                        relOrder,
                        1,
                        null
                ));
            }
        }
        // Reached after the loop whether or not the cursor was null; an empty result gives an
        // empty list, never null.
        db.closeCursor(cursor);
        return list;
    }
}
