/*
 * Positions one media link as an overlay on a PDF page and, depending on the item's media type,
 * builds a blinking mask, an inline video layout, an embedded image or GIF, an embedded text box,
 * or a question blank inside it. bind must run first: it stores the activity, page state and item,
 * computes the layout, and then builds the child views. Background work reports back in one of two
 * ways: image decoding on a new thread and the video database lookup on the app executor post
 * Handler messages, while text reading on RxJava's io scheduler returns on the main thread. The
 * paused flag set by onHide makes the handler drop every message until onResume clears it. Clicks
 * go to the BookActivity listener, to EventBus, or open full-screen fragments and a video
 * activity.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.widget;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.awsomedemo.DemoTool;
import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.customview.GifMovieView;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.database.ContentDao2;
import com.bravano.vvportal.epubx.activity.fragment.ShowAltFragment;
import com.bravano.vvportal.error.SdCardNotMountedException;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.helper.ImageUtils;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.pdf.BookActivity;
import com.bravano.vvportal.pdf.PDFVideoActivity;
import com.bravano.vvportal.viewer.pdf.keys.PageKeys;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.LinkInfo;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItem;
import com.bravano.vvportal.viewer.pdf.state2.PdfViewState;
import com.bravano.vvportal.viewer.questionbank.QuestionBlank;
import com.bravano.vvportal.viewer.questionbank.event.QuestionEvent;
import com.bravano.vvportal.viewer.video.view.VideoPlayerView;

import org.greenrobot.eventbus.EventBus;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Extends LinkViewBase, whose mediaItem field holds the link's data and is set in init; the view
 * registers itself as its own click listener.
 */
public class PdfLinkView extends LinkViewBase implements View.OnClickListener {

    /**
     * Callbacks to the hosting BookActivity, which init installs as the listener; this view calls
     * only onLinkPlay, onLinkBound and onLinkFinished.
     */
    public interface LinkListener {
        void onLinkShown(MediaItem item);
        void onLinkBound(PdfLinkView linkView, MediaItem item);
        void onLinkHidden(MediaItem item);
        void onLinkPlay(MediaItem item);

        void onLinkFinished(boolean finish);
    }

    /**
     * Both are set once in init and read by almost every method, so calling anything before bind
     * or init fails on null.
     */
    private BookActivity activity;
    private PdfViewState config;

    // link相关成员变量
    private LinkInfo linkInfo;

    // link对应不同类型下的UI显示控件
    private ImageView imageView;
    private GifMovieView gifView;
    /**
     * Chosen by loadEmbedImage on a worker thread and read by showEmbedImage on the handler thread
     * to pick the GIF or bitmap path.
     */
    private boolean isGif;
    private Movie gifMovie;
    private PdfVideoLayout mediaView;
    private TextView embedText;
    private Bitmap bitmap;
    private Fragment fragment;
    private String textContent;

    // view相关参数
    private View maskView;
    private View hiddenView;
    /**
     * Unscaled page coordinates and size, recomputed by updateLayout; the zoom scale is applied
     * only to the layout params, and the question blank is built from these raw values.
     */
    public float leftPos;
    public float topPos;
    public float width;
    public float height;
    /**
     * Size of one page; in two-page landscape pageWidth is half of the view width held in config.
     */
    private float pageHeight;
    private float pageWidth;
    private float offsetX;
    private float offsetY;
    private boolean isRightPage;
    private QuestionBlank questionBlank;

    // 开关闪烁效果计时器
    private int remainingBlinks;
    /**
     * Set by onHide and cleared by onResume; while true, handleMessage ignores every message and
     * readEmbedText stops reading early.
     */
    private boolean paused;
    /**
     * Runs on the looper of the thread that constructed the view, so background work reaches the
     * UI through this handler.
     */
    private final Handler handler = new Handler(new MessageHandler());

    private LinkListener listener;

    // 嵌入文件是否存在
    private boolean fileExists;

    /**
     * Written on the executor thread by downloadVideo and read by launchVideoActivity after
     * message 4 arrives.
     */
    private String filePath;
    private String fileName;

    public PdfLinkView(Context context) {
        super(context);
        setOnClickListener(this);
    }

