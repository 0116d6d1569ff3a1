/*
 * Measures the size of the book cache directory in the background and delivers it to an IdListener
 * as a long. The value is kept, so a listener attached after completion gets it at once from
 * setListener.
 */
package com.bravano.vvportal.task;

import android.os.AsyncTask;

import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.util.StatisticCacheUtil;

public class IdDownloadTask extends AsyncTask<Void, Void, Long> {
    private IdListener listener;

    private boolean hasResult;
    private long resultId;

    public IdDownloadTask(IdListener listener) {
        this.listener = listener;
    }

    private void notifyListener(long result) {
        if (listener != null) {
            listener.onIdReceived(result);
        }
    }

    /**
     * Returns 0 when the SD card is not mounted or getDirSize throws; the exception is logged. The
     * task itself is passed to getDirSize along with the directory.
     */
    protected Long fetchIdInBackground(Void... params) {
        long size = 0;

        if (CacheFileUtils.isSdCardMounted()) {
            try {
                size = StatisticCacheUtil.getDirSize(CacheFileUtils.getBookDir(), this);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        return size;
    }

    public void setListener(IdListener listener) {
        this.listener = listener;

        if (hasResult) notifyListener(resultId);
    }

    protected void onResult(Long result) {
        hasResult = true;
        resultId = result;

        notifyListener(result);
    }

    @Override
    protected Long doInBackground(Void... params) {
        return fetchIdInBackground(params);
    }

    @Override
    protected void onPostExecute(Long result) {
        onResult(result);
    }

    public interface IdListener {
        void onIdReceived(long id);
    }
}
