/*
 * Caches the component rows of each channel in the "component" table of a MicrolibDatabase and
 * reads them back as CacheKey objects. saveChannelComponents opens one transaction and passes each
 * channel's component list to saveComponents. saveComponents reads the stored component_id values
 * once, then updates or inserts each component, refilling a single ContentValues through
 * componentValues. queryByChannel returns one channel's rows sorted by group_order, highest first.
 * The caller supplies the database, and the singleton holds no other state.
 */
package com.bravano.vvportal.microlib.dao;

import android.content.ContentValues;

import com.bravano.vvportal.microlib.db.ChannelRepository;
import com.bravano.vvportal.microlib.db.MicrolibDatabase;
import com.bravano.vvportal.microlib.model.CacheKey;
import com.bravano.vvportal.model.Channel;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;

public class ComponentDao {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private volatile static ComponentDao instance;

    private ComponentDao() {

    }

    /**
     * Clears the caller's ContentValues and fills it with all 17 columns of the component, then
     * returns that same object, so one instance can be reused across a whole batch.
     */
    private ContentValues componentValues(ContentValues cv, CacheKey component) {
        cv.clear();
        cv.put("component_id", component.componentId);
        cv.put("component_identify", component.componentIdentify);
        cv.put("component_name", component.componentName);
        cv.put("component_comment", component.componentComment);
        cv.put("component_place_holder", component.componentPlaceHolder);
        cv.put("component_type", component.componentType);
        cv.put("search_type", component.searchType);
        cv.put("search_scope", component.searchScope);
        cv.put("search_config", component.searchConfig);
        cv.put("create_time", component.createTime);
        cv.put("update_time", component.updateTime);
        cv.put("library_id", component.libraryId);
        cv.put("company_id", component.companyId);
        cv.put("channel_id", component.channelId);
        cv.put("group_id", component.groupId);
        cv.put("group_order", component.groupOrder);
        cv.put("channel_cover_url", component.channelCoverUrl);
        return cv;
    }


    /**
     * Double-checked locking: the unsynchronized first check skips the lock once the instance
     * exists, and the second check inside the lock stops two racing threads from each creating
     * one.
     */
    public static ComponentDao getInstance() {
        if (instance == null) {
            synchronized (ComponentDao.class) {
                if (instance == null) {
                    instance = new ComponentDao();
                }
            }
        }
        return instance;
    }

    /**
     * Does an upsert keyed on component_id, and an empty list returns before any query is run. The
     * saved ids are read once, before the loop, and the loop does not add to them. So if an id not
     * yet stored appears twice in the list, both copies are inserted as separate rows.
     */
    private void saveComponents(MicrolibDatabase db, List<CacheKey> components) {
        if (components.isEmpty()) {
            return;
        }
        ContentValues cv = new ContentValues();
        int fetched = components.size();
        // The full component_id column of the table is loaded, not just this channel's rows.
        // contains is then a linear scan for each component.
        List<Integer> mSavedIds = ChannelRepository.getInstance().queryIntColumn(db, "component", "component_id");

        for (int i = 0; i < fetched; i++) {
            CacheKey component = components.get(i);
            cv = componentValues(cv, component);
            // The match uses component_id alone. A stored row with the same id under a different
            // channel is overwritten, including its channel_id.
            if (mSavedIds.contains(component.componentId)) {
                db.update("component", cv, "component_id =?", new String[]{String.valueOf(component.componentId)});
            } else {
                db.insert("component", "component_id", cv);
            }
        }
    }

    public List<CacheKey> queryByChannel(MicrolibDatabase db, int channelId) {
        List<CacheKey> componentList = new ArrayList<>();

        // Filters on channel_id and sorts by group_order descending. For example, rows with
        // group_order 1, 5 and 3 come back in the order 5, 3, 1. If there are no rows or the
        // cursor is null, the result is an empty list.
        Cursor cursor = db.query("component", null,
                "channel_id =?", new String[]{String.valueOf(channelId)},
                null, null,
                "group_order DESC ");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int componentId = cursor.getInt(cursor.getColumnIndex("component_id"));
                int component_type = cursor.getInt(cursor.getColumnIndex("component_type"));
                int search_type = cursor.getInt(cursor.getColumnIndex("search_type"));
                String identify = cursor.getString(cursor.getColumnIndex("component_identify"));
                String name = cursor.getString(cursor.getColumnIndex("component_name"));
                String comment = cursor.getString(cursor.getColumnIndex("component_comment"));
                String placeHolder = cursor.getString(cursor.getColumnIndex("component_place_holder"));
                String search_scope = cursor.getString(cursor.getColumnIndex("search_scope"));
                String search_config = cursor.getString(cursor.getColumnIndex("search_config"));
                long create_time = cursor.getLong(cursor.getColumnIndex("create_time"));
                long update_time = cursor.getLong(cursor.getColumnIndex("update_time"));
                int library_id = cursor.getInt(cursor.getColumnIndex("library_id"));
                int company_id = cursor.getInt(cursor.getColumnIndex("company_id"));
                int groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
                int group_order = cursor.getInt(cursor.getColumnIndex("group_order"));
                String channel_cover_url = cursor.getString(cursor.getColumnIndex("channel_cover_url"));

                // channelId comes from the method argument rather than the cursor. It equals the
                // stored channel_id because of the WHERE filter.
                componentList.add(new CacheKey(componentId, identify, name, comment, placeHolder, component_type, search_type, search_scope, search_config,
                        create_time, update_time, library_id, company_id, channelId, groupId, group_order, channel_cover_url));
            }
            // The cursor is closed only inside the null check, after every row has been read.
            db.closeCursor(cursor);
        }
        return componentList;
    }

    /**
     * All channels are written in one transaction. If saveComponents throws,
     * setTransactionSuccessful is skipped, so endTransaction in the finally block rolls back every
     * channel in the batch.
     */
    public void saveChannelComponents(MicrolibDatabase db, List<Channel> channels) {
        try {
            db.beginTransaction();
            for (Channel channel : channels) {
                saveComponents(db, channel.componentList);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

}
