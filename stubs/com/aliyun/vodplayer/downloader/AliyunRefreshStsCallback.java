// Stand-in for com.aliyun.vodplayer.downloader.AliyunRefreshStsCallback of the Aliyun VOD download SDK: asked for
// new STS keys when the ones a download was prepared with are refused.
package com.aliyun.vodplayer.downloader;

import com.aliyun.vodplayer.media.AliyunVidSts;

public interface AliyunRefreshStsCallback {
    AliyunVidSts refreshSts(String vid, String quality, String format, String title, boolean encript);
}
