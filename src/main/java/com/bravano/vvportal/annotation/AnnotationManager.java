/*
 * Chooses which page and media files the reader downloads next for the open book, and keeps one
 * PdfDownloadThread reference, cancelling the old loader before starting another. loadForData
 * stores the DownloadInfo, builds a task list according to its priority, and hands that list to
 * the shared DownloadTaskManager. loadNextPage then asks the manager for the next task and starts
 * a loader for it. The other public methods add, drop or reorder entries in the manager's main,
 * second and first lists after page, lesson or media changes, and some of them restart loading.
 * Work on this state locks on the PageLoadManager singleton rather than on this object, so the two
 * classes share one monitor.
 */
package com.bravano.vvportal.annotation;

import android.util.Pair;

import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.database.ContentDao2;
import com.bravano.vvportal.download.DownloadDispatcher;
import com.bravano.vvportal.download.PageLoadManager;
import com.bravano.vvportal.download.model.DownloadMarker;
import com.bravano.vvportal.download.queue.DownloadTaskManager;
import com.bravano.vvportal.download2.DownloadCompletion;
import com.bravano.vvportal.download2.HistoryBuffer;
import com.bravano.vvportal.download2.PdfRenderState;
import com.bravano.vvportal.loading.model.LoadingInfo;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.util.ItemTypes;
import com.bravano.vvportal.viewer.pdf.model.BookInfo;
import com.bravano.vvportal.viewer.pdf.model.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.model.MediaPlayInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;

public class AnnotationManager {
    /**
     * Volatile so that the double-checked lock in getInstance never gives another thread a partly
     * built object.
     */
    private volatile static AnnotationManager instance;

    /**
     * Set to true by reset and to false only by setData. While it is true, loadIfIdle does not
     * start the next task.
     */
    boolean paused;

    /**
     * True after reset. loadPages sets it from AnnotationUtils.isAvailable, and it then decides
     * which count or index chooseCount and chooseIndex return.
     */
    public boolean singleMode;

    private PdfDownloadThread loader;

    public boolean needRefresh;

    /**
     * Set whenever a page, lesson or media update changes the task lists. Cleared when
     * loadNextPage picks a task, and by reset.
     */
    public boolean dirty;

    /**
     * The index returned with the task by DownloadTaskManager.selectTaskFor. It is 0 after reset.
     */
    public int currentIndex;

    /**
     * Loaded only when ItemTypes.isZeroOrOne accepts the reader priority. checkData requires it in
     * that case.
     */
    private BookInfo pageInfo;

    private DownloadInfo readerState;

    /**
     * The page count or index chosen in loadPages or updateZoomLoad. It is passed to the file
     * queries, to DownloadCompletion and to each loader.
     */
    int mode;

    /**
     * Process-wide DownloadTaskManager holding the main, second and first task lists that the
     * methods here read and edit.
     */
    private final DownloadTaskManager cache;

    /**
     * Both buffers are shared by refreshData and by every PdfDownloadThread created here. reset
     * empties them.
     */
    private final HistoryBuffer historyBuffer;

    private final PdfRenderState tempBuffer;

    private AnnotationManager() {
        cache = DownloadTaskManager.getInstance();
        tempBuffer = new PdfRenderState();
        historyBuffer = new HistoryBuffer();
    }

    public static AnnotationManager getInstance() {
        if (AnnotationManager.instance == null) {
            synchronized (AnnotationManager.class) {
                if (AnnotationManager.instance == null) {
                    AnnotationManager.instance = new AnnotationManager();
                }
            }
        }
        return AnnotationManager.instance;
    }

