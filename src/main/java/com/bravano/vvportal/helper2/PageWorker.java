/*
 * Takes raw JSON for page channel data or for a purchase list and parses it into the databases on
 * the application executor. It reports the outcome as a broadcast whose action ends in _success or
 * _fail. Each task obtains its database handles first and releases them in finally, so every get
 * is paired with a release whether parsing succeeds or throws.
 */
package com.bravano.vvportal.helper2;

import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.net.ApiResponseParser;

public class PageWorker {

    public static void requestPageData(final String rawJson) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                MainDatabase dbHelper = MainDatabaseManager.getInstance().getMainDatabase();
                TertiaryDatabase tertiaryHelper = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
                try {
                    // loadChannels returns a pair whose first element is cast to Integer, and only
                    // 1 counts as success, which also sends an item-list update. Any other value,
                    // or any exception including a failed cast, ends in get_page_data_fail.
                    if ((Integer) ApiResponseParser.loadChannels(dbHelper, tertiaryHelper, rawJson, 8,
                            5, 1530151114, 0, "").first == 1) {
                        broadcastEvent("get_page_data_success");
                        BroadcastHelper.sendUpdateItemList();
                    } else broadcastFailure("get_page_data_fail");

                } catch (Exception e) {
                    ErrorLogger.logError(e);
                    broadcastFailure("get_page_data_fail");
                } finally {
                    // Both managers are released, matching the two handles taken at the start of
                    // the task.
                    MainDatabaseManager.getInstance().release();
                    TertiaryDatabaseManager.getInstance().release();
                }
            }
        });
    }

    public static void requestBuyList(final String rawJson, final int requestCode) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                MainDatabase dbHelper = MainDatabaseManager.getInstance().getMainDatabase();
                try {
                    // requestCode is passed to the parser unchanged. A result of 1 is success, and
                    // any other value is reported as failure.
                    int result = ApiResponseParser.loadBookRecords(dbHelper, rawJson, requestCode);
                    if (result == 1) broadcastEvent("get_buy_list_success");
                    else broadcastFailure("get_buy_list_fail");
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                    broadcastFailure("get_buy_list_fail");
                } finally {
                    MainDatabaseManager.getInstance().release();
                }
            }
        });
    }

    /**
     * Package-private so other code in this package can send a bare action broadcast. Both this
     * and broadcastFailure send an Intent that carries only its action and no extras.
     */
    static void broadcastEvent(String action) {
        sendBroadcast(action);
    }

    private static void broadcastFailure(String action) {
        Intent intent = new Intent(action);
        BroadcastHelper.sendBroadcast(intent);
    }

    private static void sendBroadcast(String action) {
        Intent intent = new Intent(action);
        BroadcastHelper.sendBroadcast(intent);
    }
}
