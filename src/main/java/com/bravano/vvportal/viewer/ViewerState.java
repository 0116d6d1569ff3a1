package com.bravano.vvportal.viewer;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.statistic.StatisticRecorder;

import java.io.Serializable;

/**
 * The state every reader (PDF, EPUB) keeps across a rotation and hands from the loading screen to the reader.
 */
public class ViewerState implements Serializable {
    public int viewType;
    public int bookId;
    public int userId;
    public Section book;
    public boolean isClosed;
    public boolean isFirstOpen;
    public boolean isFullScreen;
    public boolean isMenuShown;
    public boolean trialMode;
    public boolean isDownloaded;
    public boolean isPageTurning;
    public boolean barsVisible;
    public boolean barsLocked;
    public float readProgress;
    public long startTime;

    public ViewerState() {
        isFirstOpen = true;
    }

    /**
     * Records the book's open, the first time a reader shows it, or its close, once; the serial number is the time
     * it was opened, the purchase state 0 while it is read on trial.
     */
    public void recordOpenClose(int pageNo, boolean open) {
        if (open != isFirstOpen || isClosed) return;
        isFirstOpen = false;
        isClosed = !open;
        if (startTime == 0) startTime = System.currentTimeMillis();
        StatisticRecorder.recordOpenCloseBook(bookId, VVPApplication.instance.appInfo.companyId, pageNo, startTime,
                trialMode ? 0 : 1, open ? 1 : 0);
    }
}