    /**
     * Drops tasks whose sectionNo equals pageCount and whose pageCount equals sectionNo. Main-list
     * matches go through addItem, which calls cache.removeTask. Second-list matches are removed
     * directly. Loading is not restarted.
     */
    public void removeItemsOnPage(int sectionNo, int pageCount) {
        synchronized (PageLoadManager.getInstance()) {
            dirty = true;
            ArrayList<MediaPlayInfo> mainTasks = getItems();
            // Walking from the end keeps the indices of entries not yet visited valid if an entry
            // is removed during the loop.
            for (int i = mainTasks.size() - 1; i > -1; i--) {
                MediaPlayInfo task = mainTasks.get(i);
                if (task.sectionNo == pageCount && task.pageCount == sectionNo) {
                    addItem(task);
                }
            }
            ArrayList<MediaPlayInfo> otherTasks = getOtherItems();
            for (int i = otherTasks.size() - 1; i > -1; i--) {
                MediaPlayInfo task = otherTasks.get(i);
                if (task.sectionNo == pageCount && task.pageCount == sectionNo) {
                    otherTasks.remove(task);
                }
            }
        }
    }

    /**
     * Requires readerState to be set. Posts a DownloadMarker and a LoadingInfo event for the book.
     * With a network, it reopens the page through openPageForced for priorities accepted by
     * isZeroOrOne, isTypeFour or isTypeThirteen. Without a network, it only flags downloads as
     * allowed.
     */
    public void reloadViewer(MainDatabase mainDb, TertiaryDatabase tertiaryDb) {
        synchronized (PageLoadManager.getInstance()) {
            DownloadDispatcher.notifyDownloadError(readerState.bookId);
            org.greenrobot.eventbus.EventBus.getDefault().post(new DownloadMarker());
            org.greenrobot.eventbus.EventBus.getDefault().post(new LoadingInfo(true, readerState.bookId));
            if (ApiClient.isNetworkAvailable()) {
                if (ItemTypes.isZeroOrOne(readerState.priority)) {
                    PageLoadManager.getInstance().openPageForced(mainDb, tertiaryDb, readerState.bookId, readerState.orientation);
                } else if (ItemTypes.isTypeFour(readerState.priority) || ItemTypes.isTypeThirteen(readerState.priority)) {
                    PageLoadManager.getInstance().openPageForced(mainDb, tertiaryDb, readerState.bookId, readerState.orientation);
                }
            } else {
                DownloadDispatcher.setDownloadAllowed(tertiaryDb, true);
            }
        }
    }

    /**
     * Removes tasks the same way as removeItemsOnPage, but matches pageCount against width and
     * height against height. Afterwards it restarts loading if the current loader runs a media
     * task.
     */
    public void removeItemsOfType(MainDatabase mainDb, TertiaryDatabase tertiaryDb, int width, int height) {
        synchronized (PageLoadManager.getInstance()) {
            dirty = true;
            ArrayList<MediaPlayInfo> mainTasks = getItems();
            for (int i = mainTasks.size() - 1; i > -1; i--) {
                MediaPlayInfo task = mainTasks.get(i);
                if (task.pageCount == width && task.height == height) {
                    addItem(task);
                }
            }
            ArrayList<MediaPlayInfo> otherTasks = getOtherItems();
            for (int i = otherTasks.size() - 1; i > -1; i--) {
                MediaPlayInfo task = otherTasks.get(i);
                if (task.pageCount == width && task.height == height) {
                    otherTasks.remove(task);
                }
            }
            reloadIfLoading(mainDb, tertiaryDb);
        }
    }

