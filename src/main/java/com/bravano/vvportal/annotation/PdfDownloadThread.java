/*
 * Runs one queued download task for a book on its own thread and records the outcome. run holds a
 * PageLoadManager lock for the whole job, opens the main and tertiary databases, and processTask
 * picks a path from the book's priority and the task's width: a whole-file download through
 * PdfDownloader, byte-range fetches of PDF page data described by PdfRenderState, rendering pages
 * to HD images, or a hand-off to VideoDownloader. On success, applyTaskResult marks the file
 * downloaded and updateQueueState moves the task within the AnnotationManager queue; on failure,
 * handleError re-queues or resets it depending on the type. The cancelled flag and the queue's
 * dirty flag are polled between steps, so a stopped task never applies its result. Every public
 * method except run synchronizes on the PageLoadManager singleton.
 */
package com.bravano.vvportal.annotation;

import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.ContentDao2;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.download.DownloadDispatcher;
import com.bravano.vvportal.download.PageLoadManager;
import com.bravano.vvportal.download.PdfDownloadHelper;
import com.bravano.vvportal.download2.DownloadProgress;
import com.bravano.vvportal.download2.DownloadResultHandler;
import com.bravano.vvportal.download2.DownloadStatusHelper;
import com.bravano.vvportal.download2.HistoryBuffer;
import com.bravano.vvportal.download2.PdfRenderState;
import com.bravano.vvportal.download2.VideoDownloader;
import com.bravano.vvportal.error.FontNotPreparedException;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.loading.LoadingScreen;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.multimedia.media.MultimediaItem;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.util.ItemTypes;
import com.bravano.vvportal.viewer.pdf.PdfPageRenderer;
import com.bravano.vvportal.viewer.pdf.model.BookInfo;
import com.bravano.vvportal.viewer.pdf.model.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.model.MapCollection;
import com.bravano.vvportal.viewer.pdf.model.MediaPlayInfo;
import com.bravano.vvportal.viewer.pdf.model.PageMark;
import com.bravano.vvportal.viewer.pdf.model.ResourceRecord;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import android.database.SQLException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import net.lingala.zip4j.exception.ZipException;

import org.json.JSONException;

/**
 * Each instance is bound to one book, config and task through final fields, so a separate thread
 * object is needed for every task.
 */
public class PdfDownloadThread extends Thread {
    // 下载队列
    public final AnnotationManager downloadQueue = AnnotationManager.getInstance();
    // 当前页
    public final AnnotationState pageState = new AnnotationState();
    public final DownloadInfo book;
    public final BookInfo pdfConfig;
    // 任务
    public final MediaPlayInfo task;
    /**
     * Page given at construction; it is written back into pageState.lastPage when no uncached page
     * is found, compared with lastPage in updateQueueState, and compared with pdfConfig.bookPage
     * in applyTaskResult.
     */
    public final int originPage;
    /**
     * Receives resource total and completed sizes during width-12 downloads and is passed on to
     * the result and progress handlers.
     */
    public final HistoryBuffer viewState;
    // 任务是否取消
    public boolean cancelled;
    // 文件下载和pdf下载
    private final PdfDownloader fileDownloader = new PdfDownloader(this);
    /**
     * Handles widths 26 and 27 for priority four or thirteen; cancel releases it.
     */
    private final VideoDownloader pageDownloader = new VideoDownloader(this);
    // pdf数据
    private final PdfRenderState mapProvider;
    /**
     * Created lazily by downloadPage and reused for later pages in the same run; run sets it back
     * to null once the download ends.
     */
    private PdfPageRenderer pdfRenderer;
    /**
     * Absolute path of the book's font file, computed on first render; unlike pdfRenderer, run
     * does not clear it.
     */
    private String cachePath;

    public File tempFile;
    public PageMark currentPage;

    PdfDownloadThread(DownloadInfo book, BookInfo pdfConfig, MediaPlayInfo task, HistoryBuffer viewState, PdfRenderState mapProvider, int page) {
        this.book = book;
        this.pdfConfig = pdfConfig;
        this.task = task;
        this.viewState = viewState;
        this.mapProvider = mapProvider;
        this.originPage = page;
    }

