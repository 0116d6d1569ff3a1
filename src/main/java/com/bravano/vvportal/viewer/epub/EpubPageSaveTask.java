/*
 * Saves the reader's last EPUB position off the main thread, then notifies a listener on the main
 * thread. The save runs only when recording is requested, a member is signed in and the book id
 * passes ItemTypes.isTypeOne. In that case the position goes through BookLauncher and the database
 * record is updated. A completion that happens while no listener is set is replayed when
 * setListener is called.
 */
package com.bravano.vvportal.viewer.epub;

import android.os.AsyncTask;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database3.DatabaseTasks;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.helper2.BookLauncher;
import com.bravano.vvportal.util.ItemTypes;

public class EpubPageSaveTask extends AsyncTask<Void, Void, Void> {

    private Listener listener;

    private boolean finished;

    private final boolean shouldRecord;
    private final int bookId;
    private final int sectionNo;
    private final int pageNo;
    private final float progress;

    public EpubPageSaveTask(Listener listener, boolean shouldRecord, int bookId, int sectionNo, int pageNo, float progress) {
        this.listener = listener;
        this.shouldRecord = shouldRecord;
        this.bookId = bookId;
        this.sectionNo = sectionNo;
        this.pageNo = pageNo;
        this.progress = progress;
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onFinished();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {

        // If any of these conditions fails, nothing is saved, but the listener is still notified
        // on completion.
        if (shouldRecord && VVPApplication.instance.member != null && ItemTypes.isTypeOne(bookId)) {

            // The timestamp is in whole seconds, so 1700000000123 ms becomes 1700000000.
            long when = System.currentTimeMillis() / 1000L;

            BookLauncher.getInstance().saveLastPosition(sectionNo, VVPApplication.instance.member.id, pageNo, progress, when);

            MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
            // The database is released in finally, so it is released even if updateRecord throws.
            try {
                DatabaseTasks.updateRecord(db, sectionNo, pageNo);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        finished = true;
        notifyListener();
    }

    /**
     * Lets a recreated owner re-attach; if the task already finished, the new listener is notified
     * at once.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
        if (finished) {
            notifyListener();
        }
    }

    public interface Listener {
        void onFinished();
    }
}
