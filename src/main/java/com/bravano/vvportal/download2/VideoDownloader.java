/*
 * Downloads one encrypted video for a MediaPlayInfo through the application-wide Aliyun download
 * manager. It moves the finished file into the book folder, records it in EncryptMediaDao, and
 * reports progress, completion and failure to the PdfDownloadThread listener. start() picks the
 * first VideoInfo and, unless trySyncData succeeds, calls prepareAndDownload. That step makes sure
 * the key file exists, then prepareDownloadConfig either reuses a local file or asks the manager
 * to prepare the vid with loaded credentials. Manager callbacks are filtered by vid: onPrepared
 * starts the matching quality on an IO thread, and the others queue their work on the messenger's
 * handler. Every method locks the PageLoadManager instance, and each one that opens databases
 * releases both managers in finally.
 */
package com.bravano.vvportal.download2;

import io.reactivex.Completable;

import android.annotation.SuppressLint;
import android.os.Message;

import com.alivc.player.AliyunErrorCode;
import com.aliyun.vodplayer.downloader.AliyunDownloadConfig;
import com.aliyun.vodplayer.downloader.AliyunDownloadInfoListener;
import com.aliyun.vodplayer.downloader.AliyunDownloadManager;
import com.aliyun.vodplayer.downloader.AliyunDownloadMediaInfo;
import com.aliyun.vodplayer.downloader.AliyunRefreshStsCallback;
import com.aliyun.vodplayer.media.AliyunVidSts;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.media.EncryptMediaDao;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.download.DownloadDispatcher;
import com.bravano.vvportal.download.PageLoadManager;
import com.bravano.vvportal.download.PdfDownloadHelper;
import com.bravano.vvportal.annotation.PdfDownloadThread;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.helper.ImageUtils;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.multimedia.playback.model.PlaybackCredentials;
import com.bravano.vvportal.multimedia.video.model.VideoInfo;
import com.bravano.vvportal.multimedia.video.model.VideoItem;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ApiResponseParser;
import com.bravano.vvportal.statistic.StatisticRecorder;
import com.bravano.vvportal.viewer.pdf.model.MediaPlayInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * 功能： 加密视频下载
 */
public class VideoDownloader implements AliyunDownloadInfoListener, AliyunRefreshStsCallback {

    /** 下载的视频 */
    private VideoInfo transcodeInfo;
    /** 书数据 */
    private MediaPlayInfo book;
    /** 下载管理器 */
    private final AliyunDownloadManager downloadManager;
    /** 已下载媒体 */
    private VideoItem localMedia;
    /** 下载通知 */
    private final PdfDownloadThread listener;
    /** 正在下载 */
    private AliyunDownloadMediaInfo currentMedia;
    /** 消息队列 */
    private final TaskQueueManager messenger;
    /** 完成 */
    private boolean completed;

    public VideoDownloader(PdfDownloadThread listener) {
        this.listener = listener;
        downloadManager = AliyunDownloadManager.getInstance(VVPApplication.instance);
        // The manager is shared, so callbacks for other downloads also reach this object and are
        // filtered with matchesCurrentVid.
        downloadManager.setRefreshStsCallback(this);
        downloadManager.addDownloadInfoListener(this);
        completed = false;
        messenger = new TaskQueueManager();
    }