    /**
     * Used for priorities four and thirteen: widths 20 and 25 swap the book file for a cache file
     * that keeps the URL's extension, and every other width keeps the file passed in. Nothing is
     * downloaded when the target is null or already exists.
     */
    private File prepareFile(TertiaryDatabase tDb, URL url, MediaPlayInfo task, File fileDir) throws IOException {
        if (task.width == 20 || task.width == 25) {
            fileDir = CacheFileUtils.getFileWithSameExt(task.pageCount, task.url);
        }

        if (fileDir != null && !fileDir.exists()) {
            fileDownloader.downloadFile(tDb, url, -1, -1, task, fileDir);
        }

        return fileDir;
    }

    /**
     * Reached from runDownload and onTaskFailed. Priorities zero and one go through
     * handleDownloadError, while four and thirteen go through handleQueuedFailure regardless of
     * exception type; after either, the queue loads its next item if it is idle.
     */
    private void handleError(MainDatabase mDb, TertiaryDatabase tDb, Exception e) {
        try {
            ArrayList<MediaPlayInfo> itemList = downloadQueue.getItems();
            boolean typeANDTypeK = (ItemTypes.isTypeFour(book.priority) || ItemTypes.isTypeThirteen(book.priority));
            if (ItemTypes.isZeroOrOne(book.priority)) {
                handleDownloadError(tDb, e, itemList);
            } else if (typeANDTypeK) {
                handleQueuedFailure(tDb, itemList);
            }
            downloadQueue.loadIfIdle(mDb, tDb);
        } catch (Exception e1) {
            ErrorLogger.logError(e1);
            downloadQueue.reloadViewer(mDb, tDb);
        }
    }

    /**
     * Serves width-12 tasks. It scans the secondary hotspots for the first run of pages that have
     * neither a merged file nor a raw page file, then fetches that run as one byte range.
     */
    private void downloadMissingPages(MainDatabase mDb, TertiaryDatabase tDb, URL url, MediaPlayInfo download) throws FontNotPreparedException, IOException, ZipException {
        if (hasNoMapData()) {
            throw new IOException("download pdf map arguments are null checkWifi the maps or list");
        }

        // Upper bound of the scan; it counts hotspots, not page numbers.
        int totalSize = mapProvider.getSecondaryHotspots().size();
        // 后置自减的结果被赋回, lastPage 保持不变
        int remainingPages = pageState.lastPage == 0 ? 0 : pageState.lastPage--;
        pageState.lastPage = remainingPages;
        // The scan starts at the current lastPage value, used as an index into the secondary
        // hotspot list.
        int firstUncachedPage = remainingPages;
        int nextAfterFirst = -1;
        boolean hasFirst = false;

        while (firstUncachedPage < totalSize) {
            if (cancelled) return;
            if (downloadQueue.dirty) return;

            PageMark mark = mapProvider.getSecondaryHotspots().get(firstUncachedPage);
            File fileA = new File(mark.title);
            File mergeFile = CacheFileUtils.getMergeFile(download.pageCount, mark.pageNo, download.url);
            // Pages that already have a merged file are skipped entirely.
            if (!mergeFile.exists()) {
                if (!fileA.exists()) {
                    // Only the first missing page is recorded: lastPage takes its page number and
                    // nextAfterFirst takes its list index.
                    if (!hasFirst) {
                        hasFirst = true;
                        pageState.lastPage = mark.pageNo;
                        nextAfterFirst = firstUncachedPage;
                    }
                } else {
                    // Pages one to three that already have their raw file are rendered right away,
                    // so the opening pages become viewable while the scan goes on.
                    if (mark.pageNo <= 3) {
                        downloadPage(mDb, tDb, book.savePath, download.pageCount, download.url, mark.pageNo);
                    }
                    // The first page that exists after a missing run ends the range. Example: with
                    // lastPage 0, if indices 2 and 3 lack files and index 4 has one, the loop
                    // breaks with firstUncachedPage 4 and downloadMapRange gets 2 and 4.
                    if (hasFirst) {
                        break;
                    }
                }
            }
            firstUncachedPage++;
        }

        // When nothing is missing, lastPage is set to originPage, which is the condition
        // updateQueueState checks before re-adding a width-12 task.
        if (nextAfterFirst == -1) {
            pageState.lastPage = originPage;
        } else {
            // Progress starts from the timestamp of the first missing hotspot.
            viewState.resourceCompletedSize = mapProvider.getSecondaryHotspots().get(nextAfterFirst).timestamp;
            downloadMapRange(mDb, tDb, url, download, nextAfterFirst, firstUncachedPage);
        }
    }

