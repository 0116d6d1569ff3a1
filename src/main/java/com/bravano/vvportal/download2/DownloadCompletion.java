/*
 * Brings a book's download records and PDF render state up to date once its files are on disk.
 * processGroupDownload, for type-zero books only, takes the main task list from
 * DownloadTaskManager, keeps tasks whose width is -1, 11 or 15, and hands each one to the checker
 * for that width. Every check that passes marks the item downloaded in the database and registers
 * it with AnnotationManager. The width-15 path runs tryCompleteDownload, which decodes two page
 * maps into the shared PdfRenderState, builds both hotspot lists and writes a remaining length
 * into the HistoryBuffer. fillTaskInfo separately fills the buffer's size fields from the
 * database.
 */
package com.bravano.vvportal.download2;

import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.database.ContentDao2;
import com.bravano.vvportal.download.PdfDownloadHelper;
import com.bravano.vvportal.annotation.AnnotationManager;
import com.bravano.vvportal.download.queue.DownloadTaskManager;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.util.ItemTypes;
import com.bravano.vvportal.viewer.pdf.model.BookInfo;
import com.bravano.vvportal.viewer.pdf.model.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.model.MapCollection;
import com.bravano.vvportal.viewer.pdf.model.MediaPlayInfo;
import com.bravano.vvportal.viewer.pdf.model.PageMark;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * 下载完成
 */

public class DownloadCompletion {

    /**
     * 标记本地文件是否有效，如果有效则标记为下载完成。
     */
    private static void markIfLocalFileExists(TertiaryDatabase db, BookInfo book, MediaPlayInfo item) throws net.lingala.zip4j.exception.ZipException {
        // Only width -1 items are handled here; any other width returns without touching the
        // database.
        if (item.width != -1) {
            return;
        }

        // Both paths take item.pageCount as the id argument and the book's file URL joined to the
        // item URL with "/"; the first names the finished file, the second its zip.
        File tempFile = CacheFileUtils.getBookFileByName(item.pageCount, book.bookFileUrl + "/" + item.url);
        File tempFileZip = CacheFileUtils.getZipFile(item.pageCount, book.bookFileUrl + "/" + item.url);
        // Passes when the finished file already exists, or when it is absent, the zip exists and
        // commitTempFile succeeds. Because of short-circuiting, the zip is unpacked only in that
        // second case, and a failed rename leaves the item unmarked.
        if (!(tempFile.exists() || !tempFile.exists() && tempFileZip.exists()
                && DownloadResultHandler.commitTempFile(book, item, tempFileZip))) {
            return;
        }

        updateDownloadStatus(db, item);
    }


    private static void handleZipDownload(TertiaryDatabase db, BookInfo book, MediaPlayInfo item,
                                          boolean isNoNet, int flavorMix, PdfRenderState renderState, HistoryBuffer history)
            throws IOException, JSONException {

        // Only width 15 items go through full bundle completion.
        if (item.width != 15) {
            return;
        }

        // A false result means an auth map, page map or data file is still missing, so the item
        // stays unmarked until a later pass.
        if (!tryCompleteDownload(book, isNoNet, flavorMix, renderState, history)) {
            return;
        }

        updateDownloadStatus(db, item);

    }


    /**
     * Shared by all three checkers, so a completed item is recorded in the database first and then
     * added to the annotation manager.
     */
    private static void updateDownloadStatus(TertiaryDatabase db, MediaPlayInfo item) {
        ContentDao2.getInstance().markFileDownloaded(db, item);
        AnnotationManager.getInstance().addItem(item);
    }

    /**
     * Reads the preview hotspot list that attachPreviewFile builds, so it must run after that
     * call.
     */
    private static void updateLastPage(PdfRenderState renderState, HistoryBuffer history) {
        final ArrayList<PageMark> hotSpots = renderState.getSecondaryHotspots();
        if (hotSpots == null) {
            return;
        }

        int size = hotSpots.size();
        if (size <= 0) {
            return;
        }
        // Picks the hotspot whose duration is stored. Lists longer than three use index 2, and
        // shorter ones use their last entry. For example, 5 entries give index 2, 3 entries also
        // give index 2, and 1 entry gives index 0.
        if (size > 3) {
            size = 2;
        } else {
            size -= 1;
        }
        history.remainingLength = hotSpots.get(size).duration;
    }

    private static void attachDataFile(PdfRenderState renderState, File dataFile, BookInfo book, int flavorMix) throws IOException {

        final MapCollection dataCollection = renderState.getPrimaryRenderer();

        // A null primary renderer means the auth page map was not decoded, so no data hotspots are
        // built.
        if (dataCollection == null) {
            return;
        }

        // The data list is built from the auth URL with the true flag and the local data file; the
        // preview list below uses the PDF URL, false and no file.
        renderState.setPrimaryHotspots(PdfDownloadHelper
                .createPdfChunkList(flavorMix, book.bookId, book.bookBigAuthUrl, true, dataFile, dataCollection, null));
    }

    private static void attachPreviewFile(PdfRenderState renderState, BookInfo book, int flavorMix) throws IOException {
        final MapCollection roughCollection = renderState.getSecondaryRenderer();

        if (roughCollection == null) {
            return;
        }

        renderState.setSecondaryHotspots(PdfDownloadHelper
                .createPdfChunkList(flavorMix, book.bookId, book.bookBigPdfUrl, false, null, null,
                        roughCollection));
    }

