/*
 * Reads and writes channel rows, their ordered cover names, groups and components in one encrypted
 * database per library, through a singleton that keeps one MicrolibDbManager per id. The public
 * entry points get a manager with getCache, open a session with getMicrolibDatabase and run a
 * private query or replace helper. They release the manager in a finally block and print and
 * swallow any exception. Reading goes from queryChannels to readChannels, which calls
 * loadCoverNames and the group and component DAOs for each row. Writing deletes the location's
 * channels, then inserts rows, covers, groups and components in that order.
 */
package com.bravano.vvportal.microlib.db;

import android.content.ContentValues;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.microlib.dao.ComponentDao;
import com.bravano.vvportal.microlib.dao.GroupDao;
import com.bravano.vvportal.microlib.model.CacheEntry;
import com.bravano.vvportal.microlib.model.CacheKey;
import com.bravano.vvportal.model.Channel;

import net.sqlcipher.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads and stores micro library channels and their covers, one database per library.
 * */

public class ChannelRepository {

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a
     * half-built instance.
     */
    private volatile static ChannelRepository instance;
    private ChannelRepository() {}

    public static ChannelRepository getInstance() {
        if (instance == null) {
            synchronized (ChannelRepository.class) {
                if (instance == null) {
                    instance = new ChannelRepository();
                }
            }
        }
        return instance;
    }

    /**
     * Holds one manager per id, created lazily and guarded by getCache's lock; nothing in this
     * class removes entries, so each manager lives as long as the singleton.
     */
    private HashMap<Integer, MicrolibDbManager> dbCache = new HashMap<>();

    /**
     * Returns the cached manager for the id, or builds one on the path from
     * CacheFileUtils.getMlDbFile and caches it; synchronized so two threads asking for a new id
     * share one manager.
     */
    public synchronized MicrolibDbManager getCache(int appId) {
        MicrolibDbManager manager = dbCache.get(appId);

        if (manager == null) {
            File file = CacheFileUtils.getMlDbFile(appId);
            String path = file.getAbsolutePath();
            manager = new MicrolibDbManager(path);
            dbCache.put(appId, manager);
        }

        return manager;
    }

    /**
     * Returns the channels of one location and app id sorted by channel_order, or an empty list
     * when the query gives no cursor, so callers never get null.
     */
    private List<Channel> queryChannels(MicrolibDatabase database, int channelLocation, int appId) {
        List<Channel> list = null;
        Cursor cursor = database.query("channel", null,
                "channel_location =? AND channel_app_id =?",
                new String[]{String.valueOf(channelLocation), String.valueOf(appId)}, null, null,
                "channel_order");
        if (cursor != null) {
            list = readChannels(database, cursor);
        }
        database.closeCursor(cursor);

        return list == null ? new ArrayList<>() : list;
    }

