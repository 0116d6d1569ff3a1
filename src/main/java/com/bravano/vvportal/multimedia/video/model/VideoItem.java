package com.bravano.vvportal.multimedia.video.model;

import java.io.Serializable;

// a downloaded encrypted e-video file of a lesson (row of encrypt_media_info)
public class VideoItem implements Serializable {
    public int serviceId;
    public int bookId;
    public String videoId;
    public int format;
    public int definition;
    public String localSavePath;

    public VideoItem(int serviceId, int bookId, String videoId, int format, int definition, String localSavePath) {
        this.serviceId = serviceId;
        this.bookId = bookId;
        this.videoId = videoId;
        this.format = format;
        this.definition = definition;
        this.localSavePath = localSavePath;
    }
}
