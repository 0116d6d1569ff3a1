/*
 * Checks in the background whether the resource for sourceId and targetId is ready, through
 * DownloadStatusHelper.checkResourceReady over the main and tertiary databases, and reports the
 * outcome to a SyncListener. The listener also gets type, title, subtitle and showDialog
 * unchanged, values the task only carries through. A done flag and the stored success let a
 * listener attached after completion be notified at once.
 */
package com.bravano.vvportal.task;

import android.os.AsyncTask;

import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.download2.DownloadStatusHelper;

public class SyncTask extends AsyncTask<Void, Void, Boolean> {
    private final boolean showDialog;
    private SyncListener listener;

    private int sourceId;
    private int targetId;
    private final int type;
    private final String title;
    private final String subtitle;

    private boolean done;
    private boolean success;

    public SyncTask(int sourceId, int targetId, int type, String title, String subtitle, SyncListener listener, boolean showDialog) {
        this.showDialog = showDialog;
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.type = type;
        this.title = title;
        this.subtitle = subtitle;
        this.listener = listener;
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onSyncFinished(success, sourceId, targetId, type, title, subtitle, showDialog);
        }
    }

    protected Boolean syncInBackground(Void... v) {
        // This local shadows the success field; the field is written only in onResult, on the UI
        // thread.
        boolean success;

        MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
        TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();

        // There is no catch here: an exception from checkResourceReady leaves doInBackground after
        // both databases are released in finally.
        try {
            success = DownloadStatusHelper.checkResourceReady(mainDatabase, tertiaryDatabase, sourceId, targetId, true);
        } finally {
            MainDatabaseManager.getInstance().release();
            TertiaryDatabaseManager.getInstance().release();
        }

        return success;
    }

    /**
     * Notifies at once if the task has already finished, so a listener attached later still gets
     * the stored outcome.
     */
    public void setListener(SyncListener listener) {
        this.listener = listener;

        if (done) notifyListener();
    }

    protected void onResult(Boolean result) {
        done = true;
        success = result;

        notifyListener();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return syncInBackground(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onResult(result);
    }

    public interface SyncListener {
        void onSyncFinished(boolean success, int sourceId, int targetId, int type, String title, String subtitle, boolean showDialog);
    }
}
