/*
 * Streams book content from HTTP connections to disk, resumes from partial `.temp` files and
 * reports progress as bytes arrive. `downloadPdf` sends one continuous response to `readSegments`.
 * That method cuts it into per-page temp files, renames each finished page and, for early pages or
 * an opened book, hands it to the owning thread's `downloadPage`. `downloadFile` copies a single
 * resource into a temp file through `copyStream`, whose progress reporting is chosen by the
 * `width` value of the `MediaPlayInfo`. `fetchAuthKey` fetches and stores auth data with a
 * blocking Volley request, but only when its cache file is absent. All public methods read and
 * write state held by the owning `PdfDownloadThread` (`viewState`, `pageState`, `currentPage`,
 * `tempFile`), and they stop early when it is cancelled or its queue is paused.
 */
package com.bravano.vvportal.annotation;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.util.ItemTypes;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.download.DownloadDispatcher;
import com.bravano.vvportal.download.PdfDownloadHelper;
import com.bravano.vvportal.download2.DownloadProgress;
import com.bravano.vvportal.download2.DownloadResultHandler;
import com.bravano.vvportal.download2.DownloadStatusHelper;
import com.bravano.vvportal.error.FontNotPreparedException;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ApiRequestBuilder;
import com.bravano.vvportal.net.HeaderStringRequest;
import com.bravano.vvportal.statistic.StatisticRecorder;
import com.bravano.vvportal.viewer.pdf.model.MediaPlayInfo;
import com.bravano.vvportal.viewer.pdf.model.PageMark;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

public class PdfDownloader {

    /**
     * Owning download thread, whose shared state every method here reads and updates.
     */
    private final PdfDownloadThread task;

    /**
     * Bytes between `updateProgressByBytes` calls in `readSegments`, set to `resourceTotalSize /
     * 36`; for example, a total of 3,600,000 gives 100,000.
     */
    private long pageLimit;

    /**
     * Bytes read since the last byte-based progress update; it only grows when `width` is 12.
     */
    private long segmentBytes = 0;

    private long fileBytes = 0;

    /**
     * Last fraction reported for `width` 101–103; a new report goes out only once the fraction
     * exceeds this by more than 0.01.
     */
    private float fileProgress = 0;

    /**
     * Bytes on disk of a `width` 15 file, seeded with the resumed temp length.
     */
    private long pathBytes = 0;

    private float pathProgress = 0;

    /**
     * Counterpart of `pathBytes` for `width` 1 files.
     */
    private long stepFileBytes = 0;

    private float stepFileProgress = 0;

    /**
     * Set to `totalSize / 50` for event downloads outside the type-four group; `pageBytes` counts
     * toward it.
     */
    private long pageThreshold = 0;

    private long pageBytes = 0;

    /**
     * For `width` 8, bytes measured against `durationMs` to drive `broadcastVideoProgress`.
     */
    private long noteBytes = 0;

    private float noteProgress = 0;

    /**
     * Set to `mediaTotalSize / 99`; each time `fileNotifyBytes` reaches it, an event update is
     * sent.
     */
    private long fileThreshold = 0;

    private long fileNotifyBytes = 0;

    /**
     * Set to `totalSize / 100` for type-four group downloads; `pathNotifyBytes` counts toward it.
     */
    private long pathThreshold = 0;

    private long pathNotifyBytes = 0;

    /**
     * Feeds the percentage passed to `updateLessonProgress` for type-four group downloads.
     */
    private long pathDoneBytes = 0;

    private float pathDoneProgress = 0;

    PdfDownloader(PdfDownloadThread task) {
        this.task = task;
    }