    /**
     * Fetches the files for pageIndex and returns at once if there are none. Otherwise it may mark
     * the lesson of the front main task as waiting. For page types accepted by isTypeFour or
     * isTypeThirteen, it merges the new files onto the end of the main list.
     */
    public void updateItems(MainDatabase mainDb, TertiaryDatabase tertiaryDb, int bookId, int pageType, int pageIndex) {
        synchronized (PageLoadManager.getInstance()) {
            ArrayList<MediaPlayInfo> newTasks = ContentDao2.getInstance().queryPageFiles(tertiaryDb, bookId, pageIndex);
            //如果新项列表为空 直接返回
            if (newTasks.isEmpty()) {
                return;
            }
            ArrayList<MediaPlayInfo> mainTasks = getItems();
            if (!mainTasks.isEmpty()) {
                MediaPlayInfo cp = mainTasks.get(0);
                // The front task is read before the merge, so the lesson marked is the one that
                // was queued first.
                if (ItemTypes.isTypeFourGroup(cp.width)) {
                    DownloadDispatcher.markLessonWait(tertiaryDb, cp.pageCount, cp.height);
                }
            }
            // ------- 更新主任务列表 -------
            if (ItemTypes.isTypeFour(pageType) || ItemTypes.isTypeThirteen(pageType)) {
                mergeItems(newTasks, false);
                MediaPlayInfo firstNew = newTasks.get(0);
                // When the first new file passes isTypeTwentyOneOrSix, the main list is rebuilt in
                // four steps. Entries passing isTypeTwentyTwoOrSeven are pulled out, the rest are
                // sorted and rotated around pageIndex, and the pulled entries are put back on the
                // end. The new files also become the second list.
                if (ItemTypes.isTypeTwentyOneOrSix(firstNew.width)) {
                    dirty = true;
                    ArrayList<MediaPlayInfo> temp = new ArrayList<>();
                    for (int i = 0; i < mainTasks.size(); i++) {
                        MediaPlayInfo old = mainTasks.get(i);
                        if (ItemTypes.isTypeTwentyTwoOrSeven(old.width)) {
                            temp.add(old);
                        }
                    }
                    if (!temp.isEmpty()) {
                        mainTasks.removeAll(temp);
                    }
                    //重新给主列表排序
                    reorderBefore(pageIndex);
                    //暂存的项重新追加到主列表末尾
                    if (!temp.isEmpty()) {
                        mergeItems(temp, false);
                    }
                    // Replaces the second list with the same files that were merged into the main
                    // list above.
                    discardItems(newTasks);
                    reloadIfLoading(mainDb, tertiaryDb);
                }
            }
        }
    }

    /**
     * setData wipes the previous state and stops any loader before it stores the new DownloadInfo.
     * Any exception from loading, including the IllegalArgumentException from checkData, is logged
     * and handled by reloadViewer.
     */
    public void loadForData(MainDatabase mainDb, TertiaryDatabase tertiaryDb, DownloadInfo downloadInfo) {
        synchronized (PageLoadManager.getInstance()) {
            setData(downloadInfo);
            try {
                loadAndCheck(mainDb, tertiaryDb);
            } catch (Exception e) {
                ErrorLogger.log(e);
                reloadViewer(mainDb, tertiaryDb);
            }
        }
    }

    /**
     * 重排cpDatas 按height、width排序后 将height小于newPageIndex的项移到末尾
     */
    private void reorderBefore(int newPageIndex) {
        ArrayList<MediaPlayInfo> ease = getItems();
        Collections.sort(ease, (o1, o2) -> (o1.height != o2.height) ? o1.height - o2.height : o1.width - o2.width);
        ArrayList<MediaPlayInfo> beforeList = new ArrayList<>();
        for (int i = 0; i < ease.size(); i++) {
            MediaPlayInfo data = ease.get(i);
            if (data.height < newPageIndex) {
                beforeList.add(data);
            } else {
                // The list is sorted by height, so the first height not below newPageIndex ends
                // the prefix.
                break;
            }
        }
        // Example: heights 1,2,5,7 with newPageIndex 5. The prefix 1,2 moves to the end, giving
        // 5,7,1,2.
        if (!beforeList.isEmpty()) {
            ease.removeAll(beforeList);
            ease.addAll(beforeList);
        }
    }