    /**
     * Turns a slice of secondary hotspots into one ranged request. It takes the offset from the
     * first item's resource record and the length from the last item's record, both looked up by
     * page number. An empty slice returns without a request; a missing record fails with an
     * IOException, which goes through handleError.
     */
    private void downloadMapRange(MainDatabase mDb, TertiaryDatabase tDb, URL url, MediaPlayInfo download, int start, int end) throws FontNotPreparedException, IOException, ZipException {
        ArrayList<PageMark> subList = AnnotationUtils.subList(mapProvider.getSecondaryHotspots(), start, end);
        if (subList.isEmpty()) return;
        PageMark firstItem = subList.get(0);
        ResourceRecord rawA = mapProvider.getSecondaryRenderer().records.get(firstItem.pageNo);
        PageMark lastItem = subList.get(subList.size() - 1);
        ResourceRecord rawB = mapProvider.getSecondaryRenderer().records.get(lastItem.pageNo);
        if (rawA == null || rawB == null) {
            throw new IOException("download pdf map arguments are null checkWifi the maps");
        }
        fileDownloader.downloadPdf(mDb, tDb, url, rawA.offset, rawB.length, download, subList);
    }

    /**
     * Priority-one path: builds the encrypted URL from the task's own url and width, then
     * dispatches it like any other single-file download.
     */
    private void downloadBook(TertiaryDatabase tDb) throws IOException, ZipException, JSONException {
        String encryptPath = PdfDownloadHelper.buildEncryptedPath(this.task.url, this.task.width);

        URL downloadUrl = new URL(encryptPath);
        dispatchDownload(tDb, downloadUrl, task);
    }

    /**
     * Puts the head of the queue back. A failed task in the type-four group marks its lesson as
     * errored, and a type-eighteen task shows a loading error for the book. An empty list does
     * nothing.
     */
    private void handleQueuedFailure(TertiaryDatabase tDb, ArrayList<MediaPlayInfo> items) {
        if (!items.isEmpty()) {
            MediaPlayInfo currentTask = items.get(0);
            downloadQueue.addItem(currentTask);

            int dataType = currentTask.width;
            if (ItemTypes.isTypeFourGroup(dataType)) {
                DownloadDispatcher.markLessonError(tDb, currentTask.pageCount, currentTask.height);
            } else if (ItemTypes.isTypeEighteen(dataType)) {
                LoadingScreen.showError(book.bookId);
            }
        }
    }

    /**
     * Starts from the book file named by the task and lets the priority choose which file is
     * actually fetched. Any other priority leaves that file as it is and skips straight to the
     * result handler.
     */
    private void dispatchDownload(TertiaryDatabase tDb, URL url, MediaPlayInfo download) throws IOException, ZipException, JSONException {
        File fileDir = CacheFileUtils.getBookFileByName(download.pageCount, download.url);


        if (ItemTypes.isTypeZero(book.priority)) {
            fileDir = prepareFileByType(tDb, url, download, fileDir);
        } else if (ItemTypes.isTypeOne(book.priority)) {
            fileDir = downloadIfMissing(tDb, url, download, fileDir);
        } else if (ItemTypes.isTypeFour(book.priority) || ItemTypes.isTypeThirteen(book.priority)) {
            fileDir = prepareFile(tDb, url, download, fileDir);
        }

        // A cancelled or dirtied run stops before the result handler, so a partly fetched file is
        // never reported as done.
        if (cancelled) return;
        if (downloadQueue.dirty) return;

        DownloadResultHandler.handleDownloadResult(book, pdfConfig, tDb, download, fileDir, downloadQueue.singleMode, originPage, mapProvider, viewState);
    }

