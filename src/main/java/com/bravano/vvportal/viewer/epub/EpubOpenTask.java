/*
 * Opens the shared EpubPagerHolder on a background thread, then positions the reader and preloads
 * pages. The boolean result goes to EpubActivity.setViewerActive on the main thread. The result is
 * kept after completion, so an activity attached later through setActivity still receives it.
 */
package com.bravano.vvportal.viewer.epub;

import android.os.AsyncTask;

import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.epub.model.EpubPageData;
import com.bravano.vvportal.viewer.epub.pagination.EpubPagerHolder;
import com.bravano.vvportal.viewer.epub.state.EpubState;

public class EpubOpenTask extends AsyncTask<Void, Void, Boolean> {

    EpubActivity activity;

    /**
     * Set together with result in onPostExecute; tells setActivity whether a result is ready to
     * deliver.
     */
    private boolean finished;
    private Boolean result;

    public EpubOpenTask(EpubActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        EpubPagerHolder epubHolder = EpubPagerHolder.getInstance();
        EpubState readerState = epubHolder.getReaderSettings();

        // Without reader settings there is no saved position to restore, so opening fails early.
        if (readerState == null) {
            return false;
        }

        boolean hasDocument = epubHolder.open();
        if (hasDocument) {
            epubHolder.loadToc();

            // The stored chapter index may lie outside the opened book, so it is clamped before it
            // is used to position the reader.
            readerState.chapterIndex = epubHolder.clampSection(readerState.chapterIndex);

            EpubPageData pageData = epubHolder.positionAtProgress(readerState.chapterIndex, readerState.chapterRatio);
            readerState.sectionSum = epubHolder.getSectionSum();

            // Preloads pages around the restored position, using a radius of 3 passed to
            // loadAround.
            epubHolder.loadAround(pageData, 3);

        } else {
            // A failed open frees the holder's resources before failure is reported.
            epubHolder.release();
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        this.result = result;
        finished = true;
        notifyActivity();
    }

    public void setActivity(EpubActivity activity) {
        this.activity = activity;
        if (finished) {
            notifyActivity();
        }
    }

    private void notifyActivity() {
        if (activity != null) {
            activity.setViewerActive(result);
        }
    }
}
