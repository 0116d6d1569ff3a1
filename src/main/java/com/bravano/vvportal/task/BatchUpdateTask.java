/*
 * Applies one choice for an answer list and a student to the main database on a background thread,
 * through DatabaseTasks.applyChoice.
 */
package com.bravano.vvportal.task;

import android.os.AsyncTask;

import com.bravano.vvportal.database3.DatabaseTasks;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;

public class BatchUpdateTask extends AsyncTask<Integer, Void, Void> {
    /**
     * Expects at least three params, in the order choice index, answer list id, student id; -1 in
     * either id skips the write. The database is released in finally, so it is returned even when
     * applyChoice throws.
     */
    protected Void updateInBackground(Integer... params) {
        int choiceIndex = params[0];
        int answerListId = params[1];
        int studentId = params[2];

        if (answerListId == -1 || studentId == -1) {
            return null;
        }

        MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();

        try {
            DatabaseTasks.applyChoice(mainDatabase, answerListId, studentId, choiceIndex);
        } finally {
            MainDatabaseManager.getInstance().release();
        }

        return null;
    }

    @Override
    protected Void doInBackground(Integer... integers) {
        return updateInBackground(integers);
    }
}
