/*
 * Caches the groups of each channel in the micro_lib_group table and reads them back as CacheEntry
 * objects, each carrying its item list. Saving a group also saves its items through GroupItemDao.
 * The transactional path adds the channel-to-group link rows through ChannelGroupDao. There are
 * three ways in. saveChannelGroups uses the caller's database inside one transaction.
 * saveGroupsSync opens a database from the ChannelRepository cache and releases it afterwards.
 * saveGroupsAsync runs saveGroupsSync on the io scheduler. queryByChannel joins through
 * rel_channel_group and loads the items of each group through ItemDao.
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
import com.bravano.vvportal.microlib.model.CacheEntry;
import com.bravano.vvportal.microlib.model.ChannelInfo;
import com.bravano.vvportal.model.Channel;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;

public class GroupDao {
    private volatile static GroupDao instance;

    private GroupDao() {

    }

    /**
     * Clears and refills the shared ContentValues. intr1, intr2 and channelCoverUrl are added only
     * when they are non-null. On an update, a null one leaves the stored value untouched. On an
     * insert, it falls back to the column default ''. Every other field is always written.
     */
    private ContentValues groupValues(ContentValues cv, CacheEntry group) {
        cv.clear();
        cv.put("group_id", group.groupId);
        cv.put("group_identify", group.groupIdentify);
        cv.put("library_id", group.libraryId);
        cv.put("group_name", group.name);
        cv.put("group_desc", group.description);
        cv.put("group_online", group.online);
        cv.put("group_deleted", group.deleted);
        cv.put("create_time", group.createTime);
        cv.put("update_time", group.updateTime);
        cv.put("group_filter_type", group.filterType);
        cv.put("group_param", group.param);
        cv.put("group_cover_url", group.coverUrl);
        cv.put("group_cover_pad_x_url", group.coverPadXUrl);
        cv.put("group_cover_pad_y_url", group.coverPadYUrl);
        cv.put("company_id", group.companyId);
        cv.put("channel_id", group.channelId);
        cv.put("group_order", group.groupOrder);
        if (group.intr1 != null) {
            cv.put("intr1", group.intr1);
        }
        if (group.intr2 != null) {
            cv.put("intr2", group.intr2);
        }
        if (group.channelCoverUrl != null) {
            cv.put("channel_cover_url", group.channelCoverUrl);
        }
        return cv;
    }


    public static GroupDao getInstance() {
        if (instance == null) {
            synchronized (GroupDao.class) {
                if (instance == null) {
                    instance = new GroupDao();
                }
            }
        }
        return instance;
    }

    /**
     * Works like the component upsert, keyed on group_id, with the saved ids read once before the
     * loop. An empty list returns at once, so no group items are saved for it either.
     */
    private void saveGroups(MicrolibDatabase db, List<CacheEntry> groups) {
        if (groups.isEmpty()) {
            return;
        }
        ContentValues cv = new ContentValues();
        int fetched = groups.size();
        // Loads the group_id column of the whole table, across all channels and libraries.
        List<Integer> mSavedGroupIds = ChannelRepository.getInstance().queryIntColumn(db, "micro_lib_group", "group_id");

        for (int i = 0; i < fetched; i++) {
            CacheEntry group = groups.get(i);
            cv = groupValues(cv, group);
            if (mSavedGroupIds.contains(group.groupId)) {
                db.update("micro_lib_group", cv, "group_id =?", new String[]{String.valueOf(group.groupId)});
            } else {
                db.insert("micro_lib_group", "group_id", cv);
            }
            // Runs for every group after its row is written, whether that row was updated or
            // inserted.
            GroupItemDao.getInstance().saveGroupItems(db, group);
        }
    }

    public List<CacheEntry> queryByChannel(MicrolibDatabase db, int channelId) {
        List<CacheEntry> groupList = new ArrayList<>();
        // This is an inner join, so a group with no rel_channel_group row for this channel is left
        // out. A group linked to the channel twice is returned twice. Rows are sorted by the link
        // table's group_order, not by the group_order stored on the group row.
        String sql = "SELECT g.* FROM micro_lib_group AS g " +
                " JOIN rel_channel_group AS r " +
                " ON " + " g.group_id =  r.group_id WHERE r.channel_id =? ORDER BY " + " r.group_order";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(channelId)});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("group_id"));
                String groupIdentify = cursor.getString(cursor.getColumnIndex("group_identify"));
                int appId = cursor.getInt(cursor.getColumnIndex("library_id"));
                String name = cursor.getString(cursor.getColumnIndex("group_name"));
                String description = cursor.getString(cursor.getColumnIndex("group_desc"));
                int online = cursor.getInt(cursor.getColumnIndex("group_online"));
                int deleted = cursor.getInt(cursor.getColumnIndex("group_deleted"));
                long createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
                long updateTime = cursor.getLong(cursor.getColumnIndex("update_time"));
                int filterType = cursor.getInt(cursor.getColumnIndex("group_filter_type"));
                String param = cursor.getString(cursor.getColumnIndex("group_param"));
                String coverUrl = cursor.getString(cursor.getColumnIndex("group_cover_url"));
                String coverUrlPadX = cursor.getString(cursor.getColumnIndex("group_cover_pad_x_url"));
                String coverUrlPadY = cursor.getString(cursor.getColumnIndex("group_cover_pad_y_url"));

                String intr1 = cursor.getString(cursor.getColumnIndex("intr1"));
                String intr2 = cursor.getString(cursor.getColumnIndex("intr2"));
                int groupOrder = cursor.getInt(cursor.getColumnIndex("group_order"));
                int companyId = cursor.getInt(cursor.getColumnIndex("company_id"));
                String channelCoverUrl = cursor.getString(cursor.getColumnIndex("channel_cover_url"));
                // Runs one more query on the same database for each group, while this cursor is
                // still open.
                List<ChannelInfo> itemList = ItemDao.getInstance().loadItems(db, id);

                // channelId is taken from the argument, so the group row's own channel_id column
                // is not read.
                groupList.add(new CacheEntry(id, groupIdentify, appId, name, description, online, deleted, createTime, updateTime, filterType
                        , param, coverUrl, coverUrlPadX, coverUrlPadY, companyId, channelId, groupOrder, channelCoverUrl, intr1, intr2, itemList));
            }
        }
        db.closeCursor(cursor);
        return groupList;
    }

    /**
     * Fire-and-forget. saveGroupsSync catches its own exceptions, so ErrorLogger::log only sees
     * errors raised outside that try.
     */
    @SuppressLint("CheckResult")
    public void saveGroupsAsync(int appId, String channelIdentify, List<CacheEntry> groups) {
        Completable.create(e -> {
            saveGroupsSync(appId, channelIdentify, groups);
        }).subscribeOn(Schedulers.io()).subscribe(() -> {

        }, ErrorLogger::log);
    }

    /**
     * Within each channel, the group rows and their items are saved before the channel-group link
     * rows. All channels commit together, or roll back together if any step throws.
     */
    public void saveChannelGroups(MicrolibDatabase db, List<Channel> channels) {
        try {
            db.beginTransaction();
            for (Channel channel : channels) {
                saveGroups(db, channel.groupList);
                ChannelGroupDao.getInstance().saveChannelGroups(db, channel);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * saveGroups runs here without a transaction of its own. An exception is printed and
     * swallowed, so any rows written before the failure stay in place. The cache helper is
     * released in every case.
     */
    public void saveGroupsSync(int appId, String channelIdentify, List<CacheEntry> groups) {
        MicrolibDbManager cacheOpenHelper = ChannelRepository.getInstance().getCache(appId);
        MicrolibDatabase db = cacheOpenHelper.getMicrolibDatabase(DemoTool.getSearchData(appId, channelIdentify));
        try {
            saveGroups(db, groups);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cacheOpenHelper.release();
        }
    }
}
