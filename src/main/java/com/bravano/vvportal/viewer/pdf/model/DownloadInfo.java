/*
 * Serializable, mutable download record for one book. equals and hashCode use only bookId and
 * version, so two records for the same book and version match whatever their progress, status or
 * paths.
 */
package com.bravano.vvportal.viewer.pdf.model;

import java.io.Serializable;

public class DownloadInfo implements Serializable {

    public int bookId;
    public int priority;
    public int orientation;
    public int startPage;
    public int endPage;
    public int status;
    public int progress;
    public boolean autoPlay;
    public boolean openFlag;
    public boolean finished;
    public String savePath;
    public String fileUrl;
    public int version;

    /**
     * finished is not a parameter, so it starts false.
     */
    public DownloadInfo(int bookId, int priority, int orientation, int startPage, int endPage, int status, int progress, boolean autoPlay, boolean openFlag, String savePath, String fileUrl, int version) {
        this.priority = priority;
        this.bookId = bookId;
        this.orientation = orientation;
        this.startPage = startPage;
        this.endPage = endPage;
        this.status = status;
        this.progress = progress;
        this.autoPlay = autoPlay;
        this.openFlag = openFlag;
        this.savePath = savePath;
        this.fileUrl = fileUrl;
        this.version = version;
    }

    /**
     * copy infos from another infoBean
     * @param newInfo info to copy
     */
    public void copyFrom(DownloadInfo newInfo) {
        // Copies all twelve constructor fields and leaves finished unchanged. Because it
        // overwrites bookId and version, an instance used as a hash key must be removed before
        // copying and re-added after.
        priority = newInfo.priority;
        bookId = newInfo.bookId;
        orientation = newInfo.orientation;
        startPage = newInfo.startPage;
        endPage = newInfo.endPage;
        status = newInfo.status;
        progress = newInfo.progress;
        autoPlay = newInfo.autoPlay;
        openFlag = newInfo.openFlag;
        savePath = newInfo.savePath;
        fileUrl = newInfo.fileUrl;
        version = newInfo.version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DownloadInfo that = (DownloadInfo) o;
        return bookId == that.bookId &&
                version == that.version;
    }

    @Override
    public int hashCode() {
        // Example: bookId 7 and version 2 give 31*7+2 = 219.
        int result = bookId;
        result = 31 * result + version;
        return result;
    }

    @Override
    public String toString() {
        // Prints only bookId and openFlag.
        return "DownloadInfo{" +
                "bookId=" + bookId +
                ", openFlag=" + openFlag +
                '}';
    }
}