    /**
     * Builds one Channel per row, with its groups, components and cover names loaded from the same
     * database, then reorders by the type 99 rule below; a null related list becomes empty, so
     * Channel always gets non-null lists.
     */
    private List<Channel> readChannels(MicrolibDatabase database, Cursor cursor) {
        List<Channel> channels = new ArrayList<>();
        while (cursor.moveToNext()) {
            int channelId = cursor.getInt(cursor.getColumnIndex("channel_id"));
            String channelName = cursor.getString(cursor.getColumnIndex("channel_name"));
            int channelType = cursor.getInt(cursor.getColumnIndex("channel_type"));
            int companyId = cursor.getInt(cursor.getColumnIndex("channel_company"));
            int appId = cursor.getInt(cursor.getColumnIndex("channel_app_id"));
            String appIdentifier = cursor.getString(cursor.getColumnIndex("channel_app_identifier"));
            String companyIdentifier = cursor.getString(cursor.getColumnIndex("channel_company_identifier"));
            int order = cursor.getInt(cursor.getColumnIndex("channel_order"));
            String seriesId = cursor.getString(cursor.getColumnIndex("channel_series_id"));
            int channelLocation = cursor.getInt(cursor.getColumnIndex("channel_location"));
            int showType = cursor.getInt(cursor.getColumnIndex("channel_show_type"));
            int showInClient = cursor.getInt(cursor.getColumnIndex("channel_show_in_client"));
            String channelIdentifier = cursor.getString(cursor.getColumnIndex("channel_identifier"));
            int channelPageLineCount = cursor.getInt(cursor.getColumnIndex("channel_page_line_count"));
            int channelTopSplitPhone = cursor.getInt(cursor.getColumnIndex("channel_top_split_phone"));
            int channelTopSplitPad = cursor.getInt(cursor.getColumnIndex("channel_top_split_pad"));
            int channelTopSplitPadLand = cursor.getInt(cursor.getColumnIndex("channel_top_split_pad_land"));
            String channelSecondName = cursor.getString(cursor.getColumnIndex("channel_second_name"));
            int channelInsideSplitPhone = cursor.getInt(cursor.getColumnIndex("channel_inside_split_phone"));
            int channelInsideSplitPad = cursor.getInt(cursor.getColumnIndex("channel_inside_split_pad"));
            int channelInsideSplitPadLand = cursor.getInt(cursor.getColumnIndex("channel_inside_split_pad_land"));
            int viewCount = cursor.getInt(cursor.getColumnIndex("view_count"));
            int viewCountStatus = cursor.getInt(cursor.getColumnIndex("view_count_status"));
            int showStyle = cursor.getInt(cursor.getColumnIndex("channel_show_style"));
            int inPage = cursor.getInt(cursor.getColumnIndex("in_page"));
            int topSplit = cursor.getInt(cursor.getColumnIndex("top_split"));
            int modelPc = cursor.getInt(cursor.getColumnIndex("model_pc"));
            int modelPhone = cursor.getInt(cursor.getColumnIndex("model_phone"));
            int colorPhone = cursor.getInt(cursor.getColumnIndex("color_phone"));
            String logoPhone = cursor.getString(cursor.getColumnIndex("logo_phone"));

            // These lookups run for each row while the channel cursor is still open, so every
            // channel adds its own group, component and cover queries.
            List<CacheEntry> groups = GroupDao.getInstance().queryByChannel(database, channelId);
            List<CacheKey> components = ComponentDao.getInstance().queryByChannel(database, channelId);
            ArrayList<String> tags = loadCoverNames(database, channelId);

            if (groups == null) groups = new ArrayList<>();
            if (components == null) components = new ArrayList<>();
            if (tags == null) tags = new ArrayList<>();

            Channel ch = new Channel(channelId, companyId, companyIdentifier, appIdentifier, channelType,
                    channelName, showType, showInClient, order, seriesId, channelIdentifier, channelPageLineCount,
                    channelTopSplitPhone, channelTopSplitPad, channelTopSplitPadLand, channelInsideSplitPhone, channelInsideSplitPad,
                    channelInsideSplitPadLand, channelSecondName, viewCount, viewCountStatus, showStyle,
                    new ArrayList<>(), new ArrayList<>(),
                    inPage, topSplit, modelPc, modelPhone, colorPhone, logoPhone, groups, components, appId, channelLocation, tags);

            // A type 99 channel goes first; with endValue 1 it ends the reading
            if (ch.type == 99) {
                // Later type 99 rows also go to index 0, in front of earlier ones. Example: A
                // (type 5) then B (type 99, endValue 0) gives [B, A], with B retyped to 9902.
                channels.add(0, ch);

                // With endValue 1 the channel becomes 9901 and later rows are not read; rows read
                // before it stay until the trim below.
                if (ch.endValue == 1) {
                    ch.type = 9901;
                    break;
                } else {
                    ch.type = 9902;
                }
            } else {
                channels.add(ch);
            }
        }

        // Whatever channel is first, if its endValue is 1 the result shrinks to that one channel.
        // Example: A (type 5) then B (type 99, endValue 1) is [B, A] after the loop and [B] after
        // this step.
        if (!channels.isEmpty()) {
            Channel ch = channels.get(0);
            if (ch.endValue == 1 && channels.size() != 1) {
                channels.clear();
                channels.add(ch);
            }
        }

        return channels;
    }

