/*
 * Runs bookshelf and record-sync work on the application's executors and reports results as
 * broadcasts. "bs_success" carries a flag, a data value, an item id and a type, while "bs_fail"
 * carries error code 0 and the flag. Each background task takes the main database from
 * MainDatabaseManager and releases it in a finally block. The network helpers chain in two steps,
 * fetchUrl to updateStatus and syncSeries to syncSeriesData, and they call the Callback only when
 * they stop early or fail; a completed response is reported by broadcast alone. canOpenItem and
 * canOpenEntry decide access from the category, the hidden flag and the signed-in member.
 */
package com.bravano.vvportal.helper2;

import android.content.Intent;
import android.util.SparseArray;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.BookShelfLoader;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.ItemRecord;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ApiResponseParser;
import com.bravano.vvportal.net.ResponseCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookshelfWorker {

    // 添加到bookshelf
    public static void addToBookshelf(int type, int itemId, int itemType, int parentId) {
        // Runs on the IO executor and calls deleteShelfItem only when all three ids differ from
        // -1. A result other than -1 is broadcast as success with that result as data. Any -1 id,
        // a -1 result or an exception is broadcast as failure with code 0.
        VVPApplication.instance.ioExecutor.execute(() -> {
            MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                if (parentId != -1 && itemId != -1 && itemType != -1) {
                    int resultId = BookShelfLoader.getInstance().deleteShelfItem(db, parentId, itemId, itemType);
                    if (resultId != -1) {
                        broadcastSuccess(type, resultId, itemId, itemType);
                        // Returning here skips the failure broadcast below, and the finally block
                        // still releases the database.
                        return;
                    }
                }
                broadcastFail(0, type);
            } catch (Exception e) {
                ErrorLogger.log(e);
                broadcastFail(0, type);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    /**
     * Completion hook that runCallback invokes only on skipped or failed paths, not after a
     * successful response.
     */
    public interface Callback {
        void onDone();
    }

    /**
     * Without a signed-in member, the callback runs at once on the caller's thread. Otherwise the
     * request is made on the network executor, and a successful response goes to updateStatus with
     * flag 71.
     */
    public static void fetchUrl(String url, Callback callback) {
        if (VVPApplication.instance.member != null) {
            // The member id is read now, on the caller's thread, so the later parse uses the user
            // who started the request.
            final int userId = VVPApplication.instance.member.id;
            VVPApplication.instance.networkExecutor.execute(() -> {
                try {
                    ApiClient.requestConsumptionRecord(url, new ResponseCallback() {
                        @Override
                        public void onSuccess(String response, Map<String, String> responseHeaders) {
                            BookshelfWorker.updateStatus(71, userId, response);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            runCallback(callback);
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    runCallback(callback);
                }
            });
        } else {
            runCallback(callback);
        }
    }

    /**
     * Requests series data only when ApiClient.isCacheExpired reports the cache as expired.
     * Otherwise, or on any exception, the callback runs straight away.
     */
    public static void syncSeries(String url, Callback callback, ArrayList<ItemRecord> itemRecordList) {
        VVPApplication.instance.networkExecutor.execute(() -> {
            MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                if (ApiClient.isCacheExpired(db, 7)) {
                    // Keyed by owner.type, so two records with the same key leave only the later
                    // Series here, while both still go into the JSON array.
                    final SparseArray<Series> seriesArray = new SparseArray<>();
                    JSONArray list = new JSONArray();
                    for (ItemRecord itemRecord : itemRecordList) {
                        // Only kind 2 records are sent, and their owner must be a Series for the
                        // cast below.
                        if (itemRecord.kind == 2) {
                            JSONObject item = new JSONObject();
                            item.put("seriesId", itemRecord.owner.type);
                            item.put("companyId", itemRecord.owner.status);
                            item.put("seriesIdentifier", itemRecord.owner.title);
                            item.put("companyIdentifier", itemRecord.owner.url);
                            list.put(item);
                            seriesArray.put(itemRecord.owner.type, (Series) itemRecord.owner);
                        }
                    }
                    ApiClient.requestBookIdBySeries(url, new ResponseCallback() {
                        @Override
                        public void onSuccess(String response, Map<String, String> responseHeaders) {
                            BookshelfWorker.syncSeriesData(73, response, seriesArray);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            runCallback(callback);
                        }
                    }, list.toString());
                } else {
                    runCallback(callback);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                runCallback(callback);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    public static boolean canOpenItem(Section section) {
        // Category 3 items can be opened exactly when hidden is true.
        if (section.categoryId == 3) {
            return section.hidden;
        }
        // type 2 without authorization needs a signed-in user whose type is not 2
        if (section.categoryId == 2 && !section.hidden) {
            return VVPApplication.instance.member != null && VVPApplication.instance.member.type != 2;
        }
        return true;
    }

    //处理权限类型
    public static boolean canOpenEntry(ItemRecord itemRecord) {
        // Applies the canOpenItem rule to a record. Kind 1 takes the Section's categoryId, and
        // every other kind is treated as category 3. So a kind 2 record opens only when its
        // owner's hidden is true, while a kind 1 record in category 2 with hidden true opens for
        // anyone.
        boolean msg = true;
        int type;
        if (itemRecord.kind == 1) {
            type = ((Section) itemRecord.owner).categoryId;
        } else {
            type = 3;
        }
        if (type == 3) {
            msg = itemRecord.owner.hidden;
        } else {
            if (type == 2 && !itemRecord.owner.hidden) {
                msg = VVPApplication.instance.member != null && VVPApplication.instance.member.type != 2;
            }
        }
        return msg;
    }

    /**
     * Every caller in this class passes 0 as the error code and the operation's flag as the second
     * argument.
     */
    private static void broadcastFail(int type, int flag) {
        Intent intent = new Intent("bs_fail");
        intent.putExtra("KEY_WORKER_ERROR_CODE", type);
        intent.putExtra("KEY_WORKER_FLAG", flag);
        BroadcastHelper.sendBroadcast(intent);
    }

    private static void broadcastSuccess(int type, Object obj, int itemId, int itemType) {
        Intent intent = new Intent("bs_success");
        intent.putExtra("KEY_WORKER_FLAG", type);
        // Callers pass int values, which autobox to Serializable Integers. The value -1 fills
        // fields that an operation does not use.
        intent.putExtra("KEY_WORKER_DATA", (Serializable) obj);
        intent.putExtra("KEY_BOOKSHELF_ITEM_ID", itemId);
        intent.putExtra("KEY_BOOKSHELF_TYPE", itemType);
        BroadcastHelper.sendBroadcast(intent);
    }

    private static void updateStatus(int type, int userId, String result) {
        VVPApplication.instance.networkExecutor.execute(() -> {
            MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                // A return of 1 means the records were loaded, and any other value is broadcast as
                // failure.
                int ret = ApiResponseParser.loadBookRecords(db, result, userId);
                if (ret == 1) {
                    broadcastSuccess(type, -1, -1, -1);
                } else {
                    broadcastFail(0, type);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                broadcastFail(0, type);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    private static void syncSeriesData(int type, String result, SparseArray<Series> seriesArray) {
        VVPApplication.instance.networkExecutor.execute(() -> {
            MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                // Success is broadcast whenever loadSeriesInfo returns without throwing.
                ApiResponseParser.loadSeriesInfo(db, result, seriesArray);
                broadcastSuccess(type, -1, -1, -1);
            } catch (Exception e) {
                ErrorLogger.log(e);
                broadcastFail(0, type);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    private static void runCallback(Callback callback) {
        // Callers may pass null to skip the notification.
        if (callback != null) {
            callback.onDone();
        }
    }
}
