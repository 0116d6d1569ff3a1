/*
 * Loads a page's section in the background and, when question data is wanted and a member is
 * logged in, also loads that member's bookmarks, page check states and questions for the page.
 * doInBackground reads both databases and releases both managers, then packs the results into a
 * fixed four-slot array. On the main thread, handleResult stores the results in fields and passes
 * them to the callback. Because the results are kept, a callback attached later through
 * setCallback still receives them.
 */
package com.bravano.vvportal.viewer.pdf;

import android.os.AsyncTask;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database3.DatabaseTasks;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.database.ContentDao2;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.util.ItemTypes;
import com.bravano.vvportal.viewer.questionbank.database.CheckStatusDao;
import com.bravano.vvportal.viewer.questionbank.database.QuestionDao;
import com.bravano.vvportal.viewer.questionbank.data.model.Question;

import java.util.ArrayList;
import java.util.HashMap;

public class PageDataLoader extends AsyncTask<Void, Void, Object[]> {

    /**
     * Receives the loaded section, the bookmark list as extra, the constructor's mode as itemType
     * and withQuestions as isQuestionBank; any of the data arguments may be null.
     */
    public interface LoadCallback {
        void onDataLoaded(Section pageData, Object extra, int itemType, boolean isQuestionBank, HashMap<Integer, Boolean> pageCheck, HashMap<String, Question> questions);
    }

    private int pageId;
    private int mode;
    private boolean withQuestions;
    /**
     * Set only in handleResult, so setCallback can tell whether there are stored results to
     * deliver.
     */
    private boolean loaded;

    private Section pageData;
    private Object extra;
    private HashMap<Integer, Boolean> linkStates;
    private HashMap<String, Question> answerMap;

    private LoadCallback callback;

    public PageDataLoader(LoadCallback cb, int id, int mode, boolean withQuestions) {
        this.callback = cb;
        this.pageId = id;
        this.mode = mode;
        this.withQuestions = withQuestions;
    }

    /**
     * If loading has already finished, the new callback gets the stored results at once; otherwise
     * it waits for onPostExecute. Passing null stops delivery.
     */
    public void setCallback(LoadCallback cb) {
        this.callback = cb;

        if (loaded) {
            notifyCallback();
        }
    }

    private void notifyCallback() {
        if (callback != null) {
            callback.onDataLoaded(pageData, extra, mode, withQuestions, linkStates, answerMap);
        }
    }

    @Override
    protected Object[] doInBackground(Void... voids) {
        TertiaryDatabase tertiaryDB = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        MainDatabase mainDB = MainDatabaseManager.getInstance().getMainDatabase();

        Section section = null;
        ArrayList extraData = null;
        HashMap<Integer, Boolean> checkStatus = null;
        HashMap<String, Question> questions =  null;

        // An exception anywhere in this block is only printed, and the slots not yet filled stay
        // null; the finally releases both managers on success and on failure.
        try {
            section = ContentDao.getInstance().loadBookWithDetail(mainDB, tertiaryDB, pageId);

            // Without a logged-in member, or with withQuestions false, only the section is loaded
            // and the other three slots stay null.
            if (withQuestions && VVPApplication.instance.member != null) {
                int userId = VVPApplication.instance.member.id;

                DatabaseTasks.markCurrentChannel(pageId);

                // The mode picks which bookmark query runs; a mode that is neither type leaves
                // extraData null.
                if (ItemTypes.isTypeOne(mode)) {
                    extraData = ContentDao2.getInstance().queryEpubBookmarks(tertiaryDB, pageId, userId);
                } else if (ItemTypes.isTypeZero(mode)) {
                    extraData = ContentDao2.getInstance().queryBookmarks(tertiaryDB, pageId, userId);
                }

                checkStatus = CheckStatusDao.getInstance().queryPageChecks(tertiaryDB, pageId, userId);
                questions = QuestionDao.getInstance().queryQuestions(tertiaryDB, pageId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            MainDatabaseManager.getInstance().release();
            TertiaryDatabaseManager.getInstance().release();
        }

        // The slot order (section, bookmarks, checks, questions) is what handleResult's casts rely
        // on.
        return new Object[]{section, extraData, checkStatus, questions};
    }

    @Override
    protected void onPostExecute(Object[] objects) {
        handleResult(objects);
    }

    protected void handleResult(Object[] objects) {
        loaded = true;

        // loaded is set even when the array is null or the wrong size, and the callback then
        // receives whatever the fields already held.
        if (null != objects && objects.length == 4) {
            pageData = (Section) objects[0];
            extra = objects[1];
            linkStates = (HashMap<Integer, Boolean>) objects[2];
            answerMap = (HashMap<String, Question>) objects[3];
        }

        notifyCallback();
    }
}