    /**
     * Runs under the PageLoadManager lock because it writes to the content DAO and the shared
     * queue.
     */
    private void applyTaskResult(TertiaryDatabase tDb, MediaPlayInfo task) {
        final PageLoadManager instance = PageLoadManager.getInstance();
        synchronized (instance) {
            if (ItemTypes.isTypeZero(book.priority)) {
                // For priority zero, widths 13 and 14 are marked elsewhere or not at all here, and
                // a width-12 task is marked only when originPage equals the config's book page.
                // Every other width is always marked.
                if (task.width != 13 && task.width != 14 && (originPage == pdfConfig.bookPage || task.width != 12)) {
                    if (task.width == 8) {
                        // Width 8 reports lesson status 3 on success; handleDownloadError reports
                        // 5 for the same width on failure.
                        DownloadDispatcher.dispatchLessonStatus(tDb, 3, task.pageCount, task.sectionNo);
                    }
                    final ContentDao2 cDao = ContentDao2.getInstance();
                    cDao.markFileDownloaded(tDb, task);
                }
            } else if (ItemTypes.isTypeOne(book.priority)) {
                final ContentDao2 cDao = ContentDao2.getInstance();
                cDao.markFileDownloaded(tDb, task);
            } else if (ItemTypes.isTypeFour(book.priority) || ItemTypes.isTypeThirteen(book.priority)) {
                ContentDao2.getInstance().markFileDownloaded(tDb, task);
                // Only the type-four group also records the video as finished, passing the task's
                // video source.
                if (ItemTypes.isTypeFourGroup(task.width)) {
                    DownloadDispatcher.markVideoFinished(tDb, task.pageCount, task.height, task.getVideoSource());
                }
            }

            updateQueueState(tDb, task);
        }
    }

    /**
     * Only IO, SQL and JSON errors are handled; any other exception is rethrown to handleError's
     * catch. With the primary queue active (index 0), the seven widths listed are also rethrown,
     * while other widths are put back in the queue.
     */
    private void handleDownloadError(TertiaryDatabase tDb, Exception e, ArrayList<MediaPlayInfo> items) throws Exception {
        if (e instanceof IOException || e instanceof SQLException || e instanceof JSONException) {
            ErrorLogger.logError(e);

            if (downloadQueue.currentIndex == 0) {
                if (!items.isEmpty()) {
                    MediaPlayInfo failedTask = items.get(0);
                    int taskType = failedTask.width;
                    if (taskType == 1
                            || taskType == -1
                            || taskType == 11
                            || taskType == 15
                            || taskType == 12
                            || taskType == 16
                            || taskType == 17) {
                        throw e;
                    }
                    downloadQueue.addItem(failedTask);
                    if (failedTask.width == 8) {
                        DownloadDispatcher.dispatchLessonStatus(tDb, 5, failedTask.pageCount, failedTask.sectionNo);
                    }
                }
            } else if (downloadQueue.currentIndex == 2) {
                downloadQueue.currentIndex = 0;
                if (downloadQueue.getOtherItems() != null) {
                    downloadQueue.clearCache();
                }
            } else if (downloadQueue.currentIndex == 1) {
                downloadQueue.currentIndex = 0;
                if (downloadQueue.getFlagItems() != null) {
                    downloadQueue.flushCache();
                }
            }
        } else {
            throw e;
        }
    }

    /**
     * Priority-one path: fetches the book file only when it is non-null and not yet on disk.
     */
    private File downloadIfMissing(TertiaryDatabase tDb, URL url, MediaPlayInfo download, File fileDir) throws IOException {
        if (fileDir != null && !fileDir.exists()) {
            fileDownloader.downloadFile(tDb, url, -1, -1, download, fileDir);
        }

        return fileDir;
    }

    /**
     * Priority-zero routing by width: 11 fetches an auth key, -1 builds its URL under the book's
     * file URL and updates progress, 12 fetches missing pages, 13 renders one page, 14 fetches one
     * page's range and then renders it, and any other width is a plain file download.
     */
    private void dispatchByType(MainDatabase mDb, TertiaryDatabase tDb) throws FontNotPreparedException, IOException, InterruptedException, ExecutionException, ZipException, JSONException {
        if (task.width == 11) {
            fileDownloader.fetchAuthKey(tDb, task);
        } else if (task.width == -1) {
            String url = PdfDownloadHelper.buildEncryptedPath(pdfConfig.bookFileUrl + File.separator + task.url, task.width);
            dispatchDownload(tDb, new URL(url), task);
            DownloadProgress.updateProgressByEvent(book, pdfConfig, viewState, tDb, task.width);
        } else {
            String encryptPath = PdfDownloadHelper.buildEncryptedPath(task.url, task.width);

            URL downloadUrl = new URL(encryptPath);

            if (task.width == 12) {
                // The total size must be set before downloadMissingPages sets the completed size,
                // so progress has both ends.
                viewState.resourceTotalSize = mapProvider.getSecondaryRenderer().totalSize;
                downloadMissingPages(mDb, tDb, downloadUrl, task);
            } else if (task.width == 13) {
                // && binds tighter than ||, so the page is rendered either when this book is open
                // in the viewer or when the queue needs a refresh; otherwise the task does nothing
                // and is treated as finished.
                if (VVPApplication.instance.bookOpened && VVPApplication.instance.openedBookId == book.bookId || downloadQueue.needRefresh) {
                    boolean success = downloadPage(mDb, tDb, book.savePath, task.pageCount, task.url, task.height);

                    if (success) {
                        ContentDao2.getInstance().markFileDownloaded(tDb, task);

                        // Finishing any of the first three pages tells the app the book can be
                        // shown.
                        if (task.height <= 3) {
                            DownloadStatusHelper.postDownloadDone(book);
                        }
                    } else {
                        throwParseFailure();
                    }
                }
            } else if (task.width == 14) {
                downloadSinglePage(mDb, tDb, downloadUrl, task);

                // The range fetch may have been interrupted, so rendering is skipped once the run
                // is cancelled or dirty.
                if (cancelled) {
                    return;
                }
                if (downloadQueue.dirty) {
                    return;
                }

                boolean success = downloadPage(mDb, tDb, book.savePath, task.pageCount, task.url, task.height);

                if (!success) {
                    throwParseFailure();
                }
            } else {
                dispatchDownload(tDb, downloadUrl, task);
            }
        }
    }