    /**
     * Returns one channel's cover names in cover_order, the order saveCoverList writes them; the
     * list is empty, not null, when nothing matches or no cursor comes back.
     */
    private ArrayList<String> loadCoverNames(MicrolibDatabase database, int channelId) {
        ArrayList<String> list = new ArrayList<>();

        Cursor cursor = database.query("channel_cover", new String[]{"series_channel_cover"},
                "channel_id =?", new String[]{String.valueOf(channelId)},
                null, null, "cover_order");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(cursor.getColumnIndex("series_channel_cover")));
            }
        }

        database.closeCursor(cursor);
        return list;
    }

    /**
     * Old covers are deleted first so a shorter list leaves no stale rows, then each name is
     * inserted with its list index as cover_order. Example: ["x", "y"] gives rows (x, 0) and (y,
     * 1). The passed values object is reused as scratch space.
     */
    private void saveCoverList(MicrolibDatabase database, ContentValues values, int channelId, List<String> list) {
        database.delete("channel_cover", "channel_id =?",
                new String[]{
                        String.valueOf(channelId)
                });

        for (int i = 0; i < list.size(); i++) {
            String value = list.get(i);
            // Cleared every time so columns from the previous cover or from the caller never carry
            // into this insert.
            values.clear();
            values.put("channel_id", channelId);
            values.put("series_channel_cover", value);
            values.put("cover_order", i);
            database.insert("channel_cover", "channel_id", values);
        }
    }

    /**
     * Returns one integer column of every row in the table, in query order, or an empty list when
     * there is no cursor.
     */
    public List<Integer> queryIntColumn(MicrolibDatabase database, String table, String column) {
        List<Integer> list = new ArrayList<>();
        Cursor cursor = database.query(table, new String[]{column}, null, null, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(cursor.getInt(cursor.getColumnIndex(column)));
            }
        }

        database.closeCursor(cursor);
        return list;
    }

    /**
     * Opens the library's database with the tag from DemoTool.getSearchData, then reads location 1
     * for the fixed app id below, not for an id taken from the arguments. Any exception is printed
     * and yields an empty list, and release runs in every case.
     */
    public List<Channel> getChannels(int libId, String keywords) {
        MicrolibDbManager manager = getCache(libId);
        MicrolibDatabase database = manager.getMicrolibDatabase(DemoTool.getSearchData(libId, keywords));
        List<Channel> list = null;

        try {
            list = queryChannels(database, 1, 1530151114);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            manager.release();
        }

        return list == null ? new ArrayList<>() : list;
    }

    /**
     * The location's old channels are deleted before anything is inserted, so an empty list just
     * clears them; on the non-empty path one ContentValues is shared by the save helpers.
     */
    private void replaceChannels(MicrolibDatabase database, List<Channel> list, int location, int appId) {
        database.delete("channel",
                "channel_location =? AND channel_app_id =?", new String[]{
                        String.valueOf(location),
                        String.valueOf(appId)
                });

        if (!list.isEmpty()) {
            ContentValues values = new ContentValues();
            // Rows and covers each commit in their own transaction, so a failure while saving
            // covers does not undo the rows already inserted.
            saveChannelRows(database, list, values);

            saveChannelCovers(database, list, values);
            GroupDao.getInstance().saveChannelGroups(database, list);
            ComponentDao.getInstance().saveChannelComponents(database, list);
        }
    }

    /**
     * Inserts every channel in one transaction: setTransactionSuccessful is reached only if all
     * inserts finish; otherwise endTransaction in finally rolls them all back.
     */
    private void saveChannelRows(MicrolibDatabase database, List<Channel> list, ContentValues values) {
        database.beginTransaction();
        try {
            for (Channel channel : list) {
                values = ContentDao.getInstance().channelToValues(values, channel);
                database.insert("channel", "channel_id", values);
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Writes each channel's tags as its covers in one transaction, under the same
     * commit-or-roll-back rule as saveChannelRows.
     */
    private void saveChannelCovers(MicrolibDatabase database, List<Channel> list, ContentValues values) {
        database.beginTransaction();
        try {
            for (Channel channel : list) {
                values = ContentDao.getInstance().channelToValues(values, channel);
                saveCoverList(database, values, channel.channelId, channel.tags);
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Replaces the stored channels of a location and app id.
     *
     * @param libId The ID of the microlibrary
     * @param keyword passed to DemoTool.getSearchData when opening the database
     * @param list channel list
     * @param location channel location
     * @param appId channel appId
     * */
    public void replaceChannelsInDb(int libId, String keyword, List<Channel> list, int location, int appId) {
        MicrolibDbManager manager = getCache(libId);
        MicrolibDatabase database = manager.getMicrolibDatabase(DemoTool.getSearchData(libId, keyword));

        // Exceptions from any step are printed and dropped, so callers get no sign of a failed
        // replace; release in finally frees the session either way.
        try {
            replaceChannels(database, list, location, appId);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            manager.release();
        }
    }
}
