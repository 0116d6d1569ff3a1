/*
 * Records which items a member has marked as favourites in the micro_lib_fav table, keyed by
 * library id, item id and member id. addFavorite and removeFavorite run on the RxJava io
 * scheduler. Each gets a cache helper for the library from ChannelRepository, opens the database,
 * makes the change and releases the helper in a finally block. Every insert or delete posts a
 * FavChangedEvent on the default EventBus, flagged true for an add and false for a removal.
 * isFavorite runs the same lookup on the calling thread.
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
import com.bravano.vvportal.microlib.event.FavChangedEvent;
import com.bravano.vvportal.microlib.model.ChannelInfo;

import net.sqlcipher.Cursor;

import org.greenrobot.eventbus.EventBus;

public class FavoriteDao {
    private volatile static FavoriteDao instance;

    private FavoriteDao() {

    }

    public static FavoriteDao getInstance() {
        if (instance == null) {
            synchronized (FavoriteDao.class) {
                if (instance == null) {
                    instance = new FavoriteDao();
                }
            }
        }
        return instance;
    }

    /**
     * Writes a new row with company_id fixed at 0 and add_time in epoch milliseconds. It does not
     * check for an existing row, so callers must check first, as addFavIfAbsent does.
     */
    private void insertFav(ContentValues cv, MicrolibDatabase db, int itemId, int appId, int memberId) {
        cv.clear();
        cv.put("library_id", appId);
        cv.put("item_id", itemId);
        cv.put("company_id", 0);
        cv.put("member_id", memberId);
        cv.put("add_time", System.currentTimeMillis());
        db.insert("micro_lib_fav", "item_id", cv);
    }

    /**
     * The event is posted after the delete even when no row matched. Listeners can therefore
     * receive a removal for an item that was never a favourite.
     */
    private synchronized void deleteFav(MicrolibDatabase db, final ChannelInfo channelInfo, final int memberId) {
        db.delete("micro_lib_fav", "library_id =? AND "
                        + "item_id =? AND "
                        + "member_id =?",
                new String[]{String.valueOf(channelInfo.libraryId), String.valueOf(channelInfo.id), String.valueOf(memberId)});
        EventBus.getDefault().post(new FavChangedEvent(channelInfo.libraryId, channelInfo.id, memberId, false));
    }

    /**
     * Reports true when at least one row matches the library, item and member triple. Note that
     * the itemId parameter comes before appId, while the bound arguments list appId first.
     */
    private boolean existsFav(MicrolibDatabase db, int itemId, int appId, int memberId) {
        boolean exists = false;
        Cursor cursor = db.query("micro_lib_fav", null, "library_id =? AND "
                        + "item_id =? AND "
                        + "member_id =?",
                new String[]{String.valueOf(appId), String.valueOf(itemId), String.valueOf(memberId)},
                null, null, null);
        if (cursor != null && cursor.getCount() != 0)    {
            exists = true;
        }

        db.closeCursor(cursor);
        return exists;
    }

    /**
     * Synchronized on the singleton, so the existence check and the insert run as one step. Two
     * concurrent adds of the same triple therefore produce one row and one event. This method and
     * deleteFav also exclude each other.
     */
    private synchronized void addFavIfAbsent(MicrolibDatabase db, final ChannelInfo channelInfo, final int memberId) {
        ContentValues cv = new ContentValues();
        if (!existsFav(db, channelInfo.id, channelInfo.libraryId, memberId)) {
            insertFav(cv, db, channelInfo.id, channelInfo.libraryId, memberId);
            EventBus.getDefault().post(new FavChangedEvent(channelInfo.libraryId, channelInfo.id, memberId, true));
        }
    }

    /**
     * Fire-and-forget: this returns immediately and the delete happens later on an io thread.
     */
    public void removeFavorite(final ChannelInfo channelInfo, int channelId, String channelIdentify, final int memberId) {
        Completable.create(e -> {
            MicrolibDbManager cacheOpenHelper = ChannelRepository.getInstance().getCache(channelInfo.libraryId);
            // The database is picked by the library id and by the value DemoTool.getSearchData
            // returns for that library and channelIdentify.
            MicrolibDatabase db = cacheOpenHelper.getMicrolibDatabase(DemoTool.getSearchData(channelInfo.libraryId, channelIdentify));
            try {
                deleteFav(db, channelInfo, memberId);
            } catch (Exception e1) {
                e1.printStackTrace();
            } finally {
                // Runs on success and on failure, so every getMicrolibDatabase call is paired with
                // a release.
                cacheOpenHelper.release();
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * Runs synchronously on the caller's thread. If the lookup throws, the exception is printed
     * and the method returns false.
     */
    public boolean isFavorite(int libraryId, int itemId, int memberId, int channelId, String channelIdentify) {
        MicrolibDbManager cacheOpenHelper = ChannelRepository.getInstance().getCache(libraryId);
        MicrolibDatabase db = cacheOpenHelper.getMicrolibDatabase(DemoTool.getSearchData(libraryId, channelIdentify));
        try {
            return existsFav(db, itemId, libraryId, memberId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cacheOpenHelper.release();
        }
        return false;
    }

    @SuppressLint("CheckResult")
    public void addFavorite(final ChannelInfo channelInfo, int channelId, String channelIdentify, final int memberId) {
        // Exceptions thrown inside the try are caught there. Only failures before it, such as in
        // getCache or getMicrolibDatabase, reach ErrorLogger::log below.
        Completable.create(e -> {
            MicrolibDbManager cacheOpenHelper = ChannelRepository.getInstance().getCache(channelInfo.libraryId);
            MicrolibDatabase db = cacheOpenHelper.getMicrolibDatabase(DemoTool.getSearchData(channelInfo.libraryId, channelIdentify));
            try {
                addFavIfAbsent(db, channelInfo, memberId);
            } catch (Exception e1) {
                e1.printStackTrace();
            } finally {
                cacheOpenHelper.release();
            }
        }).subscribeOn(Schedulers.io()).subscribe(() -> {

        }, ErrorLogger::log);
    }

}
