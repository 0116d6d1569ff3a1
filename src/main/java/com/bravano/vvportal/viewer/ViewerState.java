package com.bravano.vvportal.viewer;

import com.bravano.vvportal.model.Section;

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
}