    /**
     * Downloads one response holding consecutive pages and splits it with `readSegments`. When
     * `trySyncData(true)` returns true, only download permission is set and nothing is fetched.
     * The resume position comes solely from the temp file of the first `pageMarks` entry, so the
     * list must not be empty.
     */
    public void downloadPdf(MainDatabase databaseHelper, TertiaryDatabase mTertiaryDatabaseHelper, URL url, long currentLengthConfig, long totalLengthConfig,
                            MediaPlayInfo mediaPlayInfo, ArrayList<PageMark> pageMarks)
            throws FontNotPreparedException, IOException, net.lingala.zip4j.exception.ZipException {

        if (ApiClient.trySyncData(true)) {
            DownloadDispatcher.setDownloadAllowed(mTertiaryDatabaseHelper, true);
            return;
        }

        task.checkNetwork();

        // Reset before the `try` so the `finally` block records only this call's bytes; the early
        // return above records nothing.
        task.viewState.downloadedBytes = 0;

        InputStream is = null;

        HttpURLConnection connection = null;

        try {
            File firstFile = new File(pageMarks.get(0).title);

            // For example, if the first page's `.temp` file holds 700 bytes, 700 goes to
            // `openRangeConnection` and to `readSegments` as that page's offset, so writing
            // continues after the bytes already on disk.
            long currentTempFileLength = PdfDownloadHelper.getFileLength(new File(firstFile.getAbsolutePath() + ".temp"));

            long tempLength = currentTempFileLength;

                connection = PdfDownloadHelper.openRangeConnection(
                        url,
                        currentLengthConfig,
                        totalLengthConfig,
                        currentTempFileLength
                );

                is = connection.getInputStream();

                // Checked after connecting; returning here still runs the `finally` block, which
                // records statistics and closes the connection.
                if (task.cancelled || task.downloadQueue.paused) return;

                readSegments(databaseHelper, mTertiaryDatabaseHelper, mediaPlayInfo, is, tempLength, pageMarks);

        } finally {
            // Runs even when `readSegments` throws, so partial transfers are still counted.
            StatisticRecorder.record(task.book.bookId, task.book.version, mediaPlayInfo.width, 0, task.viewState.downloadedBytes, task.book.priority);
            PdfDownloadHelper.closeQuietly(is, null, connection);
        }
    }

