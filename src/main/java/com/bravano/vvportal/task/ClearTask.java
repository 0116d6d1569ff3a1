/*
 * Can save an AlipayOrder through PayFlow.saveAndNotifyOrder in the background, then reports to a
 * ClearListener with the three constructor values. The done flag lets a listener attached after
 * completion still be notified at once in setListener.
 */
package com.bravano.vvportal.task;

import android.os.AsyncTask;

import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.model.AlipayOrder;
import com.bravano.vvportal.pay.PayFlow;

public class ClearTask extends AsyncTask<Void, Void, Void> {
    private final boolean force;
    private final boolean skipFlag;
    private final AlipayOrder target;

    private ClearListener listener;
    private boolean done;

    public ClearTask(boolean force, boolean skipFlag, AlipayOrder target) {
        this.force = force;
        this.skipFlag = skipFlag;
        this.target = target;
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onCleared(force, skipFlag, target);
        }
    }

    protected Void clearInBackground(Void... params) {
        // Nothing is written when target is null or skipFlag is set. Save errors are printed and
        // swallowed, so the listener is notified either way.
        if (target != null && !skipFlag) {
            MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();

            try {
                PayFlow.saveAndNotifyOrder(mainDatabase, target);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        }

        return null;
    }

    /**
     * A listener set before completion is notified from onResult; one set afterwards is notified
     * right here.
     */
    public void setListener(ClearListener listener) {
        this.listener = listener;

        if (done) notifyListener();
    }

    protected void onResult(Void result) {
        done = true;
        notifyListener();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return clearInBackground(voids);
    }

    @Override
    protected void onPostExecute(Void result) {
        onResult(result);
    }

    public interface ClearListener {
        void onCleared(boolean force, boolean skipFlag, AlipayOrder target);
    }
}
