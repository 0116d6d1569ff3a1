/*
 * Writes one page-count record on a background thread. The constructor takes the book id, font
 * size (as pageHeight), scale, font index (as pathHash), orientation, record JSON and save flag,
 * and the background step passes them with the current time in seconds to
 * BookLauncher.saveReadingProgress.
 */
package com.bravano.vvportal.epubx.content;

import android.os.AsyncTask;

import com.bravano.vvportal.helper2.BookLauncher;

public class PageRecordTask extends AsyncTask<Void, Void, Void> {

    private final int bookId;
    private final int pageHeight;
    private final float fontScale;
    private final int pathHash;
    private final boolean landscape;
    private final String recordJson;
    private boolean needSave;

    public PageRecordTask(int bookId, int pageHeight, float fontScale, int pathHash, boolean landscape, String recordJson, boolean needSave) {
        this.bookId = bookId;
        this.pageHeight = pageHeight;
        this.fontScale = fontScale;
        this.pathHash = pathHash;
        this.landscape = landscape;
        this.recordJson = recordJson;
        this.needSave = needSave;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return saveRecord(voids);
    }

    protected Void saveRecord(Void... voids) {
        BookLauncher.getInstance().saveReadingProgress(
                bookId, pageHeight, fontScale, pathHash, landscape, recordJson, System.currentTimeMillis() / 1000, needSave);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        onSaved(aVoid);
    }

    /**
     * Runs on the main thread after the save and does nothing here; a subclass can override it.
     */
    protected void onSaved(Void aVoid) {
    }
}