    private static void processPendingTasks(BookInfo book, TertiaryDatabase db, ArrayList<MediaPlayInfo> tasks, boolean isNoNet, int flavorMix,
                                            PdfRenderState renderState, HistoryBuffer history) throws IOException, net.lingala.zip4j.exception.ZipException, JSONException {
        if (tasks.isEmpty()) {
            return;
        }

        // Collects the supported widths first; tasks with any other width are ignored.
        ArrayList<MediaPlayInfo> items = new ArrayList<>();
        for (MediaPlayInfo mediaPlayInfo : tasks) {
            switch (mediaPlayInfo.width) {
                case -1:
                case 11:
                case 15:
                    items.add(mediaPlayInfo);
                    break;
            }
        }

        for (MediaPlayInfo item : items) {
            if (item.width == -1) {
                markIfLocalFileExists(db, book, item);
            } else if (item.width == 11) {
                completeIfRenamed(db, book, item);
            } else if (item.width == 15) {
                handleZipDownload(db, book, item, isNoNet, flavorMix, renderState, history);
            }
        }
    }


    /**
     * 快速获取 task 的 totalSize,downloadedSize
     *
     * @param downloadInfo 当前的 download info
     * @param book         favoriteBook
     * @param tertiaryDB   tertiary db
     */
    public static void fillTaskInfo(DownloadInfo downloadInfo, BookInfo book, TertiaryDatabase tertiaryDB, HistoryBuffer historyBuffer) {

        // Type zero sums media sizes from the database and clears loadedLength and
        // remainingLength. Type one copies only bookSize, and types four and thirteen use lesson
        // sizes. Type eleven and any other type leave the buffer as it was.
        if (ItemTypes.isTypeZero(downloadInfo.priority)) {
            historyBuffer.totalSize = ContentDao2.getInstance().queryMediaTotalSize(tertiaryDB, downloadInfo.bookId);
            historyBuffer.downloadedSize = ContentDao2.getInstance()
                    .queryDownloadedMediaSize(tertiaryDB, downloadInfo.bookId);
            historyBuffer.loadedLength = 0;
            historyBuffer.remainingLength = 0;
        } else if (ItemTypes.isTypeOne(downloadInfo.priority)) {
            historyBuffer.bookSize = book.bookSize;
        } else if (ItemTypes.isTypeFour(downloadInfo.priority) || ItemTypes.isTypeThirteen(downloadInfo.priority) ) {
            historyBuffer.totalSize = ContentDao2.getInstance().queryLessonTotalSize(tertiaryDB, downloadInfo.bookId);
            historyBuffer.downloadedSize = ContentDao2.getInstance()
                    .queryDownloadedLessonSize(tertiaryDB, downloadInfo.bookId);
        } else if (ItemTypes.isTypeEleven(downloadInfo.priority)) {
            // 无需处理
        }
    }

    public static void processGroupDownload(DownloadInfo downloadInfo, BookInfo book, TertiaryDatabase db, boolean isNoNet, int flavorMix,
                                            PdfRenderState renderState, HistoryBuffer history) throws IOException, net.lingala.zip4j.exception.ZipException, JSONException {
        if (ItemTypes.isTypeZero(downloadInfo.priority)) {
            // Only type-zero downloads have pending tasks reconciled; every other priority does
            // nothing here.
            processPendingTasks(book, db, DownloadTaskManager.getInstance().getMainTasks(), isNoNet, flavorMix, renderState, history);
        }
    }

    public static boolean tryCompleteDownload(BookInfo book, boolean isNoNet, int flavorMix, PdfRenderState renderState,
                                              HistoryBuffer historyBuffer) throws IOException, JSONException {

        // The zip's absolute path serves as the parent directory of both map files, so the maps
        // are looked up inside the folder of that name.
        String zipFileName = CacheFileUtils.getBookFileByName(book.bookId, book.bookBigZipUrl).getAbsolutePath();

        File authMap = new File(zipFileName, book.bookBigAuthMapUrl);
        File pdfMap = new File(zipFileName, book.bookBigPdfMapUrl);

        File file;
        // Offline, the data file is the first PDF under the book's file URL; online, it is the big
        // auth file.
        if (isNoNet) {
            String localFile = book.bookFileUrl + File.separator + book.bookFirstPdfUrl;
            file = CacheFileUtils.getBookFileByName(book.bookId, localFile);
        } else {
            file = CacheFileUtils.getBookFileByName(book.bookId, book.bookBigAuthUrl);
        }

        // Returns before changing any state, so a partial download leaves the render state and the
        // buffer untouched.
        if (!authMap.exists() || !pdfMap.exists() || !file.exists()) {
            return false;
        }

        // 确保 PDF 和预览图核心数据均已解密
        if (renderState.getPrimaryRenderer() == null) {
            // Each map is decoded only while its renderer is null, so repeated calls reuse what
            // earlier calls decoded. Layer 10 fills the primary renderer and layer 9 the secondary
            // one.
            DownloadResultHandler.handleDecodedFile(renderState, flavorMix, authMap.getAbsolutePath(), 10);
        }

        if (renderState.getSecondaryRenderer() == null) {
            DownloadResultHandler.handleDecodedFile(renderState, flavorMix, pdfMap.getAbsolutePath(), 9);
        }

        // Must follow the decoding above, because both attach methods skip their work while their
        // renderer is still null.
        attachDataFile(renderState, file, book, flavorMix);

        attachPreviewFile(renderState, book, flavorMix);

        updateLastPage(renderState, historyBuffer);

        // True is returned even when a renderer could not be set and its hotspots were skipped.
        return true;
    }

    private static void completeIfRenamed(TertiaryDatabase db, BookInfo book, MediaPlayInfo item) {
        // Only width 11 is handled here; completion just needs the book's big auth file to exist
        // under the book id.
        if (item.width != 11) {
            return;
        }

        if (CacheFileUtils.getBookFileByName(book.bookId, book.bookBigAuthUrl).exists()) {
            updateDownloadStatus(db, item);
        }
    }


}
