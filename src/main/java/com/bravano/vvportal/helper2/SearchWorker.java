/*
 * Fetches search keywords or search results off the main thread and broadcasts the outcome. Each
 * async method runs on the application's shared executor, borrows the database it needs from its
 * manager, calls ApiResponseParser, and releases every borrowed database in finally. The suffix is
 * appended to every action name, so only receivers registered with the same suffix see a given
 * request's result. requestCode 90 selects the keyword actions, and any other code selects the
 * search actions.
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

public class SearchWorker {

    /**
     * Only the main database is needed here; the parsed keyword list is an ArrayList, which is
     * Serializable and so fits the KEY_WORKER_DATA extra.
     */
    public static void loadKeywordsAsync(final int requestCode, final String url, final String suffix) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();

                try {
                    ArrayList<String> listKeywords = ApiResponseParser.loadSearchKeywords(mainDatabase, url);

                    sendSearchSuccess(requestCode, listKeywords, suffix);

                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendSearchFail(0, requestCode, suffix);
                } finally {
                    MainDatabaseManager.getInstance().release();
                }
            }
        });
    }

    /**
     * For example, requestCode 90 with suffix "_x" yields search_keyword_fail_x, and any other
     * code yields search_search_fail_x. Every caller here passes 0 as the error code.
     */
    private static void sendSearchFail(int errorCode, int requestCode, String suffix) {
        Intent intent = new Intent();

        if (requestCode == 90) {
            intent.setAction("search_keyword_fail" + suffix);
        } else {
            intent.setAction("search_search_fail" + suffix);
        }

        intent.putExtra("KEY_WORKER_ERROR_CODE", errorCode);
        intent.putExtra("KEY_WORKER_FLAG", requestCode);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * The value is cast to Serializable for the extra, so callers must pass a Serializable list
     * such as the ArrayList results used here.
     */
    private static void sendSearchSuccess(int requestCode, Object value, String suffix) {
        Intent intent = new Intent();

        if (requestCode == 90) {
            intent.setAction("search_keyword_success" + suffix);
        } else {
            intent.setAction("search_search_success" + suffix);
        }

        intent.putExtra("KEY_WORKER_FLAG", requestCode);
        intent.putExtra("KEY_WORKER_DATA", (Serializable) value);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * Searching needs both the main and the tertiary database, because loadBookList reads from
     * both to build the sections.
     */
    public static void searchAsync(final int requestCode, final String url, final String suffix) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
                TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();

                try {
                    ArrayList<Section> listSections = ApiResponseParser.loadBookList(mainDatabase, tertiaryDatabase, url);

                    sendSearchSuccess(requestCode, listSections, suffix);

                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendSearchFail(0, requestCode, suffix);
                } finally {
                    // Both borrows are returned here whether the load succeeded or threw, in the
                    // reverse order of how they were taken.
                    TertiaryDatabaseManager.getInstance().release();
                    MainDatabaseManager.getInstance().release();
                }
            }
        });
    }
}
