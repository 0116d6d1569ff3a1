/*
 * Runs one embedded video on a PDF page for a single MediaItem. init takes the media id and local
 * path from the item and inflates the controls. It then queries the database on a shared executor
 * for the video file name, derives the thumbnail and remote URLs from that name, and decodes the
 * first-frame image sized to the cell. play() uses an existing local file first and the remote URL
 * otherwise, fetching the file name first when that URL is not yet known. Background work reports
 * to a main-thread Handler with codes 2 (play remote), 3 (hide bar), 4 (show thumbnail) and 5
 * (fullscreen). For fullscreen, the VideoPlayerView is lent to the activity, and attachVideo takes
 * it back.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.ContentDao2;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.helper.FontSizeCalculator;
import com.bravano.vvportal.helper.ImageUtils;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.pdf.BookActivity;
import com.bravano.vvportal.pdf.PDFVideoActivity;
import com.bravano.vvportal.statistic.StatisticRecorder;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItem;
import com.bravano.vvportal.viewer.pdf.state2.PdfViewState;
import com.bravano.vvportal.viewer.video.view.VideoPlayerView;

import java.io.File;

public class PdfVideoLayout extends RelativeLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, Handler.Callback, View.OnClickListener, VideoPlayerView.VideoGestureListener {

    /**
     * Set only in onPrepared; saveProgress reads the position and suspends only after this is
     * true.
     */
    private boolean prepared;//如果mediaplayer回调了onPrepared方法，它就被指为真
    /**
     * Restored by seekTo when playback starts or resumes. It is written by pause, saveProgress,
     * attachVideo and launchFullscreen, and reset to 0 on completion.
     */
    public int mediaPosition;//当前媒体播放的位置
    public RelativeLayout rootLayout;//root layout, 用来安排layout和背景border

    private Context context;
    private LayoutInflater inflater;
    private BookActivity activity;
    private PdfViewState info;
    private MediaItem mediaData;

    //底部面板
    private RelativeLayout bottomBar;
    //缩放按钮
    //播放/暂停按钮
    private ImageView zoomButton, playPauseButton;

    //显示第一帧图片的imageView
    private ImageView firstImageView;
    //中央播放按钮
    private ImageView centerPlayView;
    //播放的视频
    private VideoPlayerView videoView;

    //这个文件是否已经存在
    private boolean imageFileExists, launchedFullscreen;

    //是否开始MP播放
    private boolean dataSourceSet;
    //是否在播放
    private boolean playing;

    //是否是左或者右页面
    private boolean isLeftPage, isRightPage;

    /**
     * Parsed in init from fileName or title and 0 when empty or not numeric; it is the key for the
     * media URL query and the statistics.
     */
    private int mediaId;
    /**
     * imageLocalPath, imageUrl and videoRemotePath are filled by prepareFilePaths on a worker
     * thread; an empty videoRemotePath means the file name has not been fetched yet.
     */
    private String imageUrl, imageLocalPath, videoRemotePath, videoLocalPath, videoFileName;
    /**
     * Set when a data source is chosen; onResumeVideo resumes only after that.
     */
    private String videoPath;
    private Handler handler;//用主线程handler处理消息

    private PdfLinkView.LinkListener linkListener;

    /**
     * The activity is registered as the link listener. init must still be called before use,
     * because it creates the views and the handler.
     */
    public PdfVideoLayout(BookActivity a) {
        super(a, null);
        activity = a;
        setLinkEventListener(activity);
    }

    //更新第一帧图片
    private void showFirstImage(Bitmap bmp) {
        firstImageView.setImageBitmap(bmp);
    }

    //开始播放视频
    private void playVideo(String path, boolean isRemote) {
        if (videoView == null) {
            return;
        }
        // An empty path or a source that is already set resumes instead of setting a new one. For
        // example, pausing at 12000 stores mediaPosition 12000, and the next play seeks there and
        // starts.
        if (TextUtils.isEmpty(path) || dataSourceSet) {
            //如果数据源被设置了，就跳到限定位置并播放
            videoView.seekTo(mediaPosition);
            videoView.start();
        } else {

            //如果是远程的视频地址，就播放这个地址，否则播放本地视频地址
            videoPath = path;
            if (isRemote) {
                // Set before the sync check; resumeAfterFullscreen reads this flag.
                VVPApplication.instance.onlineVideoPlaying = true;
                // When ApiClient.syncData() returns true, playback is stopped and no source is
                // set.
                if (ApiClient.syncData()) {
                    stopVideo();
                    return;
                }
                videoView.setVideoURI(Uri.parse(videoPath));
            } else {
                videoView.setVideoPath(videoPath);
            }
            // Later calls take the seek-and-start branch until stopVideo clears this flag.
            dataSourceSet = true;
        }
        // false selects the pause icon, because playback is starting.
        setPlayIcon(false);
        // Recorded on every call that passes the sync check, including plain resumes.
        StatisticRecorder.recordMediaEvent(info.bookId, info.bookInfo.ownerId, mediaData.sequence, info.bookType, mediaId, 1);
    }

    //播放按钮转变
    private void setPlayIcon(boolean isPlay) {
        int code = isPlay ? R.mipmap.viewer_btn_video_play : R.mipmap.viewer_btn_video_pause;
        playPauseButton.setImageResource(code);
    }

    //获取视频文件名
    private void fetchVideoPath(int taskType) {
        // Each getTertiaryDatabase is matched by release in the finally block, whether or not the
        // query throws.
        VVPApplication.instance.executor.execute(() -> {
            TertiaryDatabase db = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                videoFileName = ContentDao2.getInstance().queryMediaUrl(db, info.bookId, mediaId);
                if (!TextUtils.isEmpty(videoFileName)) {
                    prepareFilePaths();
                    // If the user stopped playback while the query ran, no message is sent;
                    // taskType 2 then plays remotely and 5 opens fullscreen.
                    if (playing) {
                        handler.sendMessage(handler.obtainMessage(taskType));
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                TertiaryDatabaseManager.getInstance().release();
            }
        });
    }

    private void getFirstImageUrlAndShow() {
        VVPApplication.instance.executor.execute(() -> {
            TertiaryDatabase db = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                // A file name fetched earlier is reused, so the query is skipped.
                if (TextUtils.isEmpty(videoFileName)) {
                    videoFileName = ContentDao2.getInstance().queryMediaUrl(db, info.bookId, mediaId);
                }
                if (!TextUtils.isEmpty(videoFileName)) {
                    prepareFilePaths();
                    float screenWith = info.viewC;
                    float screenHeight = info.viewD;
                    float pageWith = screenWith;
                    float cellWith = mediaData.volume;
                    float cellHeight = mediaData.speed;
                    //判断这页是不是左或者右页来决定 视频的宽度
                    if (isLeftPage && !isRightPage) {
                        pageWith = screenWith / 2f;
                    }
                    //创建一个文件对象来检测这个第一帧图片是否存在
                    File f = new File(imageLocalPath);
                    // Recorded before decoding so that reloadImage retries only when the thumbnail
                    // file was missing; handleMessage skips a null bitmap.
                    imageFileExists = f.exists();
                    //解析文件
                    Bitmap bmp = ImageUtils.decodeSampledBitmap(imageLocalPath, (int) (cellWith * pageWith), (int) (cellHeight * screenHeight));
                    //发送消息到主线程
                    handler.sendMessage(handler.obtainMessage(4, bmp));
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                TertiaryDatabaseManager.getInstance().release();
            }
        });
    }

    private void getVideoView() {
        videoView = new VideoPlayerView(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(CENTER_IN_PARENT);
        videoView.setLayoutParams(lp);
        // Index 0 keeps the video beneath the thumbnail, play button and bar.
        rootLayout.addView(videoView, 0);
    }

    private void getViews() {
        inflater = LayoutInflater.from(context);
        // Inflated without a parent; initLayout adds it to this layout.
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.viewer_layout_small_video, null);
        getVideoView();
        firstImageView = (ImageView) rootLayout.findViewById(R.id.iv_video_first_image);
        centerPlayView = (ImageView) rootLayout.findViewById(R.id.vi_video_center_play);
        zoomButton = (ImageView) rootLayout.findViewById(R.id.iv_video_zoom_button);
        bottomBar = (RelativeLayout) rootLayout.findViewById(R.id.ll_video_bottom_bar);
        playPauseButton = (ImageView) rootLayout.findViewById(R.id.iv_video_play_pause_button);
    }

    private void initLayout() {
        Resources res = context.getResources();
        rootLayout.setBackgroundColor(res.getColor(R.color.viewer_video_background));
        // Binds the listeners to the VideoPlayerView just created by getViews.
        setListeners();

        centerPlayView.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        zoomButton.setVisibility(VISIBLE);
        zoomButton.setOnClickListener(this);

        bottomBar.setOnClickListener(this);
        rootLayout.setOnClickListener(this);

        // The bar stays hidden until a tap shows it.
        bottomBar.setVisibility(INVISIBLE);

        addView(rootLayout);
    }

    private void prepareFilePaths() {
        // Only the last extension is replaced: "clip.mp4" becomes "clip.jpg", "a.b.mp4" becomes
        // "a.b.jpg", and "clip" becomes "clip.jpg".
        int dotIndex = videoFileName.lastIndexOf(".");
        String prefix = dotIndex < 0 ? videoFileName : videoFileName.substring(0, dotIndex);
        String fileName = prefix + ".jpg";

        imageLocalPath = CacheFileUtils.getBookFileByName(info.bookId, fileName).getAbsolutePath();
        imageUrl = VVPApplication.instance.appInfo.fileBaseUrl + "/" + fileName;

        videoRemotePath = VVPApplication.instance.appInfo.fileBaseUrl + "/" + videoFileName;
    }

    private void onZoomClick() {
        linkListener.onLinkHidden(mediaData);
        //如果视频的远程地址为空，先获取资源，否则直接全屏
        if (TextUtils.isEmpty(videoRemotePath)) {
            fetchVideoPath(5);
            return;
        }

        launchFullscreen();
    }

    //移除所有的媒体播放器的监听器
    private void removeListeners() {
        // videoView is null while the view is lent to the fullscreen activity.
        if (videoView == null) {
            return;
        }
        videoView.setOnCompletionListener(null);
        videoView.setOnErrorListener(null);
        videoView.setOnPreparedListener(null);
        videoView.setFSVVGestureListener(null);
    }

    //设置所有的监听器
    private void setListeners() {
        if (videoView == null) {
            return;
        }
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setFSVVGestureListener(this);
    }

    //停止播放
    private void stopVideo() {
        // Reports the same state value that pause() uses.
        activity.setVideoPlayState(1);
        setPlayIcon(true);
        // Clearing this flag makes the next playVideo set a fresh data source.
        dataSourceSet = false;
        playing = false;
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    //切换底部控制栏的显示和隐藏
    private void toggleControls() {
        if (bottomBar.getVisibility() == View.VISIBLE) {
            bottomBar.setVisibility(INVISIBLE);
        } else {
            bottomBar.setVisibility(View.VISIBLE);
            //取消所有延时消息
            handler.removeMessages(3);
            //发出一个延时消息，到时把底部的bar隐藏
            handler.sendMessageDelayed(handler.obtainMessage(3), 3000);
        }
    }

    private void hideControls() {
        if (bottomBar.getVisibility() == VISIBLE) {
            bottomBar.setVisibility(INVISIBLE);
            // Cancels the pending auto-hide, because the bar is already hidden.
            handler.removeMessages(3);
        }
    }

    //释放资源
    public void release() {
        // Clears every pending message, including thumbnail, play and fullscreen messages.
        handler.removeCallbacksAndMessages(null);
        FontSizeCalculator.recycle(firstImageView);
    }

    //从activity取回视频控件
    public void attachVideo(int playState, int pos, boolean showBar) {
        // If the activity returns null, nothing is re-bound, but launchedFullscreen is still reset
        // below.
        videoView = activity.getSharedVideoView();
        if (videoView != null) {
            // playState 1 means playing, matching the KEY_PLAY_STATE value that launchFullscreen
            // sends.
            playing = playState == 1;
            activity.setVideoPlayState(playing ? 2 : 1);
            // The thumbnail and center button are hidden once the video is playing or has advanced
            // past 0.
            if (playing || pos > 0) {
                firstImageView.setVisibility(INVISIBLE);
                centerPlayView.setVisibility(INVISIBLE);
            }
            mediaPosition = pos;
            rootLayout.addView(videoView, 0);
            setListeners();

            if (showBar) {
                showControls();
            } else {
                hideControls();
            }
        }
        launchedFullscreen = false;
    }

    //初始化
    public void init(Context a, PdfViewState info, MediaItem mediaData, boolean isLeftPage, boolean isRightPage) {
        context = a;
        this.mediaData = mediaData;
        try {
            // Media type 3 reads the id from fileName and the path from url; other types read them
            // from title and path.
            if (this.mediaData.mediaType == 3) {
                mediaId = TextUtils.isEmpty(this.mediaData.fileName) ? 0 : Integer.parseInt(this.mediaData.fileName);
                videoLocalPath = this.mediaData.url;
            } else {
                mediaId = TextUtils.isEmpty(this.mediaData.title) ? 0 : Integer.parseInt(this.mediaData.title);
                videoLocalPath = this.mediaData.path;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            mediaId = 0;
        }

        this.isLeftPage = isLeftPage;
        this.isRightPage = isRightPage;
        this.info = info;

        // Handler(this) binds to the calling thread's looper, so the view updates in handleMessage
        // run on the thread that called init.
        handler = new Handler(this);
        getViews();
        initLayout();
        // Started after the views exist, because message 4 writes into firstImageView.
        getFirstImageUrlAndShow();
    }

    public void reloadImage() {
        if (!imageFileExists) {
            getFirstImageUrlAndShow();
        }
    }

    //开始播放
    public void play() {
        if (videoView == null) {
            return;
        }
        activity.setVideoPlayState(2);
        linkListener.onLinkShown(mediaData);

        //记下视频播放的页码
        info.pageCount = mediaData.sequence;
        videoView.setVisibility(VISIBLE);
        playing = true;
        if (ImageUtils.fileExists(videoLocalPath)) {
            playVideo(videoLocalPath, false);
            return;
        }
        // Without a remote path, the file name is fetched first, and message 2 later plays the
        // remote URL.
        if (TextUtils.isEmpty(videoRemotePath)) {
            fetchVideoPath(2);
        } else {
            playVideo(videoRemotePath, true);
        }
    }

    //暂停
    public void pause() {
        if (videoView == null) {
            return;
        }
        activity.setVideoPlayState(1);
        playing = false;
        setPlayIcon(true);
        // The position is read only when the video was actually playing; a position of 0 keeps the
        // earlier value.
        if (videoView.isPlaying()) {
            videoView.pause();
            int position = videoView.getCurrentPosition();
            if (position > 0) {
                mediaPosition = position;
            }
        }
    }

    public void saveProgress() {
        if (videoView != null && prepared) {
            int position = videoView.getCurrentPosition();
            if (position > 0) {
                mediaPosition = position;
            }
            // Suspended here and restored by onResumeVideo.
            videoView.suspend();
        }
    }

    public void onResumeVideo() {
        if (videoView != null && !TextUtils.isEmpty(videoPath)) {
            videoView.resume();
        }
    }

    public void resumeAfterFullscreen() {
        // Stops only online playback, and only when this layout did not itself start fullscreen.
        if (VVPApplication.instance.onlineVideoPlaying && !launchedFullscreen) {
            pause();
            stopVideo();
        }
    }

    //显示视频
    public void showVideo() {
        if (videoView != null) {
            videoView.setVisibility(VISIBLE);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 2:
                // Drops duplicate play requests that are still queued.
                handler.removeMessages(2);
                playVideo(videoRemotePath, true);
                break;//播放远程视频
            case 3:
                handler.removeMessages(3);
                if (bottomBar.getVisibility() == View.VISIBLE) {
                    //隐藏底部控制栏
                    toggleControls();
                }
                break;//隐藏控制栏
            case 4:
                // The bitmap decoded by getFirstImageUrlAndShow; it is null when decoding failed.
                Bitmap bmp = (Bitmap) msg.obj;
                if (bmp != null) {
                    //更新第一帧图片
                    showFirstImage(bmp);
                }
                break;//更新第一帧图片
            case 5:
                handler.removeMessages(5);
                launchFullscreen();
                break;//全屏
            default:
                break;
        }
        return false;
    }

    //全屏
    public void launchFullscreen() {
        if (videoView == null) {
            return;
        }
        // The position is captured before the view is handed off, and it is sent to the fullscreen
        // activity.
        mediaPosition = videoView.getCurrentPosition();
        activity.setSharedVideoView(videoView);
        rootLayout.removeView(videoView);
        // The view leaves this layout and drops its callbacks so that it can be attached
        // elsewhere.
        removeListeners();
        Intent intent = new Intent(activity, PDFVideoActivity.class);

        intent.putExtra("KEY_HAS_SUBTITLE", TextUtils.isEmpty(mediaData.label) ? 0 : 1);
        intent.putExtra("KEY_SUBTITLE_URL", mediaData.label);
        intent.putExtra("KEY_FILE_STATUS", mediaData.state);
        intent.putExtra("KEY_BOOK_ID", info.bookId);
        // 1 means playing and 2 means not playing; attachVideo reads this value back as playState.
        intent.putExtra("KEY_PLAY_STATE", playing ? 1 : 2);
        intent.putExtra("KEY_CURRENT_MEDIA_POSITION", mediaPosition);
        intent.putExtra("KEY_OFFLINE_READ", info.offlineRead);
        intent.putExtra("KEY_MEDIA_ID", mediaId);
        intent.putExtra("KEY_LINK_ID", mediaData.pageNum);
        intent.putExtra("KEY_IMAGE_URL", imageUrl);
        intent.putExtra("KEY_IMAGE_LOCAL_PATH", imageLocalPath);
        intent.putExtra("KEY_VIDEO_LOCAL_PATH", videoLocalPath);
        intent.putExtra("KEY_PDF_VIDEO_ZOOM", true);
        intent.putExtra("KEY_VIDEO_NTE_PATH", videoRemotePath);
        intent.putExtra("KEY_VIDEO_IS_SET_DATA_SOURCE", dataSourceSet);
        activity.startActivity(intent);
        // Until attachVideo runs, methods that check videoView return early.
        videoView = null;
        launchedFullscreen = true;
    }

    public void showControls() {
        // Unlike toggleControls, this only shows the bar and never hides it.
        if (bottomBar.getVisibility() == View.INVISIBLE) {
            bottomBar.setVisibility(View.VISIBLE);
            //取消所有延时消息
            handler.removeMessages(3);
            //发出一个延时消息，到时把底部的bar隐藏
            handler.sendMessageDelayed(handler.obtainMessage(3), 3000);
        }
    }

    //切换底部控制栏的显示和隐藏
    @Override
    public void onVideoClicked() {
        toggleControls();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vi_video_center_play:
                linkListener.onLinkPlay(mediaData);
                //播放
                play();
                break;
            case R.id.iv_video_play_pause_button:
                showVideo();
                // showVideo does nothing when the view is lent out, so this check stops the
                // handling.
                if (videoView == null) {
                    return;
                }
                if (videoView.isPlaying()) {
                    //暂停
                    pause();
                } else {
                    //播放
                    play();
                }
                break;
            case R.id.iv_video_zoom_button:
                onZoomClick();
                break;
            case R.id.rl_small_video_layout:
                toggleControls();
                break;
            case R.id.ll_video_bottom_bar:
            default:
                break;
        }
    }

    //播放完成
    @Override
    public void onCompletion(MediaPlayer mp) {
        //修改播放按钮
        setPlayIcon(true);
        // The next resume seeks to 0 and plays from the start.
        mediaPosition = 0;
    }

    //如果媒体播放器出错，重置UI
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        stopVideo();
        //返回true
        return true;
    }

    //准备完成后，如果正在播放，隐藏第一帧图片和中央播放按钮并开始播放，否则暂停
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (videoView == null) {
            return;
        }
        prepared = true;
        // When playing is true, the pause icon shows.
        setPlayIcon(!playing);
        if (playing) {
            firstImageView.setVisibility(INVISIBLE);
            centerPlayView.setVisibility(INVISIBLE);
            // The saved position is applied only after preparation, when seeking is possible.
            videoView.seekTo(mediaPosition);
            videoView.start();
        } else {
            videoView.pause();
        }
    }

    //设置拖动状态
    public void setDraggingStatus(boolean isDragging) {
        if (videoView != null) {
            // The video surface is removed from layout while the page is being dragged.
            videoView.setVisibility(isDragging ? GONE : VISIBLE);
        }
    }

    public void setLinkEventListener(PdfLinkView.LinkListener l) {
        linkListener = l;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (videoView != null) {
            videoView.setVisibility(visibility);
        }
        // Hiding the layout also pauses playback.
        if (GONE == visibility) {
            pause();
        }
    }
}