    /**
     * Message codes: 0 toggles the blinking mask, 3 shows the decoded embedded image, 4 starts the
     * video activity; any other code is ignored.
     */
    class MessageHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            if (!paused) {
                switch (msg.what) {
                    case 0:
                        // Flips the mask between fully opaque and fully transparent on each tick.
                        if (maskView.getAlpha() == 1f) {
                            hideMask();
                        } else {
                            showMask();
                        }
                        // When the count reaches zero the mask ends hidden, whatever state the
                        // last toggle left it in.
                        remainingBlinks--;
                        if (remainingBlinks > 0) {
                            handler.sendEmptyMessageDelayed(0, PageKeys.cacheLimit);
                        } else {
                            hideMask();
                        }
                        break;
                    case 3:
                        showEmbedImage(true);
                        break;
                    case 4:
                        launchVideoActivity();
                        break;
                }
            }
            return false;
        }
    }

    // region # mask相关
    private void refreshVisibility() {
        // linkInfo is taken from the item's viewState on first use and is never replaced
        // afterwards.
        if (linkInfo == null) {
            linkInfo = mediaItem.viewState;
        }
        if (linkInfo != null) {
            // Display 1 shows and styles the mask; any other value only makes it transparent and
            // leaves its visibility unchanged.
            if (linkInfo.getDisplay() == 1) {
                maskView.setVisibility(VISIBLE);
                showMask();
                applyStyle(linkInfo, maskView);
            } else {
                hideMask();
            }
        }
    }

    /**
     * Does nothing unless display is 1; the color strings are hex without a leading '#', and an
     * invalid string makes Color.parseColor throw.
     */
    private void applyStyle(LinkInfo info, View view) {
        if (info != null && view != null && info.getDisplay() == 1) {
            view.setVisibility(VISIBLE);

            // mask颜色样式
            int strokeColor = Color.parseColor("#" + info.getBorderColor());
            int sR = Color.red(strokeColor);
            int sG = Color.green(strokeColor);
            int sB = Color.blue(strokeColor);
            // Opacity is a percentage converted to an alpha byte, e.g. 50 gives (int)(0.5 * 255) =
            // 127, and 100 gives 255.
            int run = (int) ((info.getBorderOpacity() / 100f) * 0xff);
            strokeColor = Color.argb(run, sR, sG, sB);

            int solidColor = Color.parseColor("#" + info.getFillColor());
            int eR = Color.red(solidColor);
            int eG = Color.green(solidColor);
            int eB = Color.blue(solidColor);
            run = (int) ((info.getFillOpacity() / 100f) * 0xff);
            solidColor = Color.argb(run, eR, eG, eB);

            // Reuses this view's own background drawable when it has one and otherwise creates a
            // new GradientDrawable, then puts it on the mask view.
            GradientDrawable gd = (GradientDrawable) getBackground();
            gd = gd != null ? gd : new GradientDrawable();
            gd.setColor(solidColor);
            // Draws a one-pixel border in the stroke color around the filled area.
            gd.setStroke(1, strokeColor);
            view.setBackground(gd);
        }
    }

    /**
     * Any pending blink is cancelled first, so calling this again restarts the sequence instead of
     * adding a second one.
     */
    public void startBlinking() {
        handler.removeMessages(0);
        if (linkInfo != null) {
            // A blink count below 1 leaves the mask in its current state without blinking.
            if (linkInfo.getBlink() < 1) {
                return;
            }
            // Each blink needs two toggles and the mask starts visible, so e.g. blink 2 gives 3
            // toggles: hide, show, hide, which makes two visible flashes.
            remainingBlinks = linkInfo.getBlink() * 2 -1;
            handler.sendEmptyMessageDelayed(0, PageKeys.cacheLimit);
        }
    }

    private void hideMask() {
        maskView.setAlpha(0f);
    }

    private void showMask() {
        maskView.setAlpha(1f);
    }

    /**
     * Forwards the new geometry to the question blank; it does nothing for other media types.
     */
    public void setQuestionPosition(float leftPos, float topPos, float width, int pageWidth, int pageHeight) {
        if (questionBlank != null) {
            questionBlank.updatePosition(leftPos, topPos, width, pageWidth, pageHeight);
        }
    }

    // endregion

    // region #图片解密相关操作
    private void loadEmbedImage(String fileName) {
        // Locks on the class, so image decoding is serialized across every PdfLinkView instance.
        synchronized (PdfLinkView.class) {
            String path = ImageUtils.getDecryptedCachePath(config.bookId, mediaItem.url, fileName);
            if (path != null) {
                // Records whether the cached file exists so tryLoadEmbedImage can retry later; the
                // decode and message 3 still happen when it is missing.
                fileExists = new File(path).exists();
                String mimeType = ImageUtils.detectImageMimeType(path);
                // GIFs are kept as a Movie for GifMovieView, while other formats are decoded to a
                // bitmap.
                if ("image/gif".equals(mimeType)) {
                    isGif = true;
                    gifMovie = Movie.decodeFile(path);
                } else {
                    isGif = false;
                    // Downsamples the bitmap to roughly the page size in pixels to limit memory
                    // use.
                    bitmap = ImageUtils.decodeSampledBitmap(path, (int) pageWidth, (int) pageHeight);
                }
                // Views can only be touched on the handler thread, so showing the image is posted
                // as message 3.
                handler.sendEmptyMessage(3);
            }
        }
    }

    private String readEmbedText(String fileName) {
        // This default text is returned unless the file is read all the way to the end.
        String ret = VVPApplication.instance.getString(R.string.s0028);
        BufferedReader reader = null;
        try {
            String temp = DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34,
                    12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34});
            // 获取加密文件的地址
            String path = ImageUtils.getDecryptedCachePath(config.bookId, fileName, temp);
            if (path != null) {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(path))));
                StringBuilder sb = new StringBuilder();
                // 只有完整读完才替换默认文本，暂停时中断读取
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        // The text is committed only when end of file is reached; each line keeps
                        // a trailing newline, including the last one.
                        ret = sb.toString();
                        break;
                    }
                    sb.append(line).append("\n");
                    // A pause during reading breaks out early, and the default text is returned
                    // instead of partial content.
                    if (paused) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing path or a read error, is logged, and the default text
            // is returned.
            ErrorLogger.log(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    private void tryLoadEmbedImage() {
        // Retries only for items shown with a decoded image (repeatCount 0) whose cached file was
        // missing on the last attempt.
        if (!fileExists && mediaItem.repeatCount == 0) {
            getEmbedImageAndShow();
        }
    }

    // endregion

    // region #视频相关操作
    private void launchVideoActivity() {
        // fileName is filled by downloadVideo; if the database lookup never set it, nothing
        // starts.
        if (fileName == null) {
            return;
        }
        // 创建播放器view并交给activity
        VideoPlayerView videoPlayerView = new VideoPlayerView(getContext());
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoPlayerView.setLayoutParams(contentParams);
        // The player view is given to BookActivity before the intent is sent.
        activity.setSharedVideoView(videoPlayerView);

        // 启动activity
        Intent i = new Intent(activity, PDFVideoActivity.class);

        // Subtitles are flagged as present (1) whenever the item's label is non-empty.
        int hasSub = TextUtils.isEmpty(mediaItem.label) ? 0 : 1;
        int mediaId = 0;
        try {
            if (!TextUtils.isEmpty(mediaItem.title)) {
                // The media id comes from the item's title; an empty or non-numeric title leaves
                // it at 0.
                mediaId = Integer.parseInt(mediaItem.title);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        int dotIndex = fileName.lastIndexOf(".");
        // The thumbnail name swaps the last extension for .jpg, e.g. "clip.v1.mp4" becomes
        // "clip.v1.jpg" and "clip" becomes "clip.jpg".
        String imgName = (dotIndex < 0 ? fileName : fileName.substring(0, dotIndex)) + ".jpg";

        String imgUrl = VVPApplication.instance.appInfo.fileBaseUrl + "/" + imgName;

        String imagePath = "";
        try {
            // A RuntimeException from the cache lookup is only printed, and the local image path
            // stays empty.
            File imgFile = CacheFileUtils.getBookFileByName(config.bookId, imgName);
            imagePath = imgFile.getAbsolutePath();
        } catch (RuntimeException ed) {
            ed.printStackTrace();
        }

        i.putExtra("KEY_HAS_SUBTITLE", hasSub);
        i.putExtra("KEY_SUBTITLE_URL", mediaItem.label);
        i.putExtra("KEY_FILE_STATUS", mediaItem.state);
        i.putExtra("KEY_BOOK_ID", config.bookId);
        i.putExtra("KEY_PLAY_STATE", 1);
        i.putExtra("KEY_CURRENT_MEDIA_POSITION", 0);
        i.putExtra("KEY_OFFLINE_READ", config.offlineRead);

        i.putExtra("KEY_MEDIA_ID", mediaId);
        i.putExtra("KEY_LINK_ID", mediaItem.pageNum);
        i.putExtra("KEY_IMAGE_URL", imgUrl);
        i.putExtra("KEY_IMAGE_LOCAL_PATH", imagePath);
        i.putExtra("KEY_PDF_VIDEO_ZOOM", false);

        i.putExtra("KEY_VIDEO_LOCAL_PATH", mediaItem.path);
        i.putExtra("KEY_VIDEO_NTE_PATH", filePath);
        i.putExtra("KEY_VIDEO_IS_SET_DATA_SOURCE", false);
        activity.startActivity(i);
    }
    // endregion

    // region # alt相关
    private void showFragment(String tag) {
        // Adds the prepared fragment over the full-screen container and puts it on the back stack,
        // so Back removes it.
        if (fragment != null) {
            FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            transaction.add(R.id.container_fullscreen_link, fragment, tag).commit();
        }
    }

    private void downloadVideo(final int mediaId) {
        // Runs on the application executor because it queries the database.
        VVPApplication.instance.executor.execute(() -> {
            TertiaryDatabase database = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                try {
                    // On success the URL is built from the app's file base URL and message 4
                    // starts playback; if the query throws, nothing is launched.
                    fileName = ContentDao2.getInstance().queryMediaUrl(database, config.bookId, mediaId);
                    filePath = VVPApplication.instance.appInfo.fileBaseUrl + "/" + fileName;
                    handler.sendMessage(handler.obtainMessage(4));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                // The database handle is released in every case, after success or failure.
                TertiaryDatabaseManager.getInstance().release();
            }
        });
    }

    // endregion

    // region #plan b
    private void showEmbedImage(boolean encrypted) {
        // The GIF and image views are created once and then reused; the encrypted flag is used
        // only on the non-GIF path.
        if (isGif) {
            if (gifView == null) {
                gifView = new GifMovieView(activity);
                addView(gifView);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                gifView.setLayoutParams(params);
            }
            if (gifMovie != null) {
                gifView.setMovie(gifMovie);
            }
        } else {
            if (imageView == null) {
                imageView = new ImageView(activity);
                addView(imageView);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                imageView.setLayoutParams(params);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            // True shows the decoded bitmap if decoding produced one; false shows a built-in icon
            // chosen by repeatCount.
            if (encrypted) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            } else {
                setIconResource();
            }
        }
    }

    /**
     * Decoding runs on a plain new thread, and any exception there is logged rather than thrown.
     */
    private void getEmbedImageAndShow() {

        //使用新线程去解密显示图片
        new Thread() {
            @Override
            public void run() {
                try {
                    String name = DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34, 12
                            , 34, 1, 25, 34, 22, 1, 12, 14, 27, 34});
                    loadEmbedImage(name);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }.start();
    }

    // endregion

    // region 音视频 文字 图片 动画 页面搜索
    private void initByType() {
        // Mask and hidden views are added first, so they sit below any child added for the type.
        addMaskView();
        addHiddenView();

        // Types 1 and 2 only get the mask, 3 an inline video, 4 the mask plus an image, 5 text, 7
        // a question blank; 6 and others add nothing.
        if (mediaItem.mediaType == 1 || mediaItem.mediaType == 2) {
            // region 音视频
            refreshVisibility();
            // endregion
        } else if (mediaItem.mediaType == 3) {
            // 播放视频
            showMediaView();
        } else if (mediaItem.mediaType == 4) {
            refreshVisibility();
            // 添加一张静态图
            showDefaultImage();
        } else if (mediaItem.mediaType == 5) {
            // 显示嵌入文本
            loadEmbedText();
        } else if (mediaItem.mediaType == 6) {
            // 页面搜索
        } else if (mediaItem.mediaType == 7) {
            showQuestionBlank();
        }
    }

    private void addMaskView() {
        maskView = new View(getContext());
        maskView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The mask starts invisible until refreshVisibility finds display 1.
        maskView.setVisibility(INVISIBLE);
        addView(maskView);

    }

    private void addHiddenView() {
        hiddenView = new View(getContext());
        hiddenView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        hiddenView.setVisibility(INVISIBLE);
        addView(hiddenView);
    }

    private void showMediaView() {
        mediaView = new PdfVideoLayout(activity);
        addView(mediaView);
        // 布局
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mediaView.setLayoutParams(params);

        // Passes the activity's orientation and single-page flags, so the video layout matches the
        // current page mode.
        mediaView.init(activity, config, mediaItem, activity.isLandscape, activity.isSinglePage);
    }

    private void showDefaultImage() {
        // repeatCount 0 means an image decoded from the cache on a worker thread; any other value
        // selects a built-in icon right away.
        if (mediaItem.repeatCount == 0) {
            getEmbedImageAndShow();
        } else {
            showEmbedImage(false);
        }
    }

    @SuppressLint("CheckResult")
    private void loadEmbedText() {
        // 读取嵌入文本并显示
        View view = LayoutInflater.from(activity).inflate(R.layout.viewer_layout_link_text_view, this, false);
        embedText = view.findViewById(R.id.tv_embed_view);
        embedText.setTextColor(Color.parseColor("#000000"));
        embedText.setTextSize(12);
        addView(view);
        // Reads on the io scheduler and sets the text on the main thread; textContent is a field
        // shared with openLinkContent.
        Completable
                .create(emitter -> {
                    textContent = readEmbedText(mediaItem.url);
                    emitter.onComplete();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                            // If the read failed, textContent still holds the default string from
                            // readEmbedText.
                            if (embedText != null) {
                                embedText.setText(textContent);
                            }
                        },
                        ErrorLogger::log);
    }

    private void showQuestionBlank() {
        // A generated id and disabled child clipping let the question blank be referenced and
        // drawn beyond this view's bounds.
        setId(View.generateViewId());
        setClipChildren(false);
        questionBlank = (QuestionBlank) LayoutInflater.from(getContext()).inflate(R.layout.view_question_blank, this, false);
        ViewGroup.LayoutParams p = questionBlank.getLayoutParams();
        p.height = LayoutParams.MATCH_PARENT;
        p.width = LayoutParams.MATCH_PARENT;
        questionBlank.init(config.questionBankInfo, (int) width, (int) height, topPos, leftPos, mediaItem.questionData);
        // The flag for this item's sequence may be absent, in which case null is passed on to
        // updateStatus.
        Boolean questionVisible = config.pageFlags.get(mediaItem.sequence);
        questionBlank.updateStatus(questionVisible, mediaItem.questionData);
        addView(questionBlank);
    }
    // endregion

    // region 初始化相关
    @Override
    public void init(MediaItem mediaItem, BookActivity activity, PdfViewState config, boolean right) {
        this.activity = activity;
        this.config = config;
        this.mediaItem = mediaItem;
        this.isRightPage = right;
        // BookActivity is assigned as a LinkListener, so it must implement that interface.
        this.listener = this.activity;
    }

    /**
     * The order matters: updateLayout needs what init stores, and initByType needs the page size
     * and position that updateLayout computes.
     */
    public void bind(MediaItem mediaItem, BookActivity activity, PdfViewState config, boolean right, ViewGroup parentView) {
        init(mediaItem, activity, config, right);
        updateLayout();
        initByType();
    }

    @Override
    public void updateLayout() {
        // In landscape with zoom disabled the scale is forced to 1, and containsPoint uses the
        // same rule.
        float scale = config.scale;
        if (activity.isLandscape && config.isZoomDisabled) {
            scale = 1f;
        }
        offsetY = config.viewB;
        pageHeight = config.viewD;
        // In two-page landscape each page is half the width, and a right-hand page starts half a
        // width further along.
        if (activity.isLandscape && !activity.isSinglePage) {
            pageWidth = config.viewC / 2;
            offsetX = isRightPage ? config.viewA + pageWidth : config.viewA;
        } else {
            offsetX = config.viewA;
            pageWidth = config.viewC;
        }
        // The item's fields hold page fractions, e.g. viewA 20, pageWidth 1000 and startTime 0.1
        // give leftPos 20 + 100 = 120.
        leftPos = offsetX + mediaItem.startTime * pageWidth;
        topPos = offsetY + mediaItem.endTime * pageHeight;
        width = mediaItem.volume * pageWidth;
        height = mediaItem.speed * pageHeight;

        // This scales about the page origin, equal to (leftPos - viewA) * scale + viewA, e.g. 120
        // at scale 2 gives 100 * 2 + 20 = 220.
        int startPos = (int) (leftPos * scale - config.viewA * (scale - 1));
        int endPos = (int) (topPos * scale - config.viewB * (scale - 1));
        int widthView = (int) (width * scale);
        int heightView = (int) (height * scale);

        // The view needs layout params that are MarginLayoutParams before this runs, which means
        // it must already be added to a parent that supplies them.
        ViewGroup.LayoutParams p = getLayoutParams();
        p.width = widthView;
        p.height = heightView;
        MarginLayoutParams layoutParams = (MarginLayoutParams) p;
        layoutParams.setMargins(startPos, endPos, 0, 0);
        setVisibility(VISIBLE);
    }

    /**
     * Hit-tests a screen point against this view's on-screen rectangle, with width and height
     * multiplied by the same scale updateLayout uses.
     */
    @Override
    public boolean containsPoint(float x, float y) {
        float scale = config.scale;
        if (activity.isLandscape && config.isZoomDisabled) {
            scale = 1f;
        }
        int[] location = new int[2];
        getLocationOnScreen(location);
        float startX = location[0];
        float startY = location[1];
        float endX = startX + getWidth() * scale;
        float endY = startY + getHeight() * scale;
        // The comparisons are strict, so a point exactly on an edge does not count as inside.
        return x > startX && x < endX && y > startY && y < endY;
    }

    // endregion
    // region 播放生命周期

    @Override
    public void onVideoStart() {
        if (mediaView != null) {
            mediaView.onResumeVideo();
        }
    }

    @Override
    public void onVideoStop() {
        if (mediaView != null) {
            mediaView.resumeAfterFullscreen();
        } else if (mediaItem != null && mediaItem.mediaId == 4) {
            //发送广播停止视频
            Intent intent = new Intent("pdf_fullscreen_video_stop");
            intent.putExtra("KEY_LINK_ID", mediaItem.pageNum);
            BroadcastHelper.sendBroadcast(intent);
        }
    }

    @Override
    public void onVideoResume() {
        if (mediaView != null) {
            mediaView.saveProgress();
        }
    }

    @Override
    public void onVideoPause() {
        if (mediaView != null) {
            // 暂停视频
            mediaView.pause();
        } else {
            if (mediaItem != null && mediaItem.mediaId == 4) {
                //发送广播暂停视频
                Intent intent = new Intent("pdf_fullscreen_video_pause");
                intent.putExtra("KEY_LINK_ID", mediaItem.pageNum);
                BroadcastHelper.sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onResume() {
        // Only clears the flag; blinking does not restart until startBlinking is called again.
        paused = false;
    }

    @Override
    public void onPause() {
        // Cancels only blink messages and hides the mask; image and video messages still go
        // through.
        handler.removeMessages(0);
        hideMask();
    }

    @Override
    public void onHide() {
        // Drops every pending message, including image display and video launch, and releases the
        // inline video.
        paused = true;
        handler.removeCallbacksAndMessages(null);
        if (mediaView != null) {
            mediaView.release();
        }
    }

    // endregion

    // region 一些callback

    @Override
    public void refreshQuestionState() {
        if (questionBlank != null) {
            Boolean questionVisible = config.pageFlags.get(mediaItem.sequence);
            questionBlank.updateStatus(questionVisible, mediaItem.questionData);
        }
    }

    @Override
    public void onPageEvent(int pageIndex, int reason) {
        // Reacts only when both the sequence matches the reason and the item's fileName equals the
        // page index as text.
        if (mediaItem.sequence == reason && mediaItem.fileName.equals(String.valueOf(pageIndex))) {
            if (mediaItem.mediaType == 3) {
                if (mediaView != null) {
                    mediaView.reloadImage();
                }
            } else if (mediaItem.mediaType == 4) {
                tryLoadEmbedImage();
            }
        }
    }

    @Override
    public void onPageShown() {
        // Types 1, 2 and 4 restyle the mask on each page show and blink only when display is 1.
        if (mediaItem.mediaType == 1 || mediaItem.mediaType == 4 || mediaItem.mediaType == 2) {
            // region #音视频
            refreshVisibility();
            if (linkInfo != null && linkInfo.getDisplay() == 1) {
                startBlinking();
            }
            // endregion
        }
    }

    @Override
    public void onSeek(int seek, int avLength, boolean rate) {
        if (mediaView != null) {
            mediaView.attachVideo(seek, avLength, rate);
        }
    }

    @Override
    public void onSelectStatusChanged(boolean select) {
        if (questionBlank != null) {
            questionBlank.setSelectStatus(select);
        }
    }

    @SuppressLint("CheckResult")
    public void openLinkContent() {
        // mediaId 4 looks up and plays a video, 5 shows the file as a full-screen image, and 6
        // shows its text in a popup near the link.
        if (mediaItem.mediaId == 4) {
            int mediaId = 0;
            try {
                if (!TextUtils.isEmpty(mediaItem.title)) {
                    mediaId = Integer.parseInt(mediaItem.title);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            downloadVideo(mediaId);
        } else if (mediaItem.mediaId == 5) {
            // A missing file skips the fragment and reports onLinkFinished(true) when a listener
            // is present.
            File file = new File(mediaItem.path);
            if (file.exists()) {
                fragment = FullscreenImageFragment.newInstance(mediaItem.path, pageWidth, pageHeight);
                showFragment("FRAG_EPUBX_ALT");
            } else {
                if (listener == null) {
                    return;
                }
                listener.onLinkFinished(true);
            }
        } else if (mediaItem.mediaId == 6) {
            File file = new File(mediaItem.path);
            if (file.exists()) {

                Completable.create(emitter -> {
                    textContent = readEmbedText(mediaItem.path);
                    // 读取完成
                    emitter.onComplete();
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
                            // The popup is placed at this view's window location and uses the
                            // unscaled width and height.
                            int yPos;
                            int xPos;
                            int[] location = new int[2];
                            getLocationInWindow(location);
                            xPos = location[0];
                            yPos = location[1];
                            fragment = ShowAltFragment
                                    .newInstance(ShowAltFragment.buildAltContent(textContent, xPos, yPos, width, height, 15, 5f, false, true));
                            showFragment("FRAG_EPUBX_ALT");
                        },
                        ErrorLogger::log);
            } else {
                if (listener == null) {
                    return;
                }
                listener.onLinkFinished(true);
            }
        }
    }

    // endregion

    public void handleClick(View view) {
        // Question blanks post an EventBus event and mark themselves selected; every other type
        // asks the listener to play and then bind this view.
        if (mediaItem.mediaType == 7) {
            EventBus.getDefault().post(new QuestionEvent(mediaItem.questionData, this));
            setSelected(true);
        } else {
            if (listener != null) {
                listener.onLinkPlay(mediaItem);
                listener.onLinkBound(this, mediaItem);
            }
        }
    }

    // region 资源ID转化 和 点击事件

    private void setIconResource() {
        ImageView view = imageView;
        int cache = 0;
        // repeatCount values 1 to 12 each select one icon; any other value returns early and
        // leaves the image unchanged.
        if (1 == mediaItem.repeatCount) {
            cache = R.mipmap.viewer_link_ic_a1;
        } else if (2 == mediaItem.repeatCount) {
            cache = R.mipmap.viewer_link_ic_a2;
        } else if (3 == mediaItem.repeatCount) {
            cache = R.mipmap.viewer_link_ic_a3;
        } else if (4 == mediaItem.repeatCount) {
            cache = R.mipmap.viewer_link_ic_a4;
        } else if (5 == mediaItem.repeatCount) {
            cache = R.mipmap.viewer_link_ic_b1;
        } else if (6 == mediaItem.repeatCount) {
            cache = R.mipmap.viewer_link_ic_b2;
        } else if (7 == mediaItem.repeatCount) {
            cache = R.mipmap.viewer_link_ic_b3;
        } else if (8 == mediaItem.repeatCount) {
            cache = R.mipmap.viewer_link_ic_b4;
        } else if (9 == mediaItem.repeatCount) {
            cache = R.mipmap.viewer_link_ic_c1;
        } else if (10 == mediaItem.repeatCount) {
            cache = R.mipmap.viewer_link_ic_c2;
        } else if (11 == mediaItem.repeatCount) {
            cache = R.mipmap.viewer_link_ic_c3;
        } else if (12 == mediaItem.repeatCount) {
            cache = R.mipmap.viewer_link_ic_c4;
        } else {
            return;
        }
        view.setImageResource(cache);
    }

    @Override
    public void onClick(View v) {
        // A global flag in the page state disables all link clicks, for example while another
        // interaction is active.
        if (config.clickDisabled) {
            return;
        }
        handleClick(v);
    }

    // endregion

    @Override
    public void setDraggingStatus(boolean dragging) {
        // Forwards the drag state only to an inline video; other types ignore it.
        if (mediaView != null) {
            mediaView.setDraggingStatus(dragging);
        }
    }
}