    /**
     * Looks up the files for mediaId and type, and changes nothing if there are none. If the main
     * list has tasks, each entry matching a new file on pageCount, sectionNo and width is removed,
     * and the new files are inserted at the front. If the main list is empty, the new files become
     * the second list instead. In both cases dirty is set.
     */
    public void markItems(TertiaryDatabase tertiaryDb, int mediaId, int type) {
        synchronized (PageLoadManager.getInstance()) {
            //添加进cp集合
            ArrayList<MediaPlayInfo> newCps = ContentDao2.getInstance().queryFilesByMedia(tertiaryDb, mediaId, type);
            ArrayList<MediaPlayInfo> cpDatas = getItems();
            if (!newCps.isEmpty()) {
                if (!cpDatas.isEmpty()) {
                    MediaPlayInfo firstCp = cpDatas.get(0);
                    // If the front task has width 8, lesson status 4 is dispatched for its
                    // pageCount and sectionNo before the new files are put in front of it.
                    if (firstCp.width == 8) {
                        DownloadDispatcher.dispatchLessonStatus(tertiaryDb, 4, firstCp.pageCount, firstCp.sectionNo);
                    }
                    for (int i = newCps.size() - 1; i > -1; i--) {
                        MediaPlayInfo cpNew = newCps.get(i);
                        for (int j = cpDatas.size() - 1; j > -1; j--) {
                            MediaPlayInfo cpData = cpDatas.get(j);
                            if (cpNew != null && cpData != null) {
                                if (cpNew.pageCount == cpData.pageCount && cpNew.sectionNo == cpData.sectionNo && cpNew.width == cpData.width) {
                                    addItem(cpData);
                                }
                            }
                        }

                    }
                    cpDatas.addAll(0, newCps);
                } else {
                    cache.setSecondTasks(newCps);
                }
                dirty = true;
            }
        }
    }

    /**
     * Sets dirty only when the book's zip is downloaded. The queried files become the second list.
     * Each file then gets loop as loopCount and pause as endPos, written on the same objects that
     * were handed to the cache.
     */
    public void setItemStyle(TertiaryDatabase tertiaryDb, int bookId, int loop, int pause, int id) {
        synchronized (PageLoadManager.getInstance()) {
            if (ContentDao2.getInstance().isZipDownloaded(tertiaryDb, bookId)) {
                dirty = true;
            }
            //添加进cp集合
            ArrayList<MediaPlayInfo> newCps = ContentDao2.getInstance().queryFilesByMedia(tertiaryDb, bookId, id);
            cache.setSecondTasks(newCps);
            for (int i = 0; i < newCps.size(); i++) {
                MediaPlayInfo cpNew = newCps.get(i);
                cpNew.loopCount = loop;
                cpNew.endPos = pause;
            }
        }
    }

    /**
     * Sets dirty when the zip is downloaded. It clears the first list only if at least one index
     * list is non-empty, so a call with three empty lists keeps the existing first tasks. Files
     * are then added for the unload, remark and new indices in that order, with flagCps added
     * last.
     */
    public void applyChanges(TertiaryDatabase tertiaryDb, int bookId, ArrayList<Integer> toUnloadMark, ArrayList<Integer> toRemarkMark, ArrayList<Integer> newMarks, ArrayList<MediaPlayInfo> flagCps) {
        synchronized (PageLoadManager.getInstance()) {
            if (ContentDao2.getInstance().isZipDownloaded(tertiaryDb, bookId)) {
                dirty = true;
            }
            //清空临时列表
            if (toUnloadMark.size() + toRemarkMark.size() + newMarks.size() > 0) {
                flushCache();
            }
            updateCache(tertiaryDb, bookId, toUnloadMark);
            updateCache(tertiaryDb, bookId, toRemarkMark);
            updateCache(tertiaryDb, bookId, newMarks);
            //添加第一优先级的项
            if (!flagCps.isEmpty()) {
                cache.addFirstTasks(flagCps);
            }
        }
    }

    /**
     * Adds nothing for an empty index list. Otherwise the big PDF page files are added to the
     * first list before the page media files.
     */
    private void updateCache(TertiaryDatabase tertiaryDb, int bookId, ArrayList<Integer> indices) {
        if (indices.size() > 0) {
            ArrayList<MediaPlayInfo> cpList1 = ContentDao2.getInstance().queryPageMediaFiles(tertiaryDb, bookId, indices);
            ArrayList<MediaPlayInfo> cpList2 = ContentDao2.getInstance().buildBigPdfPageFiles(tertiaryDb, bookId, indices);
            //添加进临时列表
            cache.addFirstTasks(cpList2);
            cache.addFirstTasks(cpList1);
        }
    }

