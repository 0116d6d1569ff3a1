// Stand-in for the Aliyun player SDK's VidSource source: the same GetPlayInfo flow as VidSts, with the
// AuthInfo, play domain and region the VidSource carries.
package com.aliyun.vodplayer.core.playback.vid;

import android.content.Context;

import com.aliyun.vodplayer.core.PlayerConfig;
import com.aliyun.vodplayer.core.playback.sts.VidStsSource;
import com.aliyun.vodplayer.media.AliyunVidSource;

public class VidSourcePlayer extends VidStsSource {

    public VidSourcePlayer(Context context, PlayerConfig config) {
        this(context, config.getVidSource());
    }

    private VidSourcePlayer(Context context, AliyunVidSource s) {
        super(context, s == null ? null : s.getDomainRegion(), s == null ? null : s.getVid(),
                s == null ? null : s.getAuthInfo(), s == null ? null : s.getAcId(), s == null ? null : s.getAcKey(),
                s == null ? null : s.getStsToken(), s == null ? null : s.getPlayDomain(), null);
    }
}