    /**
     * task.height is a page number starting at 1, so index height - 1 is used for both the hotspot
     * and the range; if that page has no merged file and no raw file, a one-item range is fetched.
     * Example: height 5 reads hotspot 4 and requests range 4 to 4.
     */
    private void downloadSinglePage(MainDatabase mDb, TertiaryDatabase tDb, URL url, MediaPlayInfo task) throws FontNotPreparedException, IOException, ZipException {
        if (hasNoMapData()) {
            throw new IOException("download pdf map arguments are null checkWifi the maps or list");
        }

        PageMark mark = mapProvider.getSecondaryHotspots().get(task.height - 1);
        File mergeFile = CacheFileUtils.getMergeFile(task.pageCount, mark.pageNo, task.url);
        File fileA = new File(mark.title);

        if (!mergeFile.exists()) {
            if (!fileA.exists()) {
                downloadMapRange(mDb, tDb, url, task, task.height - 1, task.height - 1);
            }
        }
    }

    /**
     * Index 0 is the primary queue. There, a priority-zero task is re-added unless it is width 12,
     * and a width-12 task is re-added only when lastPage equals originPage; priorities one, four
     * and thirteen are always re-added.
     */
    private void updateQueueState(TertiaryDatabase tDb, MediaPlayInfo task) {
        if (downloadQueue.currentIndex == 0) {
            if (ItemTypes.isTypeZero(book.priority)) {
                if (task.width != 12) {
                    downloadQueue.addItem(task);
                    // Width 15 broadcasts completion of the large zip only while this book is open
                    // in the viewer.
                    if (task.width == 15) {
                        if (VVPApplication.instance.bookOpened && VVPApplication.instance.openedBookId == book.bookId) {
                            Intent intent = new Intent("com.bravano.vvportal.viewer.download.big.zip.over");
                            BroadcastHelper.sendBroadcast(intent);
                        }
                    } else if (task.width == 13) {
                        // Width 13 resumes the book's download unless its progress is already 3.
                        if (book.progress != 3) {
                            DownloadDispatcher.resumeTask(tDb, book, false);
                        }
                    } else if (task.height == 1 && (task.width == 4 || task.width == 5)) {
                        PageLoadManager.getInstance().sendJumpIntent(task, 1, book.priority);
                    }
                } else if (pageState.lastPage == originPage) {
                    downloadQueue.addItem(task);
                }
            } else if (ItemTypes.isTypeOne(book.priority) || ItemTypes.isTypeFour(book.priority) || ItemTypes.isTypeThirteen(book.priority)) {
                downloadQueue.addItem(task);
            } else if (ItemTypes.isTypeEleven(book.priority)) {
                // 该类型不更新队列
            }
        } else {
            // On a secondary queue, the finished task is removed from that queue by equals, and
            // the jump intent carries the queue index. Four and thirteen always use the
            // other-items queue and then re-add to the primary one.
            if (ItemTypes.isZeroOrOne(book.priority)) {
                ArrayList<MediaPlayInfo> currentQueue;
                if (downloadQueue.currentIndex == 2) {
                    currentQueue = downloadQueue.getOtherItems();
                    currentQueue.remove(task);
                } else if (downloadQueue.currentIndex == 1) {
                    currentQueue = downloadQueue.getFlagItems();
                    currentQueue.remove(task);
                }

                PageLoadManager.getInstance().sendJumpIntent(task, downloadQueue.currentIndex, book.priority);
            } else if (ItemTypes.isTypeFour(book.priority) || ItemTypes.isTypeThirteen(book.priority)) {
                ArrayList<MediaPlayInfo> otherQueue = downloadQueue.getOtherItems();
                otherQueue.remove(task);
                downloadQueue.addItem(task);
            } else if (ItemTypes.isTypeEleven(book.priority)) {
                // 该类型不更新队列
            }
        }
    }