    private void setData(DownloadInfo downloadInfo) {
        // reset must run first because it nulls readerState and sets paused to true. Only after it
        // can paused be cleared and the new state stored.
        reset();
        paused = false;
        this.readerState = downloadInfo;
        this.needRefresh = downloadInfo.openFlag;
    }

    /**
     * Loads BookInfo first when hasExtraData holds, because checkData later requires it. If
     * ApiClient.shouldSync is true and the book is not yet downloaded, it starts a sync and allows
     * downloads instead of building the task list.
     */
    private void loadAndCheck(MainDatabase mainDb, TertiaryDatabase tertiaryDb) throws IOException, net.lingala.zip4j.exception.ZipException, JSONException {
        synchronized (PageLoadManager.getInstance()) {
            if (hasExtraData()) {
                pageInfo = ContentDao2.getInstance().queryBookInfo(tertiaryDb, readerState.bookId);
            }
            boolean includeTask = ContentDao2.getInstance().isBookDownloaded(tertiaryDb, readerState.bookId);
            if (ApiClient.shouldSync() && !includeTask) {
                ApiClient.trySyncData(true);
                DownloadDispatcher.setDownloadAllowed(tertiaryDb, true);
            } else {
                loadPages(mainDb, tertiaryDb);
            }
        }
    }

    /**
     * Restarts only when a loader exists and runs a media task. loadIfIdle then also skips the
     * restart while paused.
     */
    private void reloadIfLoading(MainDatabase mainDb, TertiaryDatabase tertiaryDb) {
        if (loader != null && loader.isMediaTask()) {
            loadIfIdle(mainDb, tertiaryDb);
        }
    }

    /**
     * Returns false once stopLoader has run or the loader reports that it is cancelled.
     */
    public boolean isLoading() {
        synchronized (PageLoadManager.getInstance()) {
            return loader != null && !loader.isCancelled();
        }
    }

    public DownloadInfo getReaderState() {
        synchronized (PageLoadManager.getInstance()) {
            return this.readerState;
        }
    }

    /**
     * These accessors return what DownloadTaskManager returns. The removal loops above edit that
     * list directly.
     */
    public ArrayList<MediaPlayInfo> getItems() {
        return cache.getMainTasks();
    }

    public ArrayList<MediaPlayInfo> getOtherItems() {
        return cache.getSecondTasks();
    }

    public ArrayList<MediaPlayInfo> getFlagItems() {
        return cache.getFirstTasks();
    }

    /**
     * clearCache empties the second list, and flushCache empties the first list.
     */
    public void clearCache() {
        cache.clearSecondTasks();
    }

    public void flushCache() {
        cache.clearFirstTasks();
    }

