// Stand-in for com.aliyun.vodplayer.media.AliyunLocalSource of the Aliyun player SDK: a local (or plain URL)
// video to play, made with its builder.
package com.aliyun.vodplayer.media;

public class AliyunLocalSource {
    private final String source;
    private final String coverPath;
    private final String title;

    private AliyunLocalSource(String source, String coverPath, String title) {
        this.source = source;
        this.coverPath = coverPath;
        this.title = title;
    }

    public String getSource() {
        return source;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public String getTitle() {
        return title;
    }

    public static class AliyunLocalSourceBuilder {
        private String source;
        private String coverPath;
        private String title;

        public AliyunLocalSourceBuilder setSource(String source) {
            this.source = source;
            return this;
        }

        public AliyunLocalSourceBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public AliyunLocalSource build() {
            return new AliyunLocalSource(source, coverPath, title);
        }
    }
}
