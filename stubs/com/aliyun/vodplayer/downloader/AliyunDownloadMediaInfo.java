// Stand-in for com.aliyun.vodplayer.downloader.AliyunDownloadMediaInfo of the Aliyun VOD download SDK: one stream
// (video id, quality, format) that can be downloaded, its address, size, progress and where it was saved.
package com.aliyun.vodplayer.downloader;

public class AliyunDownloadMediaInfo {
    private String vid;
    private String quality;
    private String format;
    private String title;
    private String url;
    private long size;
    private int progress;
    private String savePath;

    AliyunDownloadMediaInfo(String vid, String quality, String format, String title, String url, long size) {
        this.vid = vid;
        this.quality = quality;
        this.format = format;
        this.title = title;
        this.url = url;
        this.size = size;
    }

    public String getVid() {
        return vid;
    }

    public String getQuality() {
        return quality;
    }

    public String getFormat() {
        return format;
    }

    public String getTitle() {
        return title;
    }

    public long getSize() {
        return size;
    }

    public int getProgress() {
        return progress;
    }

    public String getSavePath() {
        return savePath;
    }

    String getUrl() {
        return url;
    }

    void setSize(long size) {
        this.size = size;
    }

    void setProgress(int progress) {
        this.progress = progress;
    }

    void setSavePath(String savePath) {
        this.savePath = savePath;
    }
}