    /**
     * Builds the main list according to the priority. isTypeZero uses chooseCount on the BookInfo
     * page counts, isTypeOne uses mode 0, and isTypeFour or isTypeThirteen use chooseIndex on the
     * counts from queryCourseCounts. Any other priority leaves newTasks null, so nothing is stored
     * and no loading starts.
     */
    private void loadPages(MainDatabase mainDb, TertiaryDatabase tertiaryDb) throws IOException, net.lingala.zip4j.exception.ZipException, JSONException {
        synchronized (PageLoadManager.getInstance()) {
            checkData();
            // Holds AnnotationUtils.isAvailable, which returns AccessChecker.isRestricted for the
            // book's section.
            singleMode = AnnotationUtils.isAvailable(mainDb, tertiaryDb, readerState);
            //3.根据类型决定获取什么课件
            ArrayList<MediaPlayInfo> newTasks = null;
            checkData();
            if (ItemTypes.isTypeZero(readerState.priority)) {
                mode = AnnotationUtils.chooseCount(singleMode, pageInfo);
                newTasks = ContentDao2.getInstance().queryDownloadFiles(tertiaryDb, readerState.bookId, mode, readerState.autoPlay, singleMode);
            } else if (ItemTypes.isTypeOne(readerState.priority)) {
                mode = 0;
                newTasks = ContentDao2.getInstance().queryBookFiles(tertiaryDb, readerState.bookId, singleMode);
            } else if (ItemTypes.isTypeFour(readerState.priority) || ItemTypes.isTypeThirteen(readerState.priority)) {
                int[] totalAndCurrent = ContentDao2.getInstance().queryCourseCounts(tertiaryDb, readerState.bookId);
                // totalAndCurrent[0] is passed as content and totalAndCurrent[1] as media, so
                // singleMode true selects the second value.
                mode = AnnotationUtils.chooseIndex(totalAndCurrent[0], totalAndCurrent[1], singleMode);
                newTasks = ContentDao2.getInstance().queryCourseFiles(tertiaryDb, readerState.bookId, readerState.autoPlay, mode);
            }
            if (newTasks != null) {
                cache.setMainTasks(newTasks);
                // An empty result while cache.hasPendingTasks holds ends the session through
                // onEmptyPages. An empty result with nothing pending takes the else path.
                if (newTasks.isEmpty() && cache.hasPendingTasks()) {
                    onEmptyPages(mainDb, tertiaryDb);
                } else {
                    DownloadDispatcher.markPaused(tertiaryDb, readerState);
                    DownloadDispatcher.markDownloadStart(tertiaryDb, readerState.progress, readerState.bookId, readerState.orientation);
                    refreshData(tertiaryDb);
                    loadNextPage(mainDb, tertiaryDb);
                }
            }
        }
    }

    /**
     * checkData runs first so DownloadCompletion never receives a null readerState or, when
     * hasExtraData holds, a null BookInfo.
     */
    private void refreshData(TertiaryDatabase tertiaryDb) throws IOException, net.lingala.zip4j.exception.ZipException, JSONException {
        checkData();
        DownloadCompletion.fillTaskInfo(readerState, pageInfo, tertiaryDb, historyBuffer);
        DownloadCompletion.processGroupDownload(readerState, pageInfo, tertiaryDb, singleMode, mode, tempBuffer, historyBuffer);
    }

    private void checkData() {
        synchronized (PageLoadManager.getInstance()) {
            // Throws when readerState is missing, or when hasExtraData holds and BookInfo is
            // missing. readerState is tested first, so hasExtraData is never reached with null
            // state.
            if (readerState == null || (hasExtraData() && pageInfo == null)) {
                throw new IllegalArgumentException("data err");
            }
        }
    }

    private boolean hasExtraData() {
        synchronized (PageLoadManager.getInstance()) {
            return ItemTypes.isZeroOrOne(readerState.priority);
        }
    }

    /**
     * Hands the layout back to PageLoadManager, then resets, which also stops the loader and
     * clears every list.
     */
    private void onEmptyPages(MainDatabase mainDb, TertiaryDatabase tertiaryDb) {
        synchronized (PageLoadManager.getInstance()) {
            PageLoadManager.getInstance().setLayoutMode(mainDb, tertiaryDb, readerState);
            reset();
        }
    }

    /**
     * currentIndex is updated and dirty cleared even when the returned pair holds no task. A null
     * pair or a null task ends the session through onEmptyPages.
     */
    private void loadNextPage(MainDatabase mainDb, TertiaryDatabase tertiaryDb) {
        synchronized (PageLoadManager.getInstance()) {
            Pair<MediaPlayInfo, Integer> item = cache.selectTaskFor(readerState);
            if (item != null) {
                MediaPlayInfo mediaPlayInfo = item.first;
                currentIndex = item.second;
                dirty = false;
                if (mediaPlayInfo != null) {
                    startLoad(mediaPlayInfo);
                    return;
                }
            }
            onEmptyPages(mainDb, tertiaryDb);
        }
    }

    private void discardItems(ArrayList<MediaPlayInfo> newPages) {
        cache.setSecondTasks(newPages);
    }

