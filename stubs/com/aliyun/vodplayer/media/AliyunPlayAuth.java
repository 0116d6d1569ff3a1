// Stand-in for com.aliyun.vodplayer.media.AliyunPlayAuth of the Aliyun player SDK: a video id with its
// PlayAuth (Base64 JSON holding STS keys, region and AuthInfo), made with its builder.
package com.aliyun.vodplayer.media;

public class AliyunPlayAuth {
    private final String videoId;
    private final String playAuth;
    private final String quality;
    private final boolean forceQuality;

    private AliyunPlayAuth(String videoId, String playAuth, String quality, boolean forceQuality) {
        this.videoId = videoId;
        this.playAuth = playAuth;
        this.quality = quality;
        this.forceQuality = forceQuality;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getPlayAuth() {
        return playAuth;
    }

    public String getQuality() {
        return quality;
    }

    public boolean isForceQuality() {
        return forceQuality;
    }

    public static class AliyunPlayAuthBuilder {
        private String videoId;
        private String playAuth;
        private String quality;
        private boolean forceQuality;

        public AliyunPlayAuthBuilder setVid(String videoId) {
            this.videoId = videoId;
            return this;
        }

        public AliyunPlayAuthBuilder setPlayAuth(String playAuth) {
            this.playAuth = playAuth;
            return this;
        }

        public AliyunPlayAuthBuilder setQuality(String quality, boolean forceQuality) {
            this.quality = quality;
            this.forceQuality = forceQuality;
            return this;
        }

        public AliyunPlayAuth build() {
            return new AliyunPlayAuth(videoId, playAuth, quality, forceQuality);
        }
    }
}