    /**
     * Priority-zero target choice: width 1 and 15 use the zip cache file, 23 a cache file with the
     * URL's extension, -1 a zip keyed by the book file URL joined with the task url, and other
     * widths keep the book file. In every branch the download is skipped when the file exists.
     */
    private File prepareFileByType(TertiaryDatabase tDb, URL url, MediaPlayInfo download, File fileDir) throws IOException {
        if (download.width == 1) {
            fileDir = CacheFileUtils.getZipFile(download.pageCount, download.url);
            if (fileDir != null && !fileDir.exists()) {
                fileDownloader.downloadFile(tDb, url, -1, -1, download, fileDir);
            }
        } else if (download.width == 23) {
            fileDir = CacheFileUtils.getFileWithSameExt(download.pageCount, download.url);
            if (fileDir != null && !fileDir.exists()) {
                fileDownloader.downloadFile(tDb, url, -1, -1, download, fileDir);
            }
        } else {
            if (download.width == -1) {
                fileDir = CacheFileUtils.getZipFile(download.pageCount, pdfConfig.bookFileUrl + "/" + download.url);
            } else if (download.width == 15) {
                fileDir = CacheFileUtils.getZipFile(download.pageCount, download.url);
            }
            if (!fileDir.exists()) {
                fileDownloader.downloadFile(tDb, url, -1, -1, download, fileDir);
            }
        }

        return fileDir;
    }

    // 处理下载任务
    private boolean processTask(MainDatabase mDb, TertiaryDatabase tDb) throws FontNotPreparedException, IOException, InterruptedException, ExecutionException, ZipException, JSONException {
        if (cancelled) return true;
        if (downloadQueue.dirty) return true;

        if (ItemTypes.isTypeZero(book.priority)) {
            dispatchByType(mDb, tDb);

        } else if (ItemTypes.isTypeOne(book.priority)) {
            downloadBook(tDb);

        } else if (ItemTypes.isTypeFour(book.priority) || ItemTypes.isTypeThirteen(book.priority)) {
            if (task.width == 26 || task.width == 27) {
                pageDownloader.start(mDb, tDb, task);
                return false;
            } else {
                String encryptPath = PdfDownloadHelper.buildEncryptedPath(task.url, task.width);
                URL downloadUrl = new URL(encryptPath);
                dispatchDownload(tDb, downloadUrl, task);
            }

        }

        if (cancelled) return true;
        if (downloadQueue.dirty) return true;

        // The result is applied only after every fetch and render step has run without
        // cancellation.
        applyTaskResult(tDb, task);

        return true;
    }

    // pdf转图片
    boolean downloadPage(MainDatabase mDb, TertiaryDatabase tDb, String zipfilename, int bookId, String bookUrl, int page) throws FontNotPreparedException, IOException, ZipException {
        final PageLoadManager instance = PageLoadManager.getInstance();
        synchronized (instance) {
            File imgFile = CacheFileUtils.getHdImgFile(bookId, page);
            if (!imgFile.exists()) {
                PageMark mark = mapProvider.getSecondaryHotspots().get(page - 1);
                PageMark next = mapProvider.getPrimaryHotspots().get(page - 1);
                if (mark == null || next == null) {
                    return false;
                }
                File pdf = new File(mark.title);
                File listFile = new File(next.title);
                File mergeFile = CacheFileUtils.getMergeFile(bookId, page, bookUrl);

                if (pdfRenderer == null) {
                    pdfRenderer = new PdfPageRenderer();
                }

                if (cachePath == null) {
                    cachePath = CacheFileUtils.getBookFileByName(pdfConfig.bookId, pdfConfig.bookFontUrl).getAbsolutePath();
                }

                return pdfRenderer.loadPdfPage(mDb, tDb, zipfilename, bookId, page, listFile, (int) next.timestamp, (int) next.duration, pdf, mergeFile, imgFile, cachePath, downloadQueue.singleMode, pdfConfig.bookFontUrl);
            }

            return true;
        }
    }