    /**
     * Fetches auth data only when its cache file is missing and the task is not cancelled. It
     * returns without a request when paused or when `trySyncData` reports true. The response
     * string is stored through `saveAuthFile` together with the request parameters.
     */
    public void fetchAuthKey(TertiaryDatabase mTertiaryDatabaseHelper, MediaPlayInfo mediaPlayInfo)
            throws IOException, InterruptedException, ExecutionException, JSONException {
        File authFile = CacheFileUtils.getBookFileByName(
                mediaPlayInfo.pageCount, mediaPlayInfo.url);
        if (!authFile.exists() && !task.cancelled) {
            if (task.downloadQueue.paused) return;

            if (ApiClient.trySyncData(true)) {
                DownloadDispatcher.setDownloadAllowed(mTertiaryDatabaseHelper, true);
                return;
            }

            task.checkNetwork();
            // The future serves as both listener and error listener. `future.get()` blocks the
            // calling thread until Volley delivers, and a failed request surfaces as
            // `ExecutionException`, so this must not run on the thread Volley delivers responses
            // on.
            RequestFuture<String> future = RequestFuture.newFuture();
            HashMap<String, String> requestParams = ApiRequestBuilder.buildBookInfoRequest(task.book.bookId, task.book
                    .savePath, task.book.fileUrl);
            HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, "http://api.vendor.example/index.php/manager/data/getAuthKey", future, future, requestParams);
            VVPApplication.instance.addToRequestQueue(request);
            String downloadInfo = future.get();

            // The byte count recorded here is the response's length in characters.
            StatisticRecorder.record(task.book.bookId, task.book.version, mediaPlayInfo.width, 0, (long) downloadInfo.length(), task.book.priority);

            DownloadResultHandler.saveAuthFile(mTertiaryDatabaseHelper, downloadInfo, requestParams, task.pdfConfig);
        }
    }

    /**
     * Copies one resource into `saveFile` by way of `saveFile.temp`, continuing after any bytes
     * already in the temp file. Statistics use `fileDownloadedBytes`, which is reset below, so
     * they cover only this call.
     */
    public void downloadFile(TertiaryDatabase mTertiaryDatabaseHelper, URL url, long currentLengthConfig, long totalLengthConfig,
                             MediaPlayInfo mediaPlayInfo, File saveFile) throws IOException {

        if (ApiClient.trySyncData(true)) {
            DownloadDispatcher.setDownloadAllowed(mTertiaryDatabaseHelper, true);
            return;
        }

        task.checkNetwork();

        task.viewState.fileDownloadedBytes = 0;

        RandomAccessFile out = null;
        InputStream is = null;
        HttpURLConnection connection = null;

        try {
            File outTmp = new File(saveFile.getAbsolutePath() + ".temp");
            long currentTempFileLength = 0;

                currentTempFileLength = PdfDownloadHelper.getFileLength(outTmp);

                connection = PdfDownloadHelper.openRangeConnection(
                        url,
                        currentLengthConfig,
                        totalLengthConfig,
                        currentTempFileLength
                );

                // The temp file is opened at its current length, so newly received bytes follow
                // the saved ones.
                out = PdfDownloadHelper.openRandomAccessFile(outTmp, currentTempFileLength);
                // The content length covers only what this response sends; adding the temp length
                // gives the full size. For example, 4,000 bytes on disk plus 6,000 sent gives a
                // `totalLength` of 10,000.
                int lengthOfFile = connection.getContentLength();
                is = connection.getInputStream();

                // Returning here leaves the `.temp` file in place for a later resume, and
                // `finally` still closes the streams.
                if (task.cancelled) return;
                if (task.downloadQueue.paused) return;
                // The temp length is passed as `copyStream`'s `currentLengthConfig`, so its
                // progress counters start from the resumed bytes.
                copyStream(mTertiaryDatabaseHelper, mediaPlayInfo, is, out, outTmp, saveFile, currentTempFileLength, lengthOfFile + currentTempFileLength);

        } finally {
            StatisticRecorder.record(task.book.bookId, task.book.version, mediaPlayInfo.width, mediaPlayInfo.sectionNo, task.viewState.fileDownloadedBytes, task.book.priority);
            PdfDownloadHelper.closeQuietly(is, out, connection);
        }
    }

    /**
     * Makes entry `pageIndex` the current page and opens its temp file at `offset`. `lastId` is
     * the size of the inclusive span from `timestamp` to `duration`, and `firstId` is how much of
     * it is still missing. For example, a `timestamp` of 1000, a `duration` of 1999 and an
     * `offset` of 300 give a `lastId` of 1000 and a `firstId` of 700.
     */
    private RandomAccessFile openSegment(ArrayList<PageMark> pageMarks, int pageIndex, long offset)
            throws IOException {
        task.currentPage = pageMarks.get(pageIndex);
        if (task.downloadQueue.mode == 0) {
            task.pageState.lastPage++;
        }
        clearSegment();

        task.pageState.lastId = task.currentPage.duration - task.currentPage.timestamp + 1;
        task.pageState.firstId = task.pageState.lastId - offset;
        task.tempFile = new File(task.currentPage.title + ".temp");
        return PdfDownloadHelper.openRandomAccessFile(task.tempFile, offset);
    }

    /**
     * Called from `readSegments`' `finally` block so the next run recomputes `pageLimit` from
     * scratch.
     */
    private void resetCounters() {
        segmentBytes = 0;
        pageLimit = 0;
    }

    /**
     * Closes the page's temp file and renames it to `pageMark.title`; a failed rename throws
     * `IOException` naming `pageNo`. Further work is done only for pages 1–3, for the book
     * currently open in the app, or when `needRefresh` is set: progress is set to `duration + 1`
     * and `downloadPage` processes the page. A true result posts `postDownloadDone`; a false
     * result goes to `throwParseFailure`. Other pages are only renamed.
     */
    private void finishSegment(MainDatabase databaseHelper, TertiaryDatabase mTertiaryDatabaseHelper,
                               RandomAccessFile out, PageMark pageMark, File tmpFile, MediaPlayInfo originalInfo)
            throws FontNotPreparedException, IOException, net.lingala.zip4j.exception.ZipException {
        // Closed before renaming so no open handle remains on the temp file.
        out.close();

        if (!tmpFile.renameTo(new File(pageMark.title))) {
            throw new IOException("fail rename pdf file after download " + pageMark.pageNo);
        } else {
            if (pageMark.pageNo <= 3 || (VVPApplication.instance.bookOpened && VVPApplication.instance.openedBookId == task.book.bookId) || task.downloadQueue.needRefresh) {
                DownloadProgress.setProgressWithOffset(task.pdfConfig, task.viewState, pageMark.duration + 1);

                if (task.downloadPage(databaseHelper, mTertiaryDatabaseHelper, task.book.savePath, originalInfo.pageCount, originalInfo
                        .url, pageMark.pageNo)) {
                    DownloadStatusHelper.postDownloadDone(task.book);
                } else {
                    task.throwParseFailure();
                }
            }
        }
    }

    /**
     * Runs after each finished page and again inside `openSegment`.
     */
    private void clearSegment() {
        task.pageState.reset();
    }

    /**
     * Zeroes every `copyStream` counter at its start, so values from an earlier copy through this
     * instance don't affect thresholds or the 0.01 comparisons.
     */
    private void resetProgress() {
        fileBytes = 0;
        fileProgress = 0;
        pathBytes = 0;
        pathProgress = 0;
        stepFileBytes = 0;
        stepFileProgress = 0;
        pageThreshold = 0;
        pageBytes = 0;
        noteBytes = 0;
        noteProgress = 0;

        fileThreshold = 0;
        fileNotifyBytes = 0;
        pathThreshold = 0;
        pathNotifyBytes = 0;
        pathDoneBytes = 0;
        pathDoneProgress = 0;
    }

    // Splits one continuous stream into the page files listed in pageMarks; stops when the last page is done.
    private void readSegments(MainDatabase databaseHelper, TertiaryDatabase mTertiaryDatabaseHelper,
                              MediaPlayInfo originalInfo, InputStream is, long firstId, ArrayList<PageMark> pageMarks)
            throws FontNotPreparedException, IOException, net.lingala.zip4j.exception.ZipException {

        RandomAccessFile out = null;
        // `width` 12 enables byte-based progress; `resourceCurrentSize` and `segmentBytes` are
        // tracked only in this mode.
        boolean pdf_steps = originalInfo.width == 12;
        byte[] data = new byte[8192];

        int len, n = pageMarks.size(), i = 0;

        try {
            // Integer division: a total under 36 bytes gives 0, so every chunk then triggers
            // `updateProgressByBytes`.
            this.pageLimit = task.viewState.resourceTotalSize / 36;
            this.segmentBytes = 0;

            if (pdf_steps) {
                // Resumed bytes count as already downloaded, so `resourceCurrentSize` starts at
                // the temp length.
                task.viewState.resourceCurrentSize = firstId;
            }
            // Only the first page resumes from `firstId`; each later page opens at offset 0, so
            // its `firstId` equals its full size.
            out = openSegment(pageMarks, 0, firstId);

            readLoop:
            while ((len = is.read(data)) != -1) {
                long bytesRead = len;
                task.viewState.downloadedBytes += bytesRead;

                if (pdf_steps) {
                    task.viewState.resourceCurrentSize += bytesRead;
                    segmentBytes += bytesRead;
                }

                // `firstPage` adds up the bytes received for the current page and is compared with
                // `firstId`, the bytes it still needs. Below means the whole chunk belongs to the
                // page; equal means the chunk ends the page exactly; above means the chunk spills
                // into the following pages.
                if (task.pageState.firstId > (task.pageState.firstPage += len)) {
                    out.write(data, 0, len);

                    // Pages 1–3 push overall progress (completed plus current resource size) on
                    // every chunk.
                    if (task.currentPage.pageNo <= 3) {
                        DownloadProgress.setProgressWithOffset(task.pdfConfig, task.viewState, task.viewState.resourceCompletedSize + task.viewState.resourceCurrentSize);
                    }
                } else if (task.pageState.firstId == task.pageState.firstPage) {
                    out.write(data, 0, len);
                    finishSegment(databaseHelper, mTertiaryDatabaseHelper, out, task.currentPage, task.tempFile, originalInfo);
                    clearSegment();
                    // After the last mark the method returns and reads nothing more from the
                    // stream; `finally` closes the file.
                    if (++i >= n) return;
                    out = openSegment(pageMarks, i, 0);
                } else {
                    // Bytes the current file still lacks, which is the page size `lastId` minus
                    // the file pointer. For example, a 1,000-byte page with 600 written takes the
                    // first 400 bytes of `data`.
                    long chunkSize = out.getFilePointer();
                    chunkSize = task.pageState.lastId - chunkSize;
                    out.write(data, 0, (int) chunkSize);
                    finishSegment(databaseHelper, mTertiaryDatabaseHelper, out, task.currentPage, task.tempFile, originalInfo);
                    clearSegment();

                    // Whatever follows in the chunk belongs to the next pages; a 600-byte chunk
                    // after those 400 leaves 200.
                    long remainingBytes = len - chunkSize;

                    while (remainingBytes != 0) {
                        if (++i >= n) return;
                        out = openSegment(pageMarks, i, 0);

                        // Each newly opened page needs its full size. If the remainder covers it,
                        // the page is written whole from position `chunkSize` and finished, and
                        // `chunkSize` moves past it.
                        if (task.pageState.firstId <= remainingBytes) {
                            long pageSize = task.pageState.firstId;
                            out.write(data, (int) chunkSize, (int) pageSize);
                            finishSegment(databaseHelper, mTertiaryDatabaseHelper, out, task.currentPage, task.tempFile, originalInfo);
                            clearSegment();
                            chunkSize += pageSize;
                            remainingBytes -= pageSize;

                            // On an exact fit, the next page is opened (or the method returns
                            // after the last one) and the inner loop ends, so the progress and
                            // cancel checks below still run.
                            if (remainingBytes == 0) {
                                if (++i < n) {
                                    out = openSegment(pageMarks, i, 0);
                                } else {
                                    return;
                                }
                                break;
                            }
                        } else {
                            // The rest of this chunk only partly fills the page just opened.
                            out.write(data, (int) chunkSize, (int) remainingBytes);
                            // The page is only partly filled, so `firstPage` grows by what was
                            // written for the next comparison. For example, a 3,000-byte page
                            // given 200 bytes still needs 2,800.
                            task.pageState.firstPage += remainingBytes;
                            // Jumping to the next read skips this chunk's byte-progress update and
                            // cancel/pause check; they run after a later chunk instead.
                            continue readLoop;
                        }
                    }
                }

                // Reports once at least `pageLimit` bytes have accumulated, then starts counting
                // again.
                if (pdf_steps && segmentBytes >= pageLimit) {
                    DownloadProgress.updateProgressByBytes(mTertiaryDatabaseHelper, task.book, task.viewState);
                    segmentBytes = 0;
                }

                // Breaking leaves the current page's temp file partly written for a later resume;
                // `finally` closes it.
                if (task.cancelled || task.downloadQueue.paused) {
                    break;
                }
            }
        } finally {
            if (out != null) {
                out.close();
            }
            resetCounters();
        }
    }

    /**
     * Writes the stream into `saveFileTmp`, then renames it to `saveFile` and sends a final 100%
     * report. A progress scheme is chosen once from `width`: 15, 1, 101–103, or an event download
     * split into the type-four group and the rest, with extra video progress for 8. Counters are
     * seeded with `currentLengthConfig`, the bytes already on disk.
     */
    private void copyStream(TertiaryDatabase mTertiaryDatabaseHelper, MediaPlayInfo originalInfo, InputStream is, RandomAccessFile out,
                            File saveFileTmp, File saveFile, long currentLengthConfig, long totalLength) throws IOException {
        resetProgress();

        // Evaluated once so the setup, loop and final branches all pick the same scheme.
        boolean isEventDownload = DownloadProgress.isDownloadEvent(task.viewState, originalInfo.width);

        if (originalInfo.width == 15) {
            this.pathBytes = currentLengthConfig;
        } else if (originalInfo.width == 1) {
            // For `width` 1, the full length (resumed plus new) is published before any bytes
            // arrive.
            task.viewState.loadedLength = totalLength;
            this.stepFileBytes = currentLengthConfig;
        } else if (originalInfo.width == 101 || originalInfo.width == 102 || originalInfo.width == 103) {
            this.fileBytes = currentLengthConfig;
            task.viewState.mediaTotalSize = totalLength;
            task.viewState.mediaDownloadedSize = currentLengthConfig;
            // The media counters start at the resumed size, and event notifications go out about
            // every 1/99 of the total.
            fileThreshold = (long) (task.viewState.mediaTotalSize / 99.0f);
        } else if (isEventDownload) {
            if (ItemTypes.isTypeFourGroup(originalInfo.width)) {
                task.viewState.downloadedSize += currentLengthConfig;
                this.pathThreshold = (long) (task.viewState.totalSize / 100.0f);
                this.pathDoneBytes = currentLengthConfig;
                // The resumed bytes are added to `downloadedSize` and the lesson is marked started
                // before copying.
                DownloadDispatcher.markLessonStart(mTertiaryDatabaseHelper, originalInfo.pageCount, originalInfo.height);
            } else {
                this.pageThreshold = (long) (task.viewState.totalSize/50.0f);
                if (originalInfo.width == 8) {
                    noteBytes = currentLengthConfig;
                    // For `width` 8, lesson status 1 is dispatched for this section before
                    // copying.
                    DownloadDispatcher.dispatchLessonStatus(mTertiaryDatabaseHelper, 1, originalInfo.pageCount, originalInfo.sectionNo);
                }
            }
        }

        byte[] data = new byte[8192];
        int length;

        while ((length = is.read(data)) != -1) {
            out.write(data, 0, length);
            // The chunk is written before the cancel and pause checks, so it stays in the temp
            // file; returning then skips both the rename and the final progress.
            task.viewState.fileDownloadedBytes += length;

            if (task.cancelled) {
                return;
            }

            if (task.downloadQueue.paused) {
                return;
            }

            if (originalInfo.width == 15) {
                pathBytes += length;
                // Fractions are against `totalLength`. With 4,000 resumed bytes of 10,000,
                // `pathProgress` starts at 0, so the first chunk reports about 0.4 at once.
                float progress = (float) pathBytes / (float) totalLength;

                if (progress - pathProgress > 0.01f) {
                    DownloadProgress.setProgressFromFraction(task.pdfConfig, progress);
                    pathProgress = progress;
                }
            } else if (originalInfo.width == 1) {
                stepFileBytes += length;
                float f = (float) stepFileBytes / (float) totalLength;

                if (f - stepFileProgress > 0.01f) {
                    DownloadProgress.setProgressFromLength(task.pdfConfig, task.viewState, stepFileBytes);
                    stepFileProgress = f;
                }
            } else if (originalInfo.width == 101 || originalInfo.width == 102 || originalInfo.width == 103) {
                fileBytes += length;
                float progress = (float) fileBytes / (float) totalLength;

                if (progress - fileProgress > 0.01f) {
                    DownloadProgress.setCompletionProgress(task.pdfConfig, progress);
                    fileProgress = progress;
                }

                task.viewState.mediaDownloadedSize += length;
                this.fileNotifyBytes += length;
                // A small total makes `fileThreshold` 0, and then every chunk sends an event
                // update.
                if (fileNotifyBytes >= fileThreshold) {
                    DownloadProgress.updateProgressByEvent(task.book, task.pdfConfig, task.viewState, mTertiaryDatabaseHelper, originalInfo.width);
                    fileNotifyBytes = 0;
                }

            } else if (isEventDownload) {
                task.viewState.downloadedSize += length;
                if (ItemTypes.isTypeFourGroup(originalInfo.width)) {
                    pathNotifyBytes += length;
                    if (pathNotifyBytes >= pathThreshold) {
                        DownloadProgress.updateProgressByEvent(task.book, task.pdfConfig, task.viewState, mTertiaryDatabaseHelper, originalInfo.width);
                        pathNotifyBytes = 0;
                    }

                    pathDoneBytes += length;

                    float progress = (float) pathDoneBytes / (float) totalLength;
                    if (progress - pathDoneProgress > 0.01f) {
                        // The lesson percentage is the truncated fraction times 100, sent only
                        // after a rise of more than one point.
                        DownloadDispatcher.updateLessonProgress(mTertiaryDatabaseHelper, originalInfo.pageCount, originalInfo.height, (int) (progress * 100));
                        pathDoneProgress = progress;
                    }
                } else {
                    pageBytes += length;
                    if (pageBytes >= pageThreshold) {
                        DownloadProgress.updateProgressByEvent(task.book, task.pdfConfig, task.viewState, mTertiaryDatabaseHelper, originalInfo.width);
                        pageBytes = 0;
                    }

                    if (originalInfo.width == 8) {
                        noteBytes += length;
                        // Fraction of `durationMs` that is passed to `broadcastVideoProgress` as a
                        // percentage.
                        float progress = (float) noteBytes / (float) originalInfo.durationMs;
                        if (progress - noteProgress > 0.01f) {
                            DownloadDispatcher.broadcastVideoProgress(originalInfo, progress * 100);
                            noteProgress = progress;
                        }
                    }
                }
            }
        }

        // The rename happens only after the stream ends normally; a failure throws with the target
        // path and leaves the temp file.
        if (!saveFileTmp.renameTo(saveFile)) {
            throw new IOException("fail rename file  saveFile=" + saveFile.getAbsolutePath());
        } else {
            // Each branch mirrors its loop counterpart with a completed value, so listeners always
            // see the end state after a successful rename.
            if (originalInfo.width == 15) {
                DownloadProgress.setProgressFromFraction(task.pdfConfig, 1.0f);
            } else if (originalInfo.width == 1) {
                DownloadProgress.setProgressFromLength(task.pdfConfig, task.viewState, totalLength);
            } else if (originalInfo.width == 101 || originalInfo.width == 102 || originalInfo.width == 103) {
                DownloadProgress.setCompletionProgress(task.pdfConfig, 1.0f);
                DownloadProgress.updateProgressByEvent(task.book, task.pdfConfig, task.viewState, mTertiaryDatabaseHelper, originalInfo.width);
            } else if (isEventDownload) {
                if (ItemTypes.isTypeFourGroup(originalInfo.width)) {
                    DownloadProgress.updateProgressByEvent(task.book, task.pdfConfig, task.viewState, mTertiaryDatabaseHelper, originalInfo.width);
                    DownloadDispatcher.updateLessonProgress(mTertiaryDatabaseHelper, originalInfo.pageCount, originalInfo.height, 100);
                } else {
                    DownloadProgress.updateProgressByEvent(task.book, task.pdfConfig, task.viewState, mTertiaryDatabaseHelper, originalInfo.width);

                    if (originalInfo.width == 8) {
                        DownloadDispatcher.broadcastVideoProgress(originalInfo, 100.0f);
                    }
                }
            }
        }
    }
}
