// Stand-in for com.aliyun.vodplayer.downloader.AliyunDownloadManager of the Aliyun VOD download SDK (an outside
// SDK with native parts that cannot be had). It works like the SDK from the app's side: prepareDownloadMedia asks
// the VOD OpenAPI (GetPlayInfo, through the SDK's own PlayInfoRequest) for the streams of the video and reports them
// to the listeners; startDownloadMedia fetches the chosen stream's file over HTTP into the download folder on a
// worker thread and reports start, progress (percent), completion (with the saved path), stop or error.
package com.aliyun.vodplayer.downloader;

import android.content.Context;

import com.alivc.player.AliyunErrorCode;
import com.alivc.player.TBMPlayer;
import com.aliyun.vodplayer.core.source.playinfo.model.MediaListResponse;
import com.aliyun.vodplayer.core.source.playinfo.model.MediaQualityItem;
import com.aliyun.vodplayer.media.AliyunVidSts;
import com.aliyun.vodplayer.playinfo.PlayInfoRequest;
import com.aliyun.vodplayer.utils.BaseRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AliyunDownloadManager {

    private static AliyunDownloadManager instance;

    private final Context context;
    private final List<AliyunDownloadInfoListener> listeners = new CopyOnWriteArrayList<>();
    private final List<AliyunDownloadMediaInfo> medias = new CopyOnWriteArrayList<>();
    private final Map<AliyunDownloadMediaInfo, Boolean> stopped = new ConcurrentHashMap<>();
    private final ExecutorService worker = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "aliyun-download");
        t.setDaemon(true);
        return t;
    });
    private AliyunDownloadConfig config = new AliyunDownloadConfig();
    private AliyunRefreshStsCallback refreshStsCallback;

    private AliyunDownloadManager(Context context) {
        this.context = context;
    }

    public static synchronized AliyunDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new AliyunDownloadManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public void setRefreshStsCallback(AliyunRefreshStsCallback callback) {
        refreshStsCallback = callback;
    }

    public void addDownloadInfoListener(AliyunDownloadInfoListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void clearDownloadInfoListener() {
        listeners.clear();
    }

    public void setDownloadConfig(AliyunDownloadConfig config) {
        if (config != null) this.config = config;
    }

    /** Asks GetPlayInfo for the streams of the video; the listeners get them in onPrepared. */
    public void prepareDownloadMedia(final AliyunVidSts vidSts) {
        final AliyunDownloadMediaInfo asked = new AliyunDownloadMediaInfo(vidSts.getVid(), vidSts.getQuality(), null,
                vidSts.getTitle(), null, 0);
        PlayInfoRequest request = new PlayInfoRequest(context, vidSts.getRegion(), vidSts.getVid(), null,
                vidSts.getAcId(), vidSts.getAkSceret(), vidSts.getSecurityToken(), null,
                TBMPlayer.getEncryptRand(TBMPlayer.getClientRand()), new BaseRequest.OnRequestListener() {
            @Override
            public void onSuccess(Object result, String requestId) {
                List<AliyunDownloadMediaInfo> infos = new ArrayList<>();
                MediaListResponse response = (MediaListResponse) result;
                if (response.getMediaListInfo() != null) {
                    for (MediaQualityItem item : response.getMediaListInfo().getQualityItems()) {
                        infos.add(new AliyunDownloadMediaInfo(vidSts.getVid(), item.getDefinition(), item.getFormat(),
                                vidSts.getTitle(), item.getUrl(), 0));
                    }
                }
                for (AliyunDownloadInfoListener l : listeners) l.onPrepared(infos);
            }

            @Override
            public void onFail(int code, String msg, String requestId) {
                for (AliyunDownloadInfoListener l : listeners) l.onError(asked, code, msg, requestId);
            }
        });
        request.setRuninThread(true);
        request.get();
    }

    public void addDownloadMedia(AliyunDownloadMediaInfo info) {
        if (info != null && !medias.contains(info)) medias.add(info);
    }

    /** Starts fetching the stream's file; answers the SDK's code for "started". */
    public int startDownloadMedia(final AliyunDownloadMediaInfo info) {
        if (info == null || info.getUrl() == null || config.getDownloadDir() == null) {
            return AliyunErrorCode.ALIVC_ERR_REQUEST_ERROR.getCode();
        }
        addDownloadMedia(info);
        stopped.put(info, false);
        worker.execute(() -> download(info));
        return AliyunErrorCode.ALIVC_SUCCESS.getCode();
    }

    public void removeDownloadMedia(AliyunDownloadMediaInfo info) {
        if (info == null) return;
        stopped.put(info, true);
        medias.remove(info);
    }

    private boolean isStopped(AliyunDownloadMediaInfo info) {
        return Boolean.TRUE.equals(stopped.get(info));
    }

    private void download(AliyunDownloadMediaInfo info) {
        for (AliyunDownloadInfoListener l : listeners) l.onStart(info);
        File dir = new File(config.getDownloadDir());
        File target = new File(dir, info.getVid() + "_" + info.getQuality() + "." + (info.getFormat() == null ? "mp4" : info.getFormat()));
        HttpURLConnection conn = null;
        try {
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("no download dir " + dir);
            conn = (HttpURLConnection) new URL(info.getUrl()).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("download refused " + code);
            long total = conn.getContentLengthLong();
            info.setSize(total);
            long done = 0;
            int percent = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (isStopped(info)) {
                        for (AliyunDownloadInfoListener l : listeners) l.onStop(info);
                        return;
                    }
                    out.write(buf, 0, n);
                    done += n;
                    int p = total > 0 ? (int) (done * 100 / total) : 0;
                    if (p > percent && p < 100) {
                        percent = p;
                        info.setProgress(p);
                        for (AliyunDownloadInfoListener l : listeners) l.onProgress(info, p);
                    }
                }
            }
            info.setProgress(100);
            info.setSavePath(target.getAbsolutePath());
            medias.remove(info);
            for (AliyunDownloadInfoListener l : listeners) l.onCompletion(info);
        } catch (IOException e) {
            target.delete();
            for (AliyunDownloadInfoListener l : listeners) {
                l.onError(info, AliyunErrorCode.ALIVC_ERR_NO_NETWORK.getCode(), e.getMessage(), "");
            }
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
