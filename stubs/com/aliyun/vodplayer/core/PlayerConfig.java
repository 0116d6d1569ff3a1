// Stand-in for com.aliyun.vodplayer.core.PlayerConfig of the Aliyun player SDK: the source a player plays.
package com.aliyun.vodplayer.core;

import com.aliyun.vodplayer.media.AliyunLocalSource;
import com.aliyun.vodplayer.media.AliyunPlayAuth;
import com.aliyun.vodplayer.media.AliyunVidSource;
import com.aliyun.vodplayer.media.AliyunVidSts;

public class PlayerConfig {
    private AliyunPlayAuth playAuth;
    private AliyunVidSts vidSts;
    private AliyunVidSource vidSource;
    private AliyunLocalSource localSource;

    public void setSource(AliyunPlayAuth playAuth) {
        this.playAuth = playAuth;
    }

    public void setSource(AliyunVidSts vidSts) {
        this.vidSts = vidSts;
    }

    public void setSource(AliyunVidSource vidSource) {
        this.vidSource = vidSource;
    }

    public void setSource(AliyunLocalSource localSource) {
        this.localSource = localSource;
    }

    public AliyunPlayAuth getPlayAuth() {
        return playAuth;
    }

    public AliyunVidSts getVidSts() {
        return vidSts;
    }

    public AliyunVidSource getVidSource() {
        return vidSource;
    }

    public AliyunLocalSource getLocalSource() {
        return localSource;
    }
}
