/*
 * Loads the next batch of sections from a URL on the network executor. It parses the batch through
 * ApiResponseParser.loadBooks with the main and tertiary databases and broadcasts the resulting
 * list as success, or any exception as failure. Both broadcast actions end with the caller's tag,
 * so several screens can wait for their own results. A receiver must register the exact
 * concatenated action.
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
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.net.ApiResponseParser;

import java.io.Serializable;
import java.util.ArrayList;

public class MoreWorker {

    public static void loadMore(final String tag, final String url) {
        VVPApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
                TertiaryDatabase tDb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
                try {
                    //处理结果
                    ArrayList<Section> sectionList = ApiResponseParser.loadBooks(db, tDb, url);
                    broadcastSuccess(sectionList, tag);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    reportFail(0, tag);
                } finally {
                    // Both databases are released on every path, the tertiary one first, matching
                    // the two acquisitions at the start.
                    TertiaryDatabaseManager.getInstance().release();
                    MainDatabaseManager.getInstance().release();
                }
            }
        });
    }

    /**
     * 广播 加载更多数据失败
     */
    static void reportFail(int errorType, String tag) {
        // Package-visible, so other helpers in this package can raise the same tagged failure
        // broadcast.
        broadcastFail(errorType, tag);
    }

    //广播失败
    private static void broadcastFail(int type, String tag) {
        Intent intent = new Intent("more_fail" + tag);
        intent.putExtra("KEY_WORKER_ERROR_CODE", type);
        BroadcastHelper.sendBroadcast(intent);
    }

    //广播成功
    private static void broadcastSuccess(Object data, String tag) {
        Intent intent = new Intent("more_success" + tag);
        intent.putExtra("KEY_WORKER_DATA", (Serializable) data);
        BroadcastHelper.sendBroadcast(intent);
    }
}
