/*
 * Shows one image from an EPUB page full screen and closes when the full-screen area is tapped.
 * newInstance stores the page number, requested size and image index in the arguments, and
 * onCreate reads them back and creates the handler. onCreateView then binds the views and either
 * closes a restored copy or starts loadImage. loadImage renders the bitmap on a background thread
 * and signals the handler, whose handleMessage runs on the main thread and puts the bitmap into
 * the ImageView.
 */
package com.bravano.vvportal.viewer.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.epub.pagination.EpubPagerHolder;

/**
 * 图片fragment
 */
public class ImageLinkFragment extends BaseFragment implements Handler.Callback {

    /**
     * Written by the render thread and read in handleMessage on the main thread, which runs only
     * after the thread has posted its message.
     */
    private Bitmap bitmap;
    private ImageView imageView;
    private RelativeLayout fullscreenView;

    private int pageNo;
    private int imageWidth;
    private int imageHeight;
    private int imageIndex;

    /**
     * Set in onAttachContext and cleared in onDetach; onCreateView and closeFragment dereference
     * it, so they work only while the fragment is attached.
     */
    private EpubActivity activity;

    /**
     * The values go into the arguments Bundle so they survive the fragment being recreated, and
     * onCreate reads them back under the same keys.
     */
    public static ImageLinkFragment newInstance(int pageNo, int imageWidth, int imageHeight, int imageIndex) {
        ImageLinkFragment fragment = new ImageLinkFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("pageNo", pageNo);
        bundle.putInt("imageWidth", imageWidth);
        bundle.putInt("imageHeight", imageHeight);
        bundle.putInt("imageIndex", imageIndex);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewer_fragment_epub_image_link, container, false);

        bindViews(view);

        setupListeners();

        ImageLinkFragment existFragment = (ImageLinkFragment) activity
                .getFragmentManager()
                .findFragmentByTag("tag_frag_viewer_epub_image_link");

        // When the fragment is being restored from saved state and a fragment with this tag is
        // already registered, it removes itself instead of rendering again; a first show always
        // renders.
        if (savedInstanceState != null && existFragment != null) {
            closeFragment();
        } else {
            loadImage();
        }

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            pageNo = args.getInt("pageNo");
            imageWidth = args.getInt("imageWidth");
            imageHeight = args.getInt("imageHeight");
            imageIndex = args.getInt("imageIndex");
        }

        // Built with this fragment as its Callback, so every message lands in handleMessage; it is
        // created here because loadImage, called from the later onCreateView, depends on it.
        handler = new Handler(this);
    }

    @Override
    protected void onAttachContext(Context context) {
        activity = (EpubActivity) getActivity();
    }

    private void setupListeners() {
        fullscreenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });
    }

    private void bindViews(View view) {
        fullscreenView = (RelativeLayout) view.findViewById(R.id.rl_fullscreen_view);
        imageView = (ImageView) view.findViewById(R.id.iv_image);
    }

    /**
     * Looks up the fragment by its tag rather than using this, removes it and pops the back stack;
     * both the tap listener and the restore path end here.
     */
    private void closeFragment() {
        FragmentManager fm = activity.getFragmentManager();
        Fragment f = fm.findFragmentByTag("tag_frag_viewer_epub_image_link");
        fm.beginTransaction().remove(f).commit();
        fm.popBackStack();
    }

    private void loadImage() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Rendering runs off the main thread; a null result sends no message and a
                    // thrown exception is only logged, so in both cases the ImageView stays empty.
                    bitmap = EpubPagerHolder.getInstance().renderImage(pageNo, imageWidth, imageHeight, imageIndex);

                    if (bitmap != null) {
                        handler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }.start();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }

        // Returning false lets the Handler's own handleMessage run after this callback.
        return false;
    }

    private Handler handler;

    @Override
    public void onDestroy() {
        // Drops any message still queued so handleMessage cannot touch the views after the
        // fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }
}
