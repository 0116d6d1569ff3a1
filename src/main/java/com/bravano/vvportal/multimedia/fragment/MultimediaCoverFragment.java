/*
 * A fragment that shows a cover image, the current track name and a next-track line for
 * MultimediaActivity, and registers itself as that activity's ViewerCallback while attached.
 * onCreateView restores the coverShown flag, binds the views, builds 300 ms alpha fades, starts
 * the fade that matches the flag and then asks the activity to load the cover and the track info.
 * onDone and onRefresh fade the cover in or out and flip coverShown, so a repeated call does not
 * replay a fade. The flag survives recreation under one fixed bundle key.
 */
package com.bravano.vvportal.multimedia.fragment;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.helper.TextUtil;
import com.bravano.vvportal.multimedia.MultimediaActivity;
import com.bravano.vvportal.viewer.callback.ViewerCallback;

public class MultimediaCoverFragment extends BaseFragment implements ViewerCallback {

    private MultimediaActivity activity;
    private ImageView coverView;
    private TextView nextTrackView;
    private TextView trackNameView;
    private boolean coverShown;
    private ObjectAnimator showAnimator;
    private ObjectAnimator hideAnimator;

    public static MultimediaCoverFragment newInstance() {
        Bundle args = new Bundle();
        MultimediaCoverFragment fragment = new MultimediaCoverFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With no saved state, the cover starts hidden.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            coverShown = savedInstanceState.getBoolean("com.bravano.vvportal.viewer.fragment:key.cover.is.show", false);
        } else {
            coverShown = false;
        }
    }

    private void bindViews(View view) {
        trackNameView = (TextView) view.findViewById(R.id.tv_multimedia_track_name);
        nextTrackView = (TextView) view.findViewById(R.id.tv_multimedia_next_track);
        coverView = (ImageView) view.findViewById(R.id.iv_multimedia_cover);
    }

    /**
     * This must run after bindViews, because both animators target coverView. Starting the
     * matching animator brings the alpha to the restored state, for example 1 to 0 over 300 ms
     * when the cover was hidden. The activity loads are called last, once the views and animators
     * exist.
     */
    private void setupAnimators() {
        showAnimator = ObjectAnimator.ofFloat(coverView, "alpha", 0, 1).setDuration(300);
        hideAnimator = ObjectAnimator.ofFloat(coverView, "alpha", 1, 0).setDuration(300);
        if (coverShown) {
            showAnimator.start();
        } else {
            hideAnimator.start();
        }
        activity.loadCover();
        activity.loadTrackInfo();
    }

    /**
     * A null or empty next title shows the sts_17004 string. Any other title is inserted into the
     * sts_17010 format string. The current title is applied either way.
     */
    @Override
    public void onResourceReady(String justPlayTrackTitle, String currentTrackTitle, String nextTrackTitle) {
        if (TextUtils.isEmpty(nextTrackTitle)) {
            TextUtil.setTextOrEmpty(nextTrackView, getString(R.string.sts_17004));
        } else {
            nextTrackTitle = String.format(getString(R.string.sts_17010), nextTrackTitle);
            TextUtil.setTextOrEmpty(nextTrackView, nextTrackTitle);
        }
        TextUtil.setTextOrEmpty(trackNameView, currentTrackTitle);
    }

    /**
     * The guard only fades out a visible cover. Without it, a repeated refresh would restart the
     * fade on a cover that is already hidden.
     */
    @Override
    public void onRefresh() {
        if (coverShown) {
            hideAnimator.start();
            coverShown = false;
        }
    }

    /**
     * The index is passed directly to setImageResource as a drawable resource id.
     */
    @Override
    public void onPageSelected(int index) {
        coverView.setImageResource(index);
    }

    /**
     * This mirrors onRefresh: it fades in only a hidden cover and then records the cover as shown.
     */
    @Override
    public void onDone() {
        if (!coverShown) {
            showAnimator.start();
            coverShown = true;
        }
    }

    @Override
    public void onPageRendered(Bitmap image) {
        coverView.setImageBitmap(image);
    }

    /**
     * The host must be a MultimediaActivity, or the cast throws ClassCastException. Registering
     * here lets the activity deliver the viewer callbacks to this fragment.
     */
    @Override
    protected void onAttachContext(Context context) {
        activity = (MultimediaActivity) getActivity();
        activity.setViewerCallback(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multimedia_main, container, false);
        restoreState(savedInstanceState);
        bindViews(view);
        setupAnimators();
        return view;
    }

    /**
     * The callback is unregistered before the reference is dropped, so the activity no longer
     * points at a detached fragment.
     */
    @Override
    public void onDetach() {
        if (activity != null) {
            activity.setViewerCallback(null);
        }
        activity = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This uses the same key that restoreState reads.
        outState.putBoolean("com.bravano.vvportal.viewer.fragment:key.cover.is.show", coverShown);
    }

}