    public boolean isSameTask(DownloadInfo book, MediaPlayInfo task) {
        final PageLoadManager instance = PageLoadManager.getInstance();
        synchronized (instance) {
            // Comparison uses equals on both the book and the task; a null book on either side
            // gives false.
            return book != null && this.book != null && book.equals(this.book) && task.equals(this.task);
        }
    }

    public boolean isMediaTask() {
        final PageLoadManager instance = PageLoadManager.getInstance();
        synchronized (instance) {
            // A null task counts as not a media task.
            return task != null && MultimediaItem.isValidType(this.task.type);
        }
    }

    /**
     * Applies the result, marks this thread cancelled so no later step applies it again, then
     * advances the queue.
     */
    public void onTaskComplete(TertiaryDatabase tDb, MainDatabase mDb, MediaPlayInfo task) {
        final PageLoadManager instance = PageLoadManager.getInstance();
        synchronized (instance) {
            applyTaskResult(tDb, task);
            cancel();
            downloadQueue.loadIfIdle(mDb, tDb);
        }
    }

    /**
     * Cancels first so pending steps stop, then routes the exception through the same handling as
     * a failed run.
     */
    public void onTaskFailed(TertiaryDatabase tDb, MainDatabase mDb, Exception e) {
        final PageLoadManager instance = PageLoadManager.getInstance();
        synchronized (instance) {
            e.printStackTrace();
            cancel();
            handleError(mDb, tDb, e);
        }
    }

    public boolean isCancelled() {
        final PageLoadManager instance = PageLoadManager.getInstance();
        synchronized (instance) {
            return cancelled;
        }
    }

    /**
     * Besides setting the flag, releases the page downloader so a handed-off transfer stops too.
     */
    public void cancel() {
        final PageLoadManager instance = PageLoadManager.getInstance();
        synchronized (instance) {
            cancelled = true;
            pageDownloader.release();
        }
    }

    public void checkNetwork() {
        final PageLoadManager instance = PageLoadManager.getInstance();
        synchronized (instance) {
            if (!ApiClient.isNetworkAvailable()) {
                // Unchecked, so it passes through the declared throws clauses and ends up in
                // runDownload's generic catch.
                throw new IllegalStateException("network error");
            }
        }
    }

    public void throwParseFailure() {
        final PageLoadManager instance = PageLoadManager.getInstance();
        synchronized (instance) {
            throw new IllegalStateException("fail parse pdf");
        }
    }

    /**
     * True when either map collection or the secondary hotspot list is null; both page-fetch paths
     * require all three.
     */
    private boolean hasNoMapData() {
        MapCollection secondary = mapProvider.getSecondaryRenderer();
        MapCollection primary = mapProvider.getPrimaryRenderer();
        ArrayList<PageMark> hotspots = mapProvider.getSecondaryHotspots();
        return secondary == null || primary == null || hotspots == null;
    }

    @Override
    public void run() {
        // Clears cancellation so a thread object that is run again starts fresh.
        cancelled = false;
        final Object lock = PageLoadManager.getInstance().getLock();
        synchronized (lock) {
            runDownload();
        }
        // Dropped after the lock is released, so the next run creates its own renderer; pageState
        // is reset so its lastPage does not leak into the next task.
        pdfRenderer = null;
        pageState.reset();
    }

    /**
     * The databases are obtained per run and released in finally, so they are released on success,
     * on early return and on every exception.
     */
    private void runDownload() {
        MainDatabase mDb = MainDatabaseManager.getInstance().getMainDatabase();
        TertiaryDatabase tDb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();

        try {
            final boolean isFinished = processTask(mDb, tDb);
            if (isFinished) {
                downloadQueue.loadIfIdle(mDb, tDb);
            }
        } catch (FontNotPreparedException e) {
            downloadQueue.reloadViewer(mDb, tDb);
        } catch (Exception e) {
            ErrorLogger.logError(e);
            handleError(mDb, tDb, e);
        } finally {
            MainDatabaseManager.getInstance().release();
            TertiaryDatabaseManager.getInstance().release();
        }
    }
}
