/*
 * Queues, opens and tracks the book or course shown in the reader, using the singletons
 * DownloadQueue (pageCache), DownloadTaskManager (viewerHelper) and AnnotationManager (pageState)
 * against the main and tertiary databases. Entry points such as loadPages, openPageFull and
 * removePages place records in pageCache and then go through cacheAndLoad or refreshPage into
 * dispatchPage. dispatchPage checks the stored update time and status and branches to
 * showLoadedPage, BookLoader.loadBookAtTime or handlePageChange. Those paths end in processPage,
 * which proceeds only for the queue's last item and hands it to pageState.loadForData. Failures
 * are logged and mostly routed to openPageForced. Executor-based methods take the database
 * managers they need, work under the singleton's monitor and release the managers in finally.
 */
package com.bravano.vvportal.download;

import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.database.ContentDao2;
import com.bravano.vvportal.annotation.AnnotationManager;
import com.bravano.vvportal.download.db.DownloadInfoDao;
import com.bravano.vvportal.download.queue.DownloadQueue;
import com.bravano.vvportal.download.queue.DownloadTaskManager;
import com.bravano.vvportal.download2.DownloadStatusHelper;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.loading.LoadingScreen;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.multimedia.media.Course;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.BookLoader;
import com.bravano.vvportal.util.ItemTypes;
import com.bravano.vvportal.viewer.pdf.model.BookInfo;
import com.bravano.vvportal.viewer.pdf.model.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.model.MediaPlayInfo;

import android.database.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

public class PageLoadManager {
    /**
     * volatile is what makes the double-checked locking in getInstance work, so another thread can
     * never read a reference to a partly constructed manager.
     */
    private volatile static PageLoadManager instance;
    /**
     * Active and pending DownloadInfo records. containsItem gates the show paths (isPageReady),
     * and the last item is the only one processPage lets through (canShowPage).
     */
    private final DownloadQueue pageCache = DownloadQueue.getInstance();
    private final DownloadTaskManager viewerHelper = DownloadTaskManager.getInstance();
    /**
     * Holds the reader's current record (getReaderState). syncPageState clears it before a
     * different record is handed to loadForData.
     */
    private final AnnotationManager pageState = AnnotationManager.getInstance();
    /**
     * A separate monitor handed out by getLock. No method here synchronizes on it, so holding it
     * does not exclude this class's synchronized methods, which all lock the singleton itself.
     */
    private final Object lock = new Object();

    // a queued step on the current book's lists (SQLite errors are caught by the callers)
    private interface Action {
        /**
         * run declares no checked exceptions. The callers' catch (SQLException) still compiles
         * because android.database.SQLException is a RuntimeException.
         */
        void run();
    }

    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private PageLoadManager() {
    }

    /**
     * The first null check skips locking once the instance exists. The second, under the class
     * lock, stops two threads that both saw null from creating two managers.
     */
    public static PageLoadManager getInstance() {
        if (instance == null) {
            synchronized (PageLoadManager.class) {
                if (instance == null)
                    instance = new PageLoadManager();
            }
        }
        return instance;
    }

