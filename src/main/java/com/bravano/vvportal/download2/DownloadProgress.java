/*
 * Turns download events and byte counts into a 0 to 100 progress value per book. The value is
 * either posted straight to DownloadDispatcher or stored in downloadInfo.endPage and persisted.
 * The stored path always ends in setProgressIfHigher, which lets the value only grow and caps it
 * at 100, so callers may pass repeated or stale numbers. The byte-based method and the default
 * event case keep their last computed share in the HistoryBuffer and add only the change since the
 * previous call to endPage. The posted-only methods map their input onto fixed bands that start at
 * START_PROGRESS.
 */
package com.bravano.vvportal.download2;

import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.download.DownloadDispatcher;
import com.bravano.vvportal.util.ItemTypes;
import com.bravano.vvportal.viewer.pdf.model.BookInfo;
import com.bravano.vvportal.viewer.pdf.model.DownloadInfo;

public class DownloadProgress {

    //回调总进度值
    private static final int PROGRESS_TOTAL = 100;

    //轴总值
    private static final int AXIS_TOTAL = 80;

    //下载开始时进度条最小值
    private static final int START_PROGRESS = 10;

    //阿里云视频类型
    private static final int INDEX_ALI_VIDEO = 101;

    private static final int CONTENT_ALI_VIDEO = 102;

    private static final int LENGTH_ALI_VIDEO = 103;

    public static void updateProgressByBytes(TertiaryDatabase tertiaryDatabase, DownloadInfo downloadInfo, HistoryBuffer viewState){
        //下载的媒体种类数
        int mediaCount;

        //检查基本文件类型
        if (viewState.totalSize == 0){
            mediaCount = 2;
        }else{
            mediaCount = 1;
        }
        //计算总的进度
        final long downloadedSize = viewState.resourceCurrentSize + viewState.resourceCompletedSize;
        // Example: resourceTotalSize 1000, 500 bytes done and totalSize nonzero (so mediaCount is
        // 1) give 500*36/1000 = 18. With totalSize 0 the same bytes give 36, because the scale
        // doubles.
        final int current = (int) (downloadedSize * 36.0F * mediaCount / viewState.resourceTotalSize);
        // Only the change since the last call is added, so endPage keeps progress from earlier
        // stages while this share grows; e.g. lastResourceProgress 10 and current 18 turn endPage
        // 30 into a request for 38.
        final int increment = current - viewState.lastResourceProgress;
        viewState.lastResourceProgress = current;
        setProgressIfHigher(downloadInfo, tertiaryDatabase, downloadInfo.endPage + increment);
    }

    /**
     * Maps a 0 to 1 fraction onto 10 to 20, e.g. 0.5 posts 15; nothing is stored in endPage.
     */
    public static void setProgressFromFraction(BookInfo book, float value) {
        DownloadDispatcher.postDownloadProgress(book.bookId, (int) (value * 10.0F + START_PROGRESS));
    }

    public static void setProgressWithOffset(BookInfo book, HistoryBuffer viewState, long progress) {
        // Example: loadedLength 200, remainingLength 800 and progress 300 give 500*80/1000 = 40,
        // plus 20, for 60; the 80-point axis therefore spans 20 to 100.
        int downloadProgress = (int) (1f * (viewState.loadedLength + progress) * AXIS_TOTAL / (viewState.loadedLength + viewState.remainingLength) + START_PROGRESS + START_PROGRESS);
        DownloadDispatcher.postDownloadProgress(book.bookId, downloadProgress);
    }

    public static void setProgressFromLength(BookInfo book, HistoryBuffer viewState, long progress) {
        // Same scale as setProgressWithOffset, but progress is taken as the whole length so far,
        // without adding loadedLength.
        int downloadProgress = (int) (1f * progress * AXIS_TOTAL / (viewState.loadedLength + viewState.remainingLength) + START_PROGRESS + START_PROGRESS);
        DownloadDispatcher.postDownloadProgress(book.bookId, downloadProgress);
    }

