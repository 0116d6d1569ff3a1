/*
 * Parses a page's channel JSON into the main and tertiary databases on the network executor and
 * reports the outcome by broadcast. Success sends "page_data_success" and then a refresh broadcast
 * for the page id. A status other than 1, or an exception, sends "page_data_fail" with error code
 * 0. Both actions get the key appended when one is given, so separate callers can tell their
 * results apart. The class holds no fields, so the lazily created singleton only groups these
 * methods.
 */
package com.bravano.vvportal.helper2;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.net.ApiResponseParser;

public class PageDataWorker {
    private PageDataWorker() {
    }

    /**
     * Loaded on the first getInstance call; class initialization creates INSTANCE exactly once,
     * even with concurrent callers.
     */
    private static class Holder {
        private static final PageDataWorker INSTANCE = new PageDataWorker();
    }

    public static PageDataWorker getInstance() {
        return PageDataWorker.Holder.INSTANCE;
    }

    private void broadcastFail(int type, String key) {
        Intent intent;
        // A null or empty key gives the bare action name, so receivers for keyed and unkeyed loads
        // must register different actions.
        if (!TextUtils.isEmpty(key)) {
            intent = new Intent("page_data_fail" + key);
        } else {
            intent = new Intent("page_data_fail");
        }
        intent.putExtra("KEY_WORKER_ERROR_CODE", type);
        BroadcastHelper.sendBroadcast(intent);
    }

    private void broadcastSuccess(String key) {
        Intent intent;
        if (!TextUtils.isEmpty(key)) {
            intent = new Intent("page_data_success" + key);
        } else {
            intent = new Intent("page_data_success");
        }
        BroadcastHelper.sendBroadcast(intent);
    }

    public void loadPageData(String json, int syncType, int pageId, int siteId, String key) {
        VVPApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
                TertiaryDatabase tDb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
                try {
                    //处理结果
                    Pair<Integer, ?> pair = ApiResponseParser.loadChannels(db, tDb, json, syncType, pageId, siteId, 0, "");

                    // The status is the first element of the parser's result, and only 1 counts as
                    // success.
                    int status = pair.first;
                    if (status == 1) {
                        // The keyed success broadcast goes out before the page refresh broadcast
                        // for pageId.
                        broadcastSuccess(key);
                        //广播页面刷新
                        BroadcastHelper.sendUpdateItemListWithPage(pageId);
                    } else {
                        broadcastFail(0, key);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastFail(0, key);
                } finally {
                    // Both databases are released whatever the outcome, the main one first.
                    MainDatabaseManager.getInstance().release();
                    TertiaryDatabaseManager.getInstance().release();
                }
            }
        });
    }
}
