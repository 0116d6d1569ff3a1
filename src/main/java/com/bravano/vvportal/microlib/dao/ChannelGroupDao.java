/*
 * Stores which groups a channel belongs to, and in what order, as rows of rel_channel_group; a
 * lazily created singleton serves callers, and each save replaces the channel's existing rows.
 */
package com.bravano.vvportal.microlib.dao;

import android.content.ContentValues;

import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.microlib.db.MicrolibDatabase;
import com.bravano.vvportal.microlib.model.CacheEntry;

public class ChannelGroupDao {
    private static volatile ChannelGroupDao sInstance;

    private ChannelGroupDao() {
    }

    public static ChannelGroupDao getInstance() {
        if (sInstance == null) {
            synchronized (ChannelGroupDao.class) {
                if (sInstance == null) {
                    sInstance = new ChannelGroupDao();
                }
            }
        }
        return sInstance;
    }

    public void saveChannelGroups(MicrolibDatabase db, Channel channel) {
        // A null or empty group list leaves the channel's old rows untouched, since the delete
        // only runs inside this branch.
        if (channel.groupList != null && !channel.groupList.isEmpty()) {
            deleteChannelGroups(db, channel);
            ContentValues cv = new ContentValues();
            cv.put("channel_id", channel.channelId);
            cv.put("company_id", channel.version);
            for (CacheEntry group : channel.groupList) {
                // One ContentValues is reused: each pass overwrites group_id and group_order,
                // while channel_id and company_id stay as put above.
                cv.put("group_id", group.groupId);
                cv.put("group_order", group.groupOrder);
                db.insert("rel_channel_group", "channel_id", cv);
            }
        }
    }

    private void deleteChannelGroups(MicrolibDatabase db, Channel channel) {
        db.delete(
                "rel_channel_group",
                "channel_id =?",
                new String[]{String.valueOf(channel.channelId)}
        );
    }
}
