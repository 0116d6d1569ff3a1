/*
 * Clears the book caches and, on success, the read records and book tables, then reports a status
 * code to a CountListener. Both the main and tertiary databases are acquired before the work and
 * released in finally. The status is kept, so a listener attached later is notified at once in
 * setListener.
 */
package com.bravano.vvportal.task;

import android.os.AsyncTask;

import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.database.ContentDao2;
import com.bravano.vvportal.download.PageLoadManager;
import com.bravano.vvportal.error.SdCardNotMountedException;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.util.StatisticCacheUtil;

public class SyncCountTask extends AsyncTask<Void, Void, Integer> {
    private CountListener listener;

    private int resultCode;
    private boolean done;

    public SyncCountTask(CountListener listener) {
        this.listener = listener;
    }

    private void notifyResult(int result) {
        if (listener != null) {
            listener.onCount(result);
        }
    }

    protected Integer runInBackground(Void... v) {
        MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
        TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();

        int result;

        try {
            if (CacheFileUtils.isSdCardMounted()) {
                // Holding the PageLoadManager lock keeps the cache and table clearing from
                // overlapping with other code that synchronizes on that lock.
                synchronized (PageLoadManager.getInstance().getLock()) {
                    result = 0;

                    try {
                        // If clearBookCaches throws, result stays 0 and the database cleanup is
                        // skipped.
                        result = StatisticCacheUtil.clearBookCaches();
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }

                    // Only a result of 1 starts the database cleanup; any other value is passed
                    // through unchanged.
                    if (result == 1) {
                        ContentDao.getInstance().clearReadRecords(mainDatabase);
                        ContentDao2.getInstance().deleteAllBookTables(tertiaryDatabase);
                    }
                }
            } else {
                result = -1;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            result = -1;
        } finally {
            MainDatabaseManager.getInstance().release();
            TertiaryDatabaseManager.getInstance().release();
        }

        return result;
    }

    public void setListener(CountListener listener) {
        this.listener = listener;

        if (done) notifyResult(resultCode);
    }

    protected void onResult(Integer result) {
        done = true;
        resultCode = result;
        notifyResult(result);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return runInBackground(params);
    }

    @Override
    protected void onPostExecute(Integer result) {
        onResult(result);
    }

    public interface CountListener {
        void onCount(int count);
    }
}