    public static void updateProgressByEvent(DownloadInfo downloadInfo, BookInfo book, HistoryBuffer viewState, TertiaryDatabase tertiaryDatabase, int fileType) {
        //记录进度值
        int progress;
        //下载的媒体种类数
        int mediaCount;

        //检查基本文件类型
        if (viewState.totalSize == 0){
            mediaCount = 2;
        }else{
            mediaCount = 1;
        }
        // A fileType of -1 leaves progress untouched.
        if (fileType == -1) {
            return;
        }
        switch (fileType) {
            case 1:
                // Fixed step of 14, or 28 when totalSize is 0.
                progress = mediaCount * 14;
                break;
            case 5:
            case 13:
            case 14:
            case 18:
            case 19:
            case 20:
            case 23:
            case 25:
                return;
            case 15:
                // Stores 9 (or 18 when totalSize is 0) through the capped path, and separately
                // posts 20 to listeners.
                setProgressIfHigher(downloadInfo, tertiaryDatabase, mediaCount * 9);
                DownloadDispatcher.postDownloadProgress(downloadInfo.bookId, 20);
                return;
            case 21:
            case 22:
            case 26:
            case 27:
                //总大小未知时不更新
                if (viewState.totalSize == 0) {
                    return;
                }
                // Plain percentage of totalSize, e.g. 30 of 120 bytes gives 25; mediaCount is 1
                // here because totalSize was checked above.
                progress = (int) ((viewState.currentSize + viewState.downloadedSize) * 100.0F / viewState.totalSize);
                break;
            case INDEX_ALI_VIDEO:
            case CONTENT_ALI_VIDEO:
            case LENGTH_ALI_VIDEO:
                // Scaled to 99, so these types never reach 100 on their own; e.g. 50 of 200 bytes
                // gives 24.
                progress = (int) (viewState.mediaDownloadedSize * 99.0F / viewState.mediaTotalSize);
                break;
            default:
                //总大小未知时不更新
                if (viewState.totalSize == 0) {
                    return;
                }
                // Like updateProgressByBytes but on a 50-point scale: 60 of 120 bytes gives 25,
                // and only the change since lastProgress is added to endPage.
                int current = (int) ((viewState.currentSize + viewState.downloadedSize) * 50.0F / viewState.totalSize);
                int increment = current - viewState.lastProgress;
                viewState.lastProgress = current;
                progress = downloadInfo.endPage + increment;
                break;
        }
        setProgressIfHigher(downloadInfo, tertiaryDatabase, progress);
    }

    public static boolean isDownloadEvent(HistoryBuffer viewState, int fileType) {
        // True only when totalSize is known and the type is 4, 6, 7, 8 or in the ItemTypes
        // type-four group.
        return viewState.totalSize != 0 &&
                (fileType == 4 ||
                fileType == 6 ||
                fileType == 7 ||
                fileType == 8 ||
                ItemTypes.isTypeFourGroup(fileType));
    }

    public static void setProgressIfHigher(DownloadInfo downloadInfo, TertiaryDatabase tertiaryDatabase, int value) {
        // Values at or below endPage are dropped, so progress only moves up; values above 100 are
        // capped.
        if (value <= downloadInfo.endPage) {
            return;
        }

        if (value > PROGRESS_TOTAL) {
            value = PROGRESS_TOTAL;
        }

        // While endPage is below 100, the new value is stored and persisted together with the
        // task's progress field, book id and orientation.
        if (downloadInfo.endPage != PROGRESS_TOTAL) {
            downloadInfo.endPage = value;
            DownloadDispatcher.updateDownloadProgress(tertiaryDatabase, downloadInfo.progress, downloadInfo.bookId, downloadInfo.orientation, value);
            return;
        }
        // Reached only when endPage is already 100 and a higher value arrives; the task is then
        // resumed unless its progress field equals 3.
        if (downloadInfo.progress != 3) {
            DownloadDispatcher.resumeTask(tertiaryDatabase, downloadInfo, false);
        }
    }

    public static void setCompletionProgress(BookInfo book, float value) {
        // Maps 0 to 1 onto 10 to 99, e.g. 1.0 gives 99, and posts it as a finish event.
        DownloadDispatcher.postDownloadFinish(book.bookId, (int) (value * 89.0F + START_PROGRESS));
    }
}