    /**
     * When z is true, pending entries are committed to the database and the reader's current
     * record, if any, is re-queued as pending with viewerHelper's state saved. When z is false,
     * pending entries and saved viewer state are dropped. Both paths then clear the active list
     * and call syncPageState with 2 or 1.
     */
    public synchronized void setConnected(TertiaryDatabase tertiaryDatabase, boolean z) {
        try {
            if (z) {
                pageCache.commitPending(tertiaryDatabase);
                // The reader state has to be read here, before syncPageState at the end clears it;
                // otherwise there would be nothing to re-queue.
                DownloadInfo record = pageState.getReaderState();
                if (record != null) {
                    pageCache.addPending(record);
                    viewerHelper.saveCurrent();
                }
            } else {
                pageCache.clearPending();
                viewerHelper.clearSaved();
            }
            pageCache.clearActive();
            // Example: z true gives col 2, so a media item (type four or thirteen) being shown is
            // marked waiting. z false gives col 1, which clears its lesson record. In both cases
            // the reader state is cleared afterwards.
            syncPageState(tertiaryDatabase, z ? 2 : 1);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Does nothing when no member is set. Otherwise the member's id is passed in as
     * openPageForced's orientation argument.
     */
    public synchronized void openPage(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, int bookId) {
        if (VVPApplication.instance.member != null) {
            openPageForced(mainDatabase, tertiaryDatabase, bookId, VVPApplication.instance.member.id);
        }
    }

    /**
     * This is the recovery path for most catch blocks here. It discards saved viewer state and
     * reloads with checkPending false, so the pending list is left alone.
     */
    public synchronized void openPageForced(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, int bookId, int orientation) {
        viewerHelper.clearSaved();
        reloadPage(mainDatabase, tertiaryDatabase, bookId, orientation, false);
    }

    /**
     * Stops the book's download and removes it from the active list. checkPending also removes it
     * from the pending list and is passed on as refreshPage's isRefresh.
     */
    private synchronized void reloadPage(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, int bookId, int orientation, boolean checkPending) {
        try {
            DownloadDispatcher.stopDownload(tertiaryDatabase, bookId, orientation);
            // The local pageState shadows the field, so the AnnotationManager has to be reached as
            // this.pageState just below.
            DownloadInfo pageState = pageCache.removeItemById(bookId);
            if (checkPending) {
                pageCache.removePendingById(bookId);
            }
            if (pageState != null) {
                DownloadInfo state = this.pageState.getReaderState();
                // A refresh follows only when the book was in the active list and the reader is
                // empty or on that book. Example: reader on 7 with bookId 7 → refresh. Reader on 9
                // with bookId 7 → the queue changes but the reader keeps 9.
                if (state == null || state.bookId == bookId) {
                    refreshPage(mainDatabase, tertiaryDatabase, checkPending);
                }
            }
        } catch (Exception logE) {
            ErrorLogger.logError(logE);
        }
    }

    /**
     * Each section's type is used as the book id and its columns as syncRecord's second argument.
     * Every section is synced, but those whose pageCount is 3 are not paused, waited on or queued.
     */
    public synchronized void loadPages(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, ArrayList<Section> pages) {
        LinkedList<Integer> bookIds = new LinkedList<>();
        for (Section section : pages) {
            DownloadInfo record = DownloadInfoDao.getInstance().syncRecord(tertiaryDatabase, mainDatabase,
                    section.type, section.columns, true, false);
            if (section.pageCount != 3) {
                DownloadDispatcher.markPaused(tertiaryDatabase, record);
                DownloadDispatcher.waitDownload(tertiaryDatabase, record.progress, record.bookId, record.orientation);
                pageCache.insertActive(record, true);
            }
            bookIds.push(section.type);
        }
        DownloadInfo record = this.pageState.getReaderState();
        // Example: types 7 and 9 while the reader shows 9 → nothing is loaded. Reader empty or on
        // 5 → the queue's last item goes through cacheAndLoad. With an empty list, bookIds is
        // empty, so any reader state leads to the load.
        boolean flag = record == null || !bookIds.contains(record.bookId);
        if (flag) {
            cacheAndLoad(mainDatabase, tertiaryDatabase, pageCache.getLastItem());
        }
    }

    /**
     * The reader is refreshed only when it is empty or showing one of the removed books.
     * startDownloadAfterDelay runs in every case, after any refresh.
     */
    public synchronized void removePages(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, ArrayList<Section> pages, int delay) {
        LinkedList<Integer> bookIds = new LinkedList<>();
        for (Section section : pages) {
            pageCache.removeItemById(section.type);
            bookIds.push(section.type);
        }
        DownloadInfo record = pageState.getReaderState();
        boolean flag = record == null || bookIds.contains(record.bookId);
        if (flag) {
            reloadCurrent(mainDatabase, tertiaryDatabase);
        }
        DownloadDispatcher.startDownloadAfterDelay(pages, delay);
    }

    /**
     * With isRefresh false, refreshPage always reaches reloadCurrentPage, whatever
     * ApiClient.shouldSync returns.
     */
    private synchronized void reloadCurrent(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase) {
        refreshPage(mainDatabase, tertiaryDatabase, false);
    }

    /**
     * If the reader already shows bookId, the freshly synced record only passes its autoPlay and
     * openFlag to the live state through copyFlags, and a done event is posted with no reload.
     * Otherwise the record is queued and dispatched through cacheAndLoad.
     */
    public synchronized void openPageFull(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, int bookId, int orientation, int columnType, boolean autoPlay, boolean openFlag, boolean isLoaded) {
        try {
            DownloadInfo record = DownloadInfoDao.getInstance().syncRecord(tertiaryDatabase, mainDatabase, bookId, orientation, autoPlay, openFlag);
            DownloadInfo state = pageState.getReaderState();
            // finished is set on the synced record and, when present, on the live reader state,
            // before the book ids are compared.
            record.finished = isLoaded;
            if (state != null) {
                state.finished = isLoaded;
                if (state.bookId == bookId) {
                    copyFlags(record, state);
                    DownloadStatusHelper.postDownloadDone(state);
                    return;
                }
            }
            cacheAndLoad(mainDatabase, tertiaryDatabase, record);
        } catch (Exception logE) {
            ErrorLogger.logError(logE);
            // On failure the error screen is shown for bookId, and openPageForced receives
            // columnType, not orientation, as its fourth argument.
            LoadingScreen.showError(bookId);
            openPageForced(mainDatabase, tertiaryDatabase, bookId, columnType);
        }
    }

    /**
     * -1 means there is nothing to activate. The argument is looked up first in the active list
     * and then in the pending list, and is passed to reloadPage as the book id.
     */
    public synchronized void setPageActive(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, int orientation) {
        if (orientation == -1) {
            return;
        }
        viewerHelper.clearSaved();
        DownloadInfo record = pageCache.getItemById(orientation);
        if (record == null)
            record = pageCache.getPendingById(orientation);
        if (record != null) {
            record.openFlag = false;
            // Records with autoPlay set stay queued with only openFlag cleared. Others are
            // reloaded with checkPending true, which removes them from both lists and skips the
            // final reload when ApiClient.shouldSync is true.
            if (!record.autoPlay) {
                reloadPage(mainDatabase, tertiaryDatabase, orientation, record.orientation, true);
            }
        }
    }

    /**
     * Posts a 0 value for type zero (progress) or type one (finish), pauses and waits on the
     * download, then lets BookLoader.loadBook take over. Any exception shows the error screen and
     * falls back to openPageForced for the same book.
     */
    private synchronized void showPageSafely(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, DownloadInfo downloadInfo) {
        try {
            DownloadDispatcher.markPaused(tertiaryDatabase, downloadInfo);
            if (ItemTypes.isTypeZero(downloadInfo.priority)) {
                DownloadDispatcher.postDownloadProgress(downloadInfo.bookId, 0);
            } else if (ItemTypes.isTypeOne(downloadInfo.priority)) {
                DownloadDispatcher.postDownloadFinish(downloadInfo.bookId, 0);
            }
            DownloadDispatcher.waitDownload(tertiaryDatabase, downloadInfo.progress, downloadInfo.bookId, downloadInfo.orientation);
            BookLoader.loadBook(downloadInfo);
        } catch (Exception logE) {
            ErrorLogger.logError(logE);
            LoadingScreen.showError(downloadInfo.bookId);
            openPageForced(mainDatabase, tertiaryDatabase, downloadInfo.bookId, downloadInfo.orientation);
        }
    }

    /**
     * Flags only move from false to true; a false source never clears the target. markSelected
     * runs before openFlag is set on the target.
     */
    private synchronized void copyFlags(DownloadInfo source, DownloadInfo target) {
        if (source.autoPlay) {
            target.autoPlay = true;
        }
        if (source.openFlag) {
            pageCache.markSelected(target);
            target.openFlag = true;
        }
    }

    /**
     * Offline, only the download-allowed flag is set and the queue is left untouched. Online, the
     * task is resumed, the record is removed from the active list and the reader is refreshed onto
     * whatever is now last.
     */
    public synchronized void setLayoutMode(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, DownloadInfo downloadInfo) {
        if (!ApiClient.isNetworkAvailable()) {
            DownloadDispatcher.setDownloadAllowed(tertiaryDatabase, true);
        } else {
            DownloadDispatcher.resumeTask(tertiaryDatabase, downloadInfo, true);
            pageCache.removeItemById(downloadInfo.bookId);
            reloadCurrent(mainDatabase, tertiaryDatabase);
        }
    }

    /**
     * Any record that is not the active list's last item returns here silently. switchToPage
     * closes the previous reader state before finishLoad opens the new one.
     */
    private synchronized void processPage(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, DownloadInfo downloadInfo) {
        if (canShowPage(downloadInfo)) {
            switchToPage(tertiaryDatabase, downloadInfo.bookId);
            try {
                finishLoad(mainDatabase, tertiaryDatabase, downloadInfo);
                // The event is posted only after finishLoad succeeds. A failure skips it and falls
                // back to openPageForced.
                DownloadStatusHelper.postDownloadEvent(downloadInfo,
                        ContentDao2.getInstance().isBookDownloaded(tertiaryDatabase, downloadInfo.bookId));
            } catch (Exception logE) {
                ErrorLogger.logError(logE);
                openPageForced(mainDatabase, tertiaryDatabase, downloadInfo.bookId, downloadInfo.orientation);
            }
        }
    }

    /**
     * Not synchronized itself; its only caller, processPage, holds the monitor. syncPageState with
     * 2 clears the reader state before loadForData installs the new record, with restoreSaved run
     * between them.
     */
    private void finishLoad(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, DownloadInfo downloadInfo) {
        syncPageState(tertiaryDatabase, 2);
        viewerHelper.restoreSaved();
        pageState.loadForData(mainDatabase, tertiaryDatabase, downloadInfo);
    }

    /**
     * After syncPageState clears the reader, the local state still refers to the old record, so
     * the pause and wait act on the book being left. When the same book is reopened, its lesson
     * record is kept but it is still paused and waited on.
     */
    private void switchToPage(TertiaryDatabase tertiaryDatabase, int bookId) {
        DownloadInfo state = pageState.getReaderState();
        if (state != null) {
            if (state.bookId != bookId) {
                syncPageState(tertiaryDatabase, 1);
            }
            try {
                DownloadDispatcher.markPaused(tertiaryDatabase, state);
                DownloadDispatcher.waitDownload(tertiaryDatabase, state.progress, state.bookId, state.orientation);
            } catch (Exception logE) {
                // Logged but not rethrown, so processPage carries on to finishLoad.
                ErrorLogger.logError(logE);
            }
        }
    }

    /**
     * Priority zero or one reads the book's update time and status; any other priority reads the
     * course values.
     */
    private synchronized void dispatchPage(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, DownloadInfo downloadInfo) {
        long remoteTimestamp;
        int remoteCategory;
        if (ItemTypes.isZeroOrOne(downloadInfo.priority)) {
            remoteTimestamp = ContentDao2.getInstance().queryBookUpdateTime(tertiaryDatabase, downloadInfo.bookId);
            remoteCategory = ContentDao2.getInstance().queryBookUpdateStatus(tertiaryDatabase, downloadInfo.bookId);
        } else {
            remoteTimestamp = ContentDao2.getInstance().getCourseDefaultUpdateTime(tertiaryDatabase, downloadInfo.bookId);
            remoteCategory = ContentDao2.getInstance().queryCourseUpdateStatus(tertiaryDatabase, downloadInfo.bookId);
        }
        // Example: timestamp 0 → showLoadedPage. Timestamp 5000 with category 2 and autoPlay false
        // → handlePageChange. The same with autoPlay true → loadBookAtTime(info, 5000).
        if (remoteTimestamp <= 0 || remoteCategory == 1) {
            showLoadedPage(mainDatabase, tertiaryDatabase, downloadInfo);
        } else {
            if (downloadInfo.autoPlay) {
                BookLoader.loadBookAtTime(downloadInfo, remoteTimestamp);
            } else {
                handlePageChange(mainDatabase, tertiaryDatabase, downloadInfo);
            }
        }
    }

    /**
     * Always clears the reader state with col 1 first. Example: isRefresh false → reload.
     * isRefresh true and shouldSync false → reload. Both true → the reader stays empty.
     */
    private synchronized void refreshPage(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, boolean isRefresh) {
        syncPageState(tertiaryDatabase, 1);
        if ((!isRefresh || !ApiClient.shouldSync())) {
            reloadCurrentPage(mainDatabase, tertiaryDatabase);
        }
    }

    /**
     * Pending records are committed first so they count when the last item is picked. An empty
     * queue does nothing.
     */
    public synchronized void reloadCurrentPage(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase) {
        pageCache.commitPending(tertiaryDatabase);
        DownloadInfo lastItem = pageCache.getLastItem();
        if (lastItem != null) {
            try {
                // refresh progress and status from the stored record before dispatching
                DownloadInfo record = DownloadInfoDao.getInstance().syncRecord(tertiaryDatabase, mainDatabase,
                        lastItem.bookId, lastItem.priority, lastItem.autoPlay, lastItem.openFlag);
                // Only progress and status are copied. The queued object itself is dispatched, so
                // the later containsItem and isLastItem checks are made with the object that sits
                // in pageCache.
                lastItem.progress = record.progress;
                lastItem.status = record.status;
                dispatchPage(mainDatabase, tertiaryDatabase, lastItem);
            } catch (SQLException e) {
                ErrorLogger.logError(e);
                openPageForced(mainDatabase, tertiaryDatabase, lastItem.bookId, lastItem.orientation);
            }
        }
    }

    /**
     * col 2 marks a media reader item (type four or thirteen) as waiting; any other col clears its
     * lesson record. Non-media items and an empty reader skip the database step. col is 2 from
     * setConnected(true), finishLoad and loadPageWithCallback, and 1 elsewhere.
     */
    private synchronized void syncPageState(TertiaryDatabase tertiaryDatabase, int col) {
        DownloadInfo state = pageState.getReaderState();
        boolean flag = state != null && (ItemTypes.isTypeFour(state.priority)
                || ItemTypes.isTypeThirteen(state.priority));
        if (flag) {
            try {
                if (col == 2) {
                    DownloadDispatcher.markWaiting(tertiaryDatabase, state.bookId);
                } else {
                    DownloadDispatcher.clearLessonRecord(tertiaryDatabase, state.bookId, state.priority);
                }
            } catch (Exception logE) {
                ErrorLogger.logError(logE);
            }
        }
        // Runs in every case, including when the database step above threw.
        pageState.clear();
    }

    /**
     * Skipped unless the record is in the active list. Books (zero or one) get session info, the
     * time and status 0 saved and a 10 event. Media items get course files, the time and status 0.
     * Media tasks are then cancelled and type-zero tasks toggled before processPage. Any exception
     * reopens through openPageForced.
     */
    public synchronized void updatePageProgress(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, DownloadInfo downloadInfo, long timestamp) {
        if (isPageReady(downloadInfo)) {
            try {
                boolean isMedia = ItemTypes.isTypeFour(downloadInfo.priority) || ItemTypes.isTypeThirteen(downloadInfo.priority);
                if (ItemTypes.isZeroOrOne(downloadInfo.priority)) {
                    BookInfo bookInfo = ContentDao2.getInstance().queryBookInfo(tertiaryDatabase, downloadInfo.bookId);
                    ContentDao2.getInstance().saveBookSession(tertiaryDatabase, downloadInfo, bookInfo);
                    ContentDao2.getInstance().updateBookTime(tertiaryDatabase, downloadInfo.bookId, timestamp);
                    ContentDao2.getInstance().updateBookStatus(tertiaryDatabase, downloadInfo.bookId, 0);
                    if (ItemTypes.isTypeZero(downloadInfo.priority)) {
                        DownloadDispatcher.postDownloadProgress(downloadInfo.bookId, 10);
                    } else if (ItemTypes.isTypeOne(downloadInfo.priority)) {
                        DownloadDispatcher.postDownloadFinish(downloadInfo.bookId, 10);
                    }
                } else if (isMedia) {
                    Course course = ContentDao2.getInstance().queryCourseDetail(tertiaryDatabase, downloadInfo.bookId, downloadInfo.priority);
                    ContentDao2.getInstance().saveCourseFiles(tertiaryDatabase, downloadInfo.bookId, course);
                    ContentDao2.getInstance().updateCourseTime(tertiaryDatabase, downloadInfo.bookId, timestamp);
                    ContentDao2.getInstance().updateCourseStatus(tertiaryDatabase, downloadInfo.bookId, 0);
                }
                if (isMedia) {
                    DownloadDispatcher.cancelTask(tertiaryDatabase, downloadInfo);
                } else if (ItemTypes.isTypeZero(downloadInfo.priority)) {
                    DownloadDispatcher.toggleTaskPause(tertiaryDatabase, downloadInfo);
                }
                processPage(mainDatabase, tertiaryDatabase, downloadInfo);
            } catch (Exception logE) {
                ErrorLogger.logError(logE);
                openPageForced(mainDatabase, tertiaryDatabase, downloadInfo.bookId, downloadInfo.orientation);
            }
        }
    }

    /**
     * Runs on the application executor under the singleton's monitor, the same one the
     * synchronized methods use, with no callback. orientation and priority fill
     * loadPageWithCallback's itemType and shouldPlay. The managers are released in finally even
     * when loading fails.
     */
    public void loadPageSilently(final int bookId, final int orientation, final boolean priority) {
        VVPApplication.instance.executor.execute(() -> {
            synchronized (getInstance()) {
                MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
                TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
                try {
                    loadPageWithCallback(mainDatabase, tertiaryDatabase, bookId, orientation, priority, null);
                } catch (Exception logE) {
                    ErrorLogger.logError(logE);
                } finally {
                    MainDatabaseManager.getInstance().release();
                    TertiaryDatabaseManager.getInstance().release();
                }

            }
        });
    }

    /**
     * Only a jumpZoom of type zero sets an action. bookId 1 picks image or pdf by info.width;
     * bookId 2 picks media unless width is 8. Example: bookId 1, width 5, height 12 → image action
     * with jumpPageNo 12 and jumpMediaId from sectionNo. Width 2 → pdf action with jumpPageNo 12.
     */
    public void sendJumpIntent(MediaPlayInfo info, int bookId, int jumpZoom) {
        Intent intent = new Intent();
        if (ItemTypes.isTypeZero(jumpZoom)) {
            if (bookId == 1) {
                if (info.width == 5 || info.width == 4 || info.width == 6) {
                    intent.setAction("com.bravano.vvportal.viewer.download.img.jump.over");
                    intent.putExtra("jumpPageNo", info.height);
                    intent.putExtra("jumpMediaId", info.sectionNo);
                } else {
                    intent.setAction("com.bravano.vvportal.viewer.download.pdf.jump.over");
                    intent.putExtra("jumpPageNo", info.height);
                }
            } else if (bookId == 2) {
                int i = info.width;
                if (i != 8) {
                    intent.setAction("com.bravano.vvportal.viewer.download.media.jump.over");
                    intent.putExtra("jumpLinkId", info.loopCount);
                    intent.putExtra("jumpEventType", info.endPos);
                }
            }
        }
        // Reached for every input, so cases that set no action still pass an action-less Intent to
        // BroadcastHelper.
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * Looks the queue up by id, whereas isPageReady checks for a record.
     */
    public synchronized boolean hasCachedPage(int id) {
        return pageCache.containsItemId(id);
    }

    /**
     * Records not in the active list are ignored. Progress 3 goes to handleDownloaded for type
     * zero and to handleMedia otherwise. Any other progress goes through finishPageLoad.
     */
    public synchronized void handlePageChange(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, DownloadInfo record) {
        if (isPageReady(record)) {
            if (record.progress == 3) {
                if (ItemTypes.isTypeZero(record.priority)) {
                    handleDownloaded(mainDatabase, tertiaryDatabase, record);
                } else {
                    handleMedia(mainDatabase, tertiaryDatabase, record);
                }
            } else {
                finishPageLoad(mainDatabase, tertiaryDatabase, record);
            }
        }
    }

    /**
     * The parameter pageState shadows the field, so here it is the DownloadInfo, not the
     * AnnotationManager. When the page files are already stored, the record leaves the queue and
     * is reported as downloaded without being opened.
     */
    private synchronized void handleDownloaded(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, DownloadInfo pageState) {
        if (ContentDao2.getInstance().isPageFilesDownloaded(tertiaryDatabase, pageState.bookId)) {
            pageCache.removeItemById(pageState.bookId);
            DownloadStatusHelper.postDownloadEvent(pageState, true);
        } else {
            // processPage can post its own event, so the one below may be the second for this
            // record.
            processPage(mainDatabase, tertiaryDatabase, pageState);
            DownloadStatusHelper.postDownloadEvent(pageState,
                    ContentDao2.getInstance().isBookDownloaded(tertiaryDatabase, pageState.bookId));
        }
    }

    /**
     * processPage runs only while the resource is not ready. The event is posted in both cases.
     */
    private synchronized void handleMedia(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, DownloadInfo downloadInfo) {
        boolean isResReady = DownloadStatusHelper.isResourceReady(mainDatabase, tertiaryDatabase, downloadInfo.bookId, downloadInfo.priority);
        if (!isResReady) {
            processPage(mainDatabase, tertiaryDatabase, downloadInfo);
        }
        DownloadStatusHelper.postDownloadEvent(downloadInfo,
                ContentDao2.getInstance().isBookDownloaded(tertiaryDatabase, downloadInfo.bookId));
    }

    /**
     * Posts the 10 event, then pauses, waits and cancels or toggles the task. Failures in that
     * block are printed, not logged, and processPage still runs afterwards.
     */
    private synchronized void finishPageLoad(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, DownloadInfo downloadInfo) {
        if (ItemTypes.isTypeZero(downloadInfo.priority)) {
            DownloadDispatcher.postDownloadProgress(downloadInfo.bookId, 10);
        } else if (ItemTypes.isTypeOne(downloadInfo.priority)) {
            DownloadDispatcher.postDownloadFinish(downloadInfo.bookId, 10);
        }
        try {
            DownloadDispatcher.markPaused(tertiaryDatabase, downloadInfo);
            DownloadDispatcher.waitDownload(tertiaryDatabase, downloadInfo.progress, downloadInfo.bookId, downloadInfo.orientation);
            boolean isTypeFiveItem = ItemTypes.isTypeFour(downloadInfo.priority) || ItemTypes.isTypeThirteen(downloadInfo.priority);
            if (isTypeFiveItem) {
                DownloadDispatcher.cancelTask(tertiaryDatabase, downloadInfo);
            } else if (ItemTypes.isTypeZero(downloadInfo.priority)) {
                DownloadDispatcher.toggleTaskPause(tertiaryDatabase, downloadInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        processPage(mainDatabase, tertiaryDatabase, downloadInfo);
    }

    /**
     * Public entry gate: a record not in the active list is ignored.
     */
    public synchronized void showLoadedPage(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, DownloadInfo downloadInfo) {
        if (isPageReady(downloadInfo)) {
            showPageSafely(mainDatabase, tertiaryDatabase, downloadInfo);
        }
    }

    private synchronized boolean isPageReady(DownloadInfo downloadInfo) {
        return pageCache.containsItem(downloadInfo);
    }

    /**
     * True only for the queue's last item. This is what limits processPage to the newest entry.
     */
    public synchronized boolean canShowPage(DownloadInfo downloadInfo) {
        return pageCache.isLastItem(downloadInfo);
    }

    /**
     * The record is selected and inserted before dispatchPage because the gates further down
     * (isPageReady, canShowPage) look it up in pageCache.
     */
    private synchronized void cacheAndLoad(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, DownloadInfo record) {
        pageCache.updateSelection(record);
        pageCache.insertActive(record, true);
        dispatchPage(mainDatabase, tertiaryDatabase, record);
    }

    /**
     * Callers get the separate monitor, not the singleton, so locking it does not exclude this
     * class's synchronized methods.
     */
    public Object getLock() {
        return lock;
    }

    /**
     * Wipes stored queue rows, pending entries and saved viewer state, then rebuilds the active
     * list with only bookId's record (inserted with false), if it was there. A reader on a
     * different book is cleared with col 1; a reader on bookId is kept. Runs on the caller's
     * thread.
     */
    public synchronized void closePage(int bookId) {
        TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        try {
            pageCache.deleteAllFromDb(tertiaryDatabase);
            pageCache.clearPending();
            viewerHelper.clearSaved();
            DownloadInfo record = pageCache.removeItemById(bookId);
            pageCache.clearActive();
            if (record != null) {
                pageCache.insertActive(record, false);
            }
            DownloadInfo state = pageState.getReaderState();
            if (state != null && state.bookId != bookId) {
                syncPageState(tertiaryDatabase, 1);
            }
        } catch (Exception logE) {
            ErrorLogger.logError(logE);
        } finally {
            TertiaryDatabaseManager.getInstance().release();
        }
    }

    /**
     * markLessonStop runs whatever the reader shows. The in-memory removal happens only while the
     * reader is loading this same book.
     */
    public void updateCurrentPage(final int bookId, final int pageType) {
        VVPApplication.instance.executor.execute(() -> {
            synchronized (getInstance()) {
                TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
                MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
                try {
                    DownloadDispatcher.markLessonStop(tertiaryDatabase, bookId, pageType);
                    if (pageState.isLoading()) {
                        DownloadInfo state = pageState.getReaderState();
                        if (state != null && state.bookId == bookId) {
                            pageState.removeItemsOfType(mainDatabase, tertiaryDatabase, bookId, pageType);
                        }
                    }
                } catch (Exception logE) {
                    ErrorLogger.logError(logE);
                } finally {
                    TertiaryDatabaseManager.getInstance().release();
                    MainDatabaseManager.getInstance().release();
                }
            }
        });
    }

    /**
     * For media item types with bookType 3, offline marks the lesson as error and returns before
     * anything loads, with finally still releasing; online marks it waiting. If the reader is
     * loading this book the update is applied in place; otherwise the book is loaded with the
     * callback.
     */
    public void jumpToPage(final int bookId, final int itemType, final int bookType, final boolean shouldPlay, final int pageType) {
        VVPApplication.instance.executor.execute(() -> {
            synchronized (getInstance()) {
                MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
                TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
                try {
                    boolean isTypeFourItem = ItemTypes.isTypeFour(itemType) || ItemTypes.isTypeThirteen(itemType);
                    if (isTypeFourItem) {
                        boolean isNetConnected = ApiClient.isNetworkAvailable();
                        if (bookType == 3) {
                            if (isNetConnected) {
                                DownloadDispatcher.markLessonWait(tertiaryDatabase, bookId, pageType);
                            } else {
                                DownloadDispatcher.markLessonError(tertiaryDatabase, bookId, pageType);
                                return;
                            }
                        }
                    }
                    // The callback captures the databases opened above. It runs either right away
                    // or inside loadPageWithCallback, and in both cases before finally releases
                    // them.
                    final Action callback = () -> pageState.updateItems(mainDatabase, tertiaryDatabase, bookId, itemType, pageType);
                    if (pageState.isLoading()) {
                        DownloadInfo state = pageState.getReaderState();
                        if (state != null && state.bookId == bookId) {
                            try {
                                callback.run();
                            } catch (SQLException e) {
                                // A failed in-place update also marks the lesson as error.
                                DownloadDispatcher.markLessonError(tertiaryDatabase, bookId, pageType);
                                ErrorLogger.logError(e);
                            }
                            return;
                        }
                    }
                    // loadPageWithCallback catches its own SQLExceptions, so only other exceptions
                    // reach the catch below and mark the lesson.
                    loadPageWithCallback(mainDatabase, tertiaryDatabase, bookId, itemType, shouldPlay, callback);
                } catch (Exception logE) {
                    // A failure while recording the error is dropped, so the original exception
                    // still gets logged.
                    try {
                        DownloadDispatcher.markLessonError(tertiaryDatabase, bookId, pageType);
                    } catch (Exception ignored) {
                    }
                    ErrorLogger.logError(logE);
                } finally {
                    MainDatabaseManager.getInstance().release();
                    TertiaryDatabaseManager.getInstance().release();
                }
            }
        });
    }

    /**
     * Not synchronized; every caller runs it inside synchronized(getInstance()). The old reader
     * state is cleared with col 2, the record is synced and queued, viewer state is restored, the
     * callback is applied and loadForData runs last, so callback edits are in place before the
     * reader loads. SQLException in the try is printed and swallowed.
     */
    private void loadPageWithCallback(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, int bookId, int itemType, boolean shouldPlay, Action callback) {
        syncPageState(tertiaryDatabase, 2);
        try {
            DownloadInfo record = DownloadInfoDao.getInstance().syncRecord(tertiaryDatabase, mainDatabase,
                    bookId, itemType, shouldPlay, false);
            pageCache.insertActive(record, true);
            viewerHelper.restoreSaved();
            if (callback != null)
                callback.run();
            pageState.loadForData(mainDatabase, tertiaryDatabase, record);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Online, status 4 is dispatched and the marks are applied in place or through a load with
     * item type 0. Offline, only status 5 is dispatched and nothing loads.
     */
    public void updateReadState(final int bookId, final boolean shouldPlay, final int pageType) {
        VVPApplication.instance.executor.execute(() -> {
            synchronized (getInstance()) {
                MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
                TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
                try {
                    boolean isNetConnected = ApiClient.isNetworkAvailable();
                    if (isNetConnected) {
                        DownloadDispatcher.dispatchLessonStatus(tertiaryDatabase, 4, bookId, pageType);
                        final Action callback = () -> pageState.markItems(tertiaryDatabase, bookId, pageType);
                        if (pageState.isLoading()) {
                            DownloadInfo state = pageState.getReaderState();
                            if (state != null && state.bookId == bookId) {
                                try {
                                    callback.run();
                                } catch (SQLException e) {
                                    ErrorLogger.logError(e);
                                }
                                return;
                            }
                        }
                        loadPageWithCallback(mainDatabase, tertiaryDatabase, bookId, 0, shouldPlay, callback);
                    } else {
                        DownloadDispatcher.dispatchLessonStatus(tertiaryDatabase, 5, bookId, pageType);
                    }
                } catch (Exception logE) {
                    ErrorLogger.logError(logE);
                } finally {
                    MainDatabaseManager.getInstance().release();
                    TertiaryDatabaseManager.getInstance().release();
                }
            }
        });
    }

    /**
     * Dispatches status 2, then removes the page's items only while the reader is loading this
     * book. It never loads a book and takes only the tertiary database.
     */
    public void updatePageView(final int bookId, final int pageType) {
        VVPApplication.instance.executor.execute(() -> {
            synchronized (getInstance()) {
                TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
                try {
                    DownloadDispatcher.dispatchLessonStatus(tertiaryDatabase, 2, bookId, pageType);
                    if (pageState.isLoading()) {
                        DownloadInfo state = pageState.getReaderState();
                        if (state != null && state.bookId == bookId) {
                            pageState.removeItemsOnPage(bookId, pageType);
                        }
                    }
                } catch (Exception logE) {
                    ErrorLogger.logError(logE);
                } finally {
                    TertiaryDatabaseManager.getInstance().release();
                }
            }
        });
    }

    /**
     * When the book must be loaded first, pageType serves as loadPageWithCallback's itemType and
     * playLoop as shouldPlay.
     */
    public void updatePageRect(final int bookId, final int pageType, final boolean playLoop, final int width, final int height, final int loopCount) {
        VVPApplication.instance.executor.execute(() -> {
            synchronized (getInstance()) {
                MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
                TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
                try {
                    final Action callback = () -> pageState.setItemStyle(tertiaryDatabase, bookId, width, height, loopCount);
                    if (pageState.isLoading()) {
                        DownloadInfo state = pageState.getReaderState();
                        if (state != null && state.bookId == bookId) {
                            try {
                                callback.run();
                            } catch (SQLException e) {
                                ErrorLogger.logError(e);
                            }
                            return;
                        }
                    }
                    loadPageWithCallback(mainDatabase, tertiaryDatabase, bookId, pageType, playLoop, callback);
                } catch (Exception logE) {
                    ErrorLogger.logError(logE);
                } finally {
                    MainDatabaseManager.getInstance().release();
                    TertiaryDatabaseManager.getInstance().release();
                }

            }
        });
    }

    /**
     * When the book must be loaded first, pageNo and isType2 fill itemType and shouldPlay. The
     * four lists go to applyChanges as given.
     */
    public void updatePageLinks(final int bookId, final int pageNo, final boolean isType2, final ArrayList<Integer> pageLinks
            , final ArrayList<Integer> exerciseLinks, final ArrayList<Integer> videoLinks, final ArrayList<MediaPlayInfo> mediaPlayInfos) {
        VVPApplication.instance.executor.execute(() -> {
            synchronized (getInstance()) {
                MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
                TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
                try {
                    final Action callback = () -> pageState.applyChanges(tertiaryDatabase, bookId, pageLinks, exerciseLinks, videoLinks, mediaPlayInfos);
                    if (pageState.isLoading()) {
                        DownloadInfo state = pageState.getReaderState();
                        if (state != null && state.bookId == bookId) {
                            try {
                                callback.run();
                            } catch (SQLException e) {
                                ErrorLogger.logError(e);
                            }
                            return;
                        }
                    }
                    loadPageWithCallback(mainDatabase, tertiaryDatabase, bookId, pageNo, isType2, callback);
                } catch (Exception logE) {
                    ErrorLogger.logError(logE);
                } finally {
                    MainDatabaseManager.getInstance().release();
                    TertiaryDatabaseManager.getInstance().release();
                }

            }
        });
    }

    /**
     * The course counts are queried before deciding between the in-place and load paths, so both
     * use the same result[0] and result[1]. startPage and isType1 fill itemType and shouldPlay.
     */
    public void updatePageRange(final int bookId, final int startPage, final boolean isType1) {
        VVPApplication.instance.executor.execute(() -> {
            synchronized (getInstance()) {
                MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
                TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
                try {
                    int[] result = ContentDao2.getInstance().queryCourseCounts(tertiaryDatabase, bookId);
                    final Action callback = () -> pageState.updateZoomLoad(tertiaryDatabase, result[0], result[1]);
                    if (pageState.isLoading()) {
                        DownloadInfo state = pageState.getReaderState();
                        if (state != null && state.bookId == bookId) {
                            try {
                                callback.run();
                            } catch (SQLException e) {
                                ErrorLogger.logError(e);
                            }
                            return;
                        }
                    }
                    loadPageWithCallback(mainDatabase, tertiaryDatabase, bookId, startPage, isType1, callback);
                } catch (Exception logE) {
                    ErrorLogger.logError(logE);
                } finally {
                    MainDatabaseManager.getInstance().release();
                    TertiaryDatabaseManager.getInstance().release();
                }

            }
        });
    }
}
