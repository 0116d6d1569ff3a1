package com.bravano.vvportal.download2;

/**
 * Progress counters of the book download in hand (AnnotationManager keeps one and hands it to each worker thread;
 * PdfDownloader moves the counters, DownloadProgress turns them into the percent kept in the download record and
 * the loading screen's bar). reset() clears them all when the engine turns to another book.
 */
public class HistoryBuffer {

    // media files of a pdf book (audio, video) or the lessons of a course: the total size and the bytes done
    public long totalSize;
    public long downloadedSize;
    // bytes of the encrypted video being fetched
    public long currentSize;
    public int lastProgress;

    // the big pdf: its size, the bytes before the range being fetched, the bytes of that range so far
    public long resourceTotalSize;
    public long resourceCompletedSize;
    public long resourceCurrentSize;
    public int lastResourceProgress;

    // the loading screen's bar: the font zip's size and where the first pages end in the big pdf
    public long loadedLength;
    public long remainingLength;

    // the epub file being fetched: its size and the bytes done
    public long mediaTotalSize;
    public long mediaDownloadedSize;
    public long bookSize;

    // bytes fetched by the request in hand (download statistics)
    public long downloadedBytes;
    public long fileDownloadedBytes;

    public void reset() {
        totalSize = 0;
        downloadedSize = 0;
        currentSize = 0;
        lastProgress = 0;
        resourceTotalSize = 0;
        resourceCompletedSize = 0;
        resourceCurrentSize = 0;
        lastResourceProgress = 0;
        loadedLength = 0;
        remainingLength = 0;
        mediaTotalSize = 0;
        mediaDownloadedSize = 0;
        bookSize = 0;
        downloadedBytes = 0;
        fileDownloadedBytes = 0;
    }
}
