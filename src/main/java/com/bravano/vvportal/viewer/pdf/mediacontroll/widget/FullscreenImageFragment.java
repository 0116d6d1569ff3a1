/*
 * Shows one image full screen over the book viewer. The image path and page size arrive through
 * the arguments. A background thread decrypts the file to a cache path and decodes it as either a
 * GIF Movie or a sampled Bitmap, then a Handler on the main thread puts the result into the
 * container. The worker thread and handleMessage share isGif, movie and bitmap, and the detached
 * flag keeps handleMessage from using the activity after onDetach.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.awsomedemo.DemoTool;
import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.customview.GifMovieView;
import com.bravano.vvportal.helper.ImageUtils;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.pdf.BookActivity;

public class FullscreenImageFragment extends BaseFragment implements Handler.Callback {

    /**
     * Set in onDetach and reset in onCreateView; handleMessage checks it because the worker thread
     * posts its message whether or not the fragment is still attached.
     */
    private boolean detached;
    private boolean isGif;
    private RelativeLayout container;
    private BookActivity activity;
    private String imagePath;
    private ImageView imageView;
    private GifMovieView gifView;
    /**
     * Bounds for the bitmap decoder, truncated to int there, so 1080.7 by 1920.2 asks for 1080 by
     * 1920; they stay 0 if no arguments were set.
     */
    private float pageWidth, pageHeight;
    private Handler handler;

    private Movie movie;
    private Bitmap bitmap;

    /**
     * Puts path and page size into the arguments so onCreate reads them back, including after the
     * framework re-creates the fragment.
     */
    public static FullscreenImageFragment newInstance(String imagePath, float pageW, float pageH) {
        FullscreenImageFragment fragment = new FullscreenImageFragment();
        Bundle args = new Bundle();
        args.putString("imagePath", imagePath);
        args.putFloat("pageW", pageW);
        args.putFloat("pageH", pageH);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onAttachContext(Context context) {
        activity = (BookActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            imagePath = args.getString("imagePath");
            pageWidth = args.getFloat("pageW");
            pageHeight = args.getFloat("pageH");
        }
        // Created in onCreate on the main thread, so handleMessage runs on that thread's looper
        // and may touch views.
        handler = new Handler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.viewer_layout_fullscreen_image, container, false);
        detached = false;
        bindViews(rootView);
        bindCloseListener();
        loadImage();
        return rootView;
    }

    private void bindCloseListener() {
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere in the container removes this fragment, which leads to onDetach
                // and onDestroy below.
                activity.getFragmentManager().beginTransaction().remove(FullscreenImageFragment.this).commit();
            }
        });
    }

    private void bindViews(View rootView) {
        container = (RelativeLayout) rootView.findViewById(R.id.rl_fullscreen_image_view);
    }

    /**
     * Progress is shown before the thread starts and is hidden only in handleMessage, so the
     * indicator stays up until the message is handled while attached.
     */
    private void loadImage() {
        // 初始化进度条
        activity.showProgress();
        //获取图片bitmap
        new Thread() {
            @Override
            public void run() {
                try {
                    //解密
                    //获取密钥
                    String key = DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34, 12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34});

                    //解密文件
                    String pathDecrypt = ImageUtils.getDecryptedCachePath(activity.pdfViewState.bookId, imagePath, key);

                    // An empty path skips decoding and leaves movie and bitmap null; the view is
                    // still added but stays blank.
                    if (!TextUtils.isEmpty(pathDecrypt)) {
                        String mineType = ImageUtils.detectImageMimeType(pathDecrypt);
                        //判断是不是gif
                        if ("image/gif".equals(mineType)) {
                            isGif = true;
                            // Movie.decodeFile can return null, which handleMessage checks before
                            // passing it on.
                            movie = Movie.decodeFile(pathDecrypt);
                        } else {
                            isGif = false;
                            //获取bimap
                            bitmap = ImageUtils.decodeSampledBitmap(pathDecrypt, ((int) pageWidth), ((int) pageHeight));
                        }
                    }
                } catch (Exception e) {
                    //处理异常
                    ErrorLogger.log(e);
                }
                // Sent after the try block, so it fires on success, on an empty path and after a
                // logged exception alike.
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    @Override
    public boolean handleMessage(Message msg) {

        // All UI work is skipped once detached, since activity is null by then.
        if (!detached) {
            activity.hideProgress();
            if (isGif) {
                if (gifView == null) {
                    // Views are created on first use only; a later message reuses the existing one
                    // instead of adding another.
                    gifView = new GifMovieView(activity);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    gifView.setLayoutParams(lp);
                    container.addView(gifView);
                }

                if (movie != null) {
                    gifView.setMovie(movie);
                }

            } else {
                if (imageView == null) {
                    imageView = new ImageView(activity);
                    container.addView(imageView);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    imageView.setLayoutParams(lp);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }

                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }

        }
        // Returning false lets the Handler go on to its own handleMessage.
        return false;
    }

    @Override
    public void onDetach() {
        detached = true;
        // handleMessage relies on detached being set before this reference is dropped.
        activity = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Drops a result message that is still pending. A thread still running can post after
        // this, and the detached flag covers that case.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