    /**
     * Drops each main entry that matches a new file on pageCount, height and width. It then adds
     * all new files at the front when forceHighPriority is true, and at the end otherwise. An
     * empty newPages leaves the main list untouched. Every call in this class passes false.
     */
    private void mergeItems(ArrayList<MediaPlayInfo> newPages, boolean forceHighPriority) {
        synchronized (PageLoadManager.getInstance()) {
            if (!newPages.isEmpty()) {
                ArrayList<MediaPlayInfo> mainTasks = getItems();
                for (int i = newPages.size() - 1; i > -1; i--) {
                    MediaPlayInfo cpNew = newPages.get(i);
                    for (int j = mainTasks.size() - 1; j > -1; j--) {
                        MediaPlayInfo cpData = mainTasks.get(j);
                        if (cpNew != null && cpData != null) {
                            if (cpNew.pageCount == cpData.pageCount && cpNew.height == cpData.height && cpNew.width == cpData.width) {
                                addItem(cpData);
                            }
                        }

                    }
                }
                if (forceHighPriority) {
                    mainTasks.addAll(0, newPages);
                } else {
                    mainTasks.addAll(newPages);
                }
            }
        }
    }

    /**
     * Only passes the item to DownloadTaskManager.removeTask. Callers use it to drop matching
     * tasks.
     */
    public void addItem(MediaPlayInfo item) {
        synchronized (PageLoadManager.getInstance()) {
            cache.removeTask(item);
        }
    }

    /**
     * After this, paused is true, so loadIfIdle does nothing until setData runs again.
     */
    public void clear() {
        synchronized (PageLoadManager.getInstance()) {
            stopLoader();
            reset();
        }
    }

    public void loadIfIdle(MainDatabase mainDb, TertiaryDatabase tertiaryDb) {
        synchronized (PageLoadManager.getInstance()) {
            if (!paused) {
                loadNextPage(mainDb, tertiaryDb);
            }
        }
    }

    /**
     * Leaves paused true, singleMode true, mode 0 and readerState null. It empties the cache
     * lists, both buffers and the page counters, and cancels the loader.
     */
    private void reset() {
        readerState = null;
        pageInfo = null;
        paused = true;
        singleMode = true;
        needRefresh = false;
        mode = 0;
        historyBuffer.reset();
        tempBuffer.clear();
        cache.clearLists();
        resetPageState();
        stopLoader();
    }

    private void resetPageState() {
        dirty = false;
        currentIndex = 0;
    }

    /**
     * Requires readerState. Recomputes mode from total and current the same way loadPages does for
     * course priorities, then appends the matching course files to the main list.
     */
    public void updateZoomLoad(TertiaryDatabase tertiaryDB, int total, int current) {
        synchronized (PageLoadManager.getInstance()) {
            mode = AnnotationUtils.chooseIndex(total, current, singleMode);
            ArrayList<MediaPlayInfo> newData = ContentDao2.getInstance().queryCourseFiles(tertiaryDB, readerState.bookId, this.readerState.autoPlay, mode);
            if (!newData.isEmpty()) {
                mergeItems(newData, false);
            }
        }
    }

    /**
     * A new loader is needed unless the current one is a media task for the same DownloadInfo and
     * task and is not cancelled. For example, the same task with a live media loader returns
     * false, so startLoad keeps that loader running.
     */
    private boolean needsLoad(DownloadInfo info, MediaPlayInfo task) {
        synchronized (PageLoadManager.getInstance()) {
            return loader == null || !loader.isMediaTask() || !loader.isSameTask(info, task) || loader.cancelled;
        }
    }

    /**
     * Not synchronized itself, but its caller loadNextPage holds the PageLoadManager lock.
     */
    private void startLoad(MediaPlayInfo task) {
        if (needsLoad(readerState, task)) {
            stopLoader();
            // Each loader receives the current reader state, BookInfo, mode and the shared
            // buffers.
            loader = new PdfDownloadThread(readerState, pageInfo, task, historyBuffer, tempBuffer, mode);
            loader.start();
        }
    }

    private void stopLoader() {
        synchronized (PageLoadManager.getInstance()) {
            if (loader != null) {
                loader.cancel();
                // Clearing the reference after cancel makes isLoading and needsLoad see no loader.
                loader = null;
            }
        }
    }
}