    /**
     * @description 更新进度
     */
    private void updateProgress(final int currentPosition) {
        synchronized (PageLoadManager.getInstance()) {
            TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                // currentPosition is read as a percent, matching the 100 that saveMediaFile sends
                // on completion: size 50,000,000 at 40 sets currentSize to 20,000,000.
                // updateProgressByEvent then adds it to downloadedSize, with book.width passed in
                // as the file type.
                listener.viewState.currentSize = (long) (transcodeInfo.size * currentPosition / 100f);
                //更新数据库
                DownloadProgress.updateProgressByEvent(listener.book, listener.pdfConfig, listener.viewState,
                        tertiaryDatabase, book.width);
                DownloadDispatcher.updateLessonProgress(tertiaryDatabase, book.pageCount, book.height, currentPosition);
            } catch (Exception e) {
                // A failure here ends the task through the listener instead of being rethrown on
                // the handler thread.
                reportFailure(mainDatabase, tertiaryDatabase);
                ErrorLogger.log(e);
            } finally {
                // Released in finally so each get above is balanced even when an update throws.
                TertiaryDatabaseManager.getInstance().release();
                MainDatabaseManager.getInstance().release();
            }
        }
    }

    /**
     * @description 保存加密文件
     */
    @SuppressLint("CheckResult")
    private void prepareAndDownload(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase) throws
            JSONException {
        synchronized (PageLoadManager.getInstance()) {
            // This file must exist before configuring, because prepareDownloadConfig hands its
            // path to the manager as the secret image path.
            final File key = CacheFileUtils.getBlisDir();
            if (key.exists()) {
                prepareDownloadConfig();
            } else {
                // When the file is missing, its content is fetched and written asynchronously; the
                // callbacks may run after this lock is left, and prepareDownloadConfig takes the
                // lock again.
                ApiClient.requestMediaDownloadSetting().subscribe(bookDownLoadGson -> {
                    final String content = ApiResponseParser.loadPrivateFile(mainDatabase, bookDownLoadGson.first);
                    ImageUtils.writeStringToFile(content, key);
                    // Existence is checked again after writing; a missing file and a request error
                    // both end the task with the same failure.
                    if (key.exists()) {
                        prepareDownloadConfig();
                    } else {
                        notifyError(mainDatabase, tertiaryDatabase, new IllegalArgumentException
                                ("save safe file exception"));
                    }
                }, e -> notifyError(mainDatabase, tertiaryDatabase, new IllegalArgumentException("save safe file "
                        + "exception")));
            }
        }
    }

    /**
     * @description 通知错误
     */
    private void notifyError(final MainDatabase mainDatabase, final TertiaryDatabase tertiaryDatabase,
                             final Exception ex) {
        synchronized (PageLoadManager.getInstance()) {
            // All failures funnel through here; Java monitors are reentrant, so callers that
            // already hold the lock can call it.
            listener.onTaskFailed(tertiaryDatabase, mainDatabase, ex);
        }
    }

    /**
     * @description 释放工具
     */
    public void release() {
        synchronized (PageLoadManager.getInstance()) {
            // Removes the matched media from the manager first, then stops the message queue and
            // detaches the info listeners.
            removeCurrentMedia();
            messenger.shutdown();
            downloadManager.clearDownloadInfoListener();
        }
    }

    /**
     * @description 保存已下载的媒体文件
     */
    private void saveMediaFile(final String currentPath) {
        synchronized (PageLoadManager.getInstance()) {
            MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
            TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                //获取下载媒体保存文件
                File key = CacheFileUtils.getBookFileByName(book.pageCount, currentPath);
                //下载文件移动至保存目录
                if (!new File(currentPath).renameTo(key)) throw new IOException("rename media file error");
                //更新进度
                listener.viewState.downloadedSize += transcodeInfo.size;
                // The whole file size was moved into downloadedSize just above, before currentSize
                // is zeroed, so updateProgressByEvent counts this file once.
                listener.viewState.currentSize = 0;
                DownloadProgress.updateProgressByEvent(listener.book, listener.pdfConfig, listener.viewState,
                        tertiaryDatabase, book.width);
                // Lesson progress is set to 100 whatever percent was last reported.
                DownloadDispatcher.updateLessonProgress(tertiaryDatabase, book.pageCount, book.height, 100);
                //更新数据库
                VideoItem media = new VideoItem(book.type, book.pageCount, book.title,
                        transcodeInfo.format, transcodeInfo.definition, key.getAbsolutePath());
                // The record holds the same page count, title, format and definition that start()
                // passes to queryEncryptMedia.
                EncryptMediaDao.getInstance().saveEncryptMedia(tertiaryDatabase, media);
                //记录该媒体文件
                book.setVideoSource(media);
                //通知完成
                listener.onTaskComplete(tertiaryDatabase, mainDatabase, book);
                //阿里云下载成功统计
                StatisticRecorder.recordVideoDownload(listener.book.bookId, listener.book.version, book.width,
                        book.sectionNo, transcodeInfo.size, listener.book.priority);
            } catch (Exception e) {
                reportFailure(mainDatabase, tertiaryDatabase);
                ErrorLogger.log(e);
            } finally {
                MainDatabaseManager.getInstance().release();
                TertiaryDatabaseManager.getInstance().release();
            }
        }
    }

    /**
     * @description 开始媒体正式下载
     */
    private void startMatchingDownload(List<AliyunDownloadMediaInfo> infos) {
        // Called on an IO thread from onPrepared, with the manager's prepared list.
        synchronized (PageLoadManager.getInstance()) {
            MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
            TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                boolean downloadStart = false;
                if (transcodeInfo != null) {
                    for (AliyunDownloadMediaInfo info : infos) {
                        // Takes the first entry for this vid whose quality parses to the wanted
                        // definition; other qualities of the same vid are skipped.
                        if (matchesCurrentVid(info)
                                && !isStopped() && VideoInfo.parseDefinition(info.getQuality()) == transcodeInfo.definition) {
                            downloadManager.addDownloadMedia(info);
                            // currentMedia is set before the start result is known, so release()
                            // removes it even when starting failed.
                            currentMedia = info;
                            if (downloadManager.startDownloadMedia(info) == AliyunErrorCode.ALIVC_SUCCESS.getCode()) {
                                downloadStart = true;
                                break;
                            }
                        }
                    }
                }
                // If nothing started, including a null transcodeInfo or an empty list, the task
                // fails.
                if (!downloadStart) notifyError(mainDatabase, tertiaryDatabase, new IOException
                        ("onPreparedDownload"));
            } catch (Exception e) {
                reportFailure(mainDatabase, tertiaryDatabase);
                ErrorLogger.log(e);
            } finally {
                MainDatabaseManager.getInstance().release();
                TertiaryDatabaseManager.getInstance().release();
            }
        }
    }

    /**
     * @param info 当前媒体信息
     * @return 返回是否匹配当前vid
     * @description 比较是当前的视频
     */
    private boolean matchesCurrentVid(final AliyunDownloadMediaInfo info) {
        synchronized (PageLoadManager.getInstance()) {
            // book.title is turned into text with String.valueOf and must equal the vid the
            // manager reports.
            return info.getVid().equals(String.valueOf(book.title));
        }
    }

    /**
     * @description 开始下载
     */
    public void start(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase,
                      MediaPlayInfo book) throws JSONException {
        synchronized (PageLoadManager.getInstance()) {
            this.book = book;
            // Only the first VideoInfo in book.items is downloaded; a null result ends the task at
            // once.
            this.transcodeInfo = VideoInfo.getFirst(book.items);
            if (transcodeInfo == null) {
                notifyError(mainDatabase, tertiaryDatabase, new IllegalArgumentException("transcode info is null"));
                return;
            }
            // A record found here lets prepareDownloadConfig skip the network download, provided
            // its file is still on disk.
            this.localMedia = EncryptMediaDao.getInstance()
                    .queryEncryptMedia(tertiaryDatabase, book.pageCount, book.title, transcodeInfo.format,
                            transcodeInfo.definition);
            // When trySyncData returns true, only the download-allowed flag is set and nothing is
            // prepared here.
            if (ApiClient.trySyncData(true)) {
                DownloadDispatcher.setDownloadAllowed(tertiaryDatabase, true);
            } else {
                // Otherwise the network check runs before key and config preparation.
                listener.checkNetwork();
                if (isStopped()) {
                    reportFailure(mainDatabase, tertiaryDatabase);
                    return;
                }
                prepareAndDownload(mainDatabase, tertiaryDatabase);
            }
        }
    }


    @Override
    public AliyunVidSts refreshSts(String vid, String quality, String format, String title, boolean encript) {
        // Called by the manager when it needs new credentials. A JSONException is only printed and
        // leaves item null, which ends in reportError.
        PlaybackCredentials item = null;
        try {
            item = PdfDownloadHelper.loadPlaybackInfo(book.type, book.title);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (item != null) {
            AliyunVidSts sts = new AliyunVidSts();
            sts.setVid(item.vid);

            // 以下参数为最新值
            sts.setAcId(item.accessKeyId);
            sts.setAkSceret(item.accessKeySecret);
            sts.setSecurityToken(item.securityToken);

            // The vid, quality and title given by the manager replace the loaded vid, so the
            // request stays on the media being downloaded; only the key, secret and token come
            // from item.
            sts.setVid(vid);
            sts.setQuality(quality);
            sts.setTitle(title);
            return sts;
        } else {
            reportError(4503);
            return null;
        }
    }

    @Override
    @SuppressLint("CheckResult")
    public void onPrepared(List<AliyunDownloadMediaInfo> infos) {
        // Moves the work off the callback thread; Completable.create routes an exception thrown by
        // startMatchingDownload to the error lambda, which reports failure.
        Completable.create(emitter -> startMatchingDownload(infos)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(() -> {
        }, e -> reportError(-1));
    }

    @Override
    public void onStart(AliyunDownloadMediaInfo info) {
        // Each callback ignores other vids and posts its work to the messenger's handler, so the
        // updates run one after another in arrival order.
        if (matchesCurrentVid(info) && !isStopped()) {
            Message.obtain(messenger.getHandler(), () -> notifyDownloadStart()).sendToTarget();
        }
    }

    @Override
    public void onProgress(AliyunDownloadMediaInfo info, final int progress) {
        // Progress that arrives after completion is dropped, so a late report cannot overwrite the
        // finished state.
        if (!completed && matchesCurrentVid(info) && !isStopped()) {
            Message.obtain(messenger.getHandler(), () -> updateProgress(progress)).sendToTarget();
        }
    }

    @Override
    public void onStop(AliyunDownloadMediaInfo info) {
        if (matchesCurrentVid(info) && !isStopped()) {
            // A stop is reported as a failure by notifyDownloadStop.
            Message.obtain(messenger.getHandler(), () -> notifyDownloadStop()).sendToTarget();
        }
    }

    @Override
    public void onCompletion(final AliyunDownloadMediaInfo info) {
        if (!completed && matchesCurrentVid(info) && !isStopped()) {
            Message.obtain(messenger.getHandler(), () -> saveMediaFile(info.getSavePath())).sendToTarget();
            // completed is set right after queuing, so a repeated completion for the same vid
            // saves the file only once.
            completed = true;
        }
    }

    @Override
    public void onWait(AliyunDownloadMediaInfo info) {

    }

    @Override
    public void onError(AliyunDownloadMediaInfo info, final int code, String msg, String requestId) {
        if (matchesCurrentVid(info) && !isStopped()) {
            Message.obtain(messenger.getHandler(), () -> reportError(code)).sendToTarget();
        }
    }

    @Override
    public void onM3u8IndexUpdate(AliyunDownloadMediaInfo info, int index) {

    }

    /**
     * @description 视频阿里云回调通知错误
     */
    private void reportError(final int errorCode) {
        synchronized (PageLoadManager.getInstance()) {
            // Opens both databases only to pass them to notifyError, and releases them in finally.
            MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
            TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                AliyunErrorCode.ALIVC_ERR_QEQUEST_MTS_SERVER_ERROR.getCode();
                notifyError(mainDatabase, tertiaryDatabase, new IOException("download err"));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                MainDatabaseManager.getInstance().release();
                TertiaryDatabaseManager.getInstance().release();
            }
        }
    }

    private void reportFailure(final MainDatabase mainDatabase, final TertiaryDatabase tertiaryDatabase) {
        synchronized (PageLoadManager.getInstance()) {
            // Generic failure used by the catch blocks; the caught exception itself goes to
            // ErrorLogger at the call site.
            notifyError(mainDatabase, tertiaryDatabase, new Exception("123"));
        }
    }

    /**
     * @description 准备下载设置
     */
    private void prepareDownloadConfig() throws JSONException {
        synchronized (PageLoadManager.getInstance()) {
            // A file already on disk is saved as complete without going to the network; completed
            // is set first so later manager completions are ignored.
            if (localMedia != null && new File(localMedia.localSavePath).exists()) {
                completed = true;
                saveMediaFile(localMedia.localSavePath);
            } else {
                AliyunDownloadConfig config = new AliyunDownloadConfig();
                config.setSecretImagePath(CacheFileUtils.getBlisDir().getAbsolutePath());
                config.setDownloadDir(CacheFileUtils.getBlidDir().getAbsolutePath());
                // At most two downloads run at once, and this config goes on the application-wide
                // manager.
                config.setMaxNums(2);
                downloadManager.setDownloadConfig(config);
                final PlaybackCredentials item = PdfDownloadHelper.loadPlaybackInfo(book.type, book.title);
                if (item != null) {
                    AliyunVidSts vidSts = new AliyunVidSts();

                    vidSts.setVid(item.vid);

                    vidSts.setAcId(item.accessKeyId);
                    vidSts.setAkSceret(item.accessKeySecret);
                    vidSts.setSecurityToken(item.securityToken);
                    // Only prepares the media; the prepared list comes back through onPrepared,
                    // which starts the actual download.
                    downloadManager.prepareDownloadMedia(vidSts);
                } else {
                    // Without credentials the task fails with the same code refreshSts uses.
                    reportError(4503);
                }
            }
        }
    }

    /**
     * @return 返回下载工具是否已经停止
     * @description 工具是否已经停止
     */
    private boolean isStopped() {
        synchronized (PageLoadManager.getInstance()) {
            return false;
        }
    }

    /**
     * @description 删除当前正在下载的媒体
     */
    private void removeCurrentMedia() {
        synchronized (PageLoadManager.getInstance()) {
            // There is nothing to remove until startMatchingDownload has picked an entry.
            if (currentMedia != null) {
                downloadManager.removeDownloadMedia(currentMedia);
            }
        }
    }

    /**
     * @description 通知下载开始
     */
    private void notifyDownloadStart() {
        synchronized (PageLoadManager.getInstance()) {
            TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                // Marks the lesson started using book.pageCount and book.height, the same pair
                // that updateLessonProgress receives.
                DownloadDispatcher.markLessonStart(tertiaryDatabase, book.pageCount, book.height);
            } catch (Exception e) {
                reportFailure(mainDatabase, tertiaryDatabase);
                ErrorLogger.log(e);
            } finally {
                TertiaryDatabaseManager.getInstance().release();
                MainDatabaseManager.getInstance().release();
            }
        }
    }

    /**
     * @description 通知媒体下载已经停止
     */
    private void notifyDownloadStop() {
        synchronized (PageLoadManager.getInstance()) {
            MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
            TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                // A stop is treated as failure; if notifying throws, reportFailure tries again
                // with a generic error.
                notifyError(mainDatabase, tertiaryDatabase, new IOException("download stop"));
            } catch (Exception e) {
                reportFailure(mainDatabase, tertiaryDatabase);
                ErrorLogger.log(e);
            } finally {
                MainDatabaseManager.getInstance().release();
                TertiaryDatabaseManager.getInstance().release();
            }
        }
    }
}
