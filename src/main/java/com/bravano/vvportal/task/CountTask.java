/*
 * Counts unread messages of one type in the main database on a background thread and delivers the
 * count to a CountResultListener. The count is kept in resultValue, so a listener set after
 * completion receives it at once.
 */
package com.bravano.vvportal.task;

import android.os.AsyncTask;

import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.logs.ErrorLogger;

public class CountTask extends AsyncTask<Integer, Void, Integer> {
    private CountResultListener listener;

    private boolean done;
    private int resultValue;

    public CountTask(CountResultListener listener) {
        this.listener = listener;
    }

    private void notifyListener(int result) {
        if (listener != null) {
            listener.onCount(result);
        }
    }

    /**
     * params[0] is the type id. A failed query is logged and reported as a count of 0, and the
     * database is released in finally on both paths.
     */
    protected Integer queryInBackground(Integer... params) {
        int typeId = params[0];

        MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();

        int count;
        try {
            count = ContentDao.getInstance().countUnreadMessages(mainDatabase, typeId);
        } catch (Exception e) {
            count = 0;
            ErrorLogger.log(e);
        } finally {
            MainDatabaseManager.getInstance().release();
        }

        return count;
    }

    public void setListener(CountResultListener listener) {
        this.listener = listener;

        if (done) notifyListener(resultValue);
    }

    /**
     * Storing the result before notifying lets later setListener calls replay the same value.
     */
    protected void onResult(Integer result) {
        done = true;
        resultValue = result;

        notifyListener(result);
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        return queryInBackground(params);
    }

    @Override
    protected void onPostExecute(Integer result) {
        onResult(result);
    }

    public interface CountResultListener {
        void onCount(int count);
    }
}
