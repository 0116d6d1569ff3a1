package com.bravano.vvportal.viewer.pdf.data.model;

import java.io.Serializable;

/**
 * One media file of a PDF book (audio, video, image) as listed by the server, stored in media_list.
 */
public class MediaItem implements Serializable {
    private final int mediaId;
    private final int mediaType;
    private final String url;
    private final long fileSize;
    private final int bookId;
    private final String subtitleUrl;
    private final int fileState;

    public MediaItem(int mediaId, int mediaType, String url, long fileSize, int bookId, String subtitleUrl, int fileState) {
        this.mediaId = mediaId;
        this.mediaType = mediaType;
        this.url = url;
        this.fileSize = fileSize;
        this.bookId = bookId;
        this.subtitleUrl = subtitleUrl;
        this.fileState = fileState;
    }

    public int getMediaId() {
        return mediaId;
    }

    public int getMediaType() {
        return mediaType;
    }

    public String getUrl() {
        return url;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getBookId() {
        return bookId;
    }

    public String getSubtitleUrl() {
        return subtitleUrl;
    }

    public int getFileState() {
        return fileState;
    }
}
