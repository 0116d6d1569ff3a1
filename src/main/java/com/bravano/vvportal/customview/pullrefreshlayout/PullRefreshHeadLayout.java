/*
 * Header view for the pull-to-refresh list. It switches between an arrow and a progress view and
 * changes its title text as PullRefreshLayout reports each state through the PullRefreshIndicator
 * callbacks. The arrow turns with one of two rotate animations. The flipped flag records whether
 * the arrow is in its turned pose, so a reset turns it back only when needed. The views and
 * animations exist only after the constructor taking alignBottom has run.
 */
package com.bravano.vvportal.customview.pullrefreshlayout;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.helper.TextUtil;

public class PullRefreshHeadLayout extends RelativeLayout implements PullRefreshIndicator {
    private ImageView arrowView;
    private TextView titleView;
    private View progressBar;

    private Animation rotateDownAnimation;
    private Animation rotateUpAnimation;

    /**
     * True from onReleaseToRefresh until a reset, refresh or completion, while the arrow holds the
     * rotate-down end pose.
     */
    private boolean flipped;

    /**
     * Inflates nothing and leaves every view and animation field null, so the indicator callbacks
     * need the alignBottom constructor.
     */
    public PullRefreshHeadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullRefreshHeadLayout(Context context, boolean alignBottom) {
        this(context, null);
        rotateDownAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_down);
        rotateUpAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_up);
        // Fill-after keeps the arrow at the animation's final angle instead of snapping back when
        // it ends.
        rotateDownAnimation.setFillAfter(true);
        rotateUpAnimation.setFillAfter(true);

        LayoutInflater.from(context).inflate(R.layout
                .layout_pull_refresh_layout_head_layout, this);
        progressBar = findViewById(R.id.pb_ptr);
        arrowView = (ImageView) findViewById(R.id.iv_ptr_arrow);
        titleView = (TextView) findViewById(R.id.tv_ptr_title);

        RelativeLayout.LayoutParams progressBarLp = (LayoutParams) progressBar.getLayoutParams();
        RelativeLayout.LayoutParams arrowLp = (LayoutParams) arrowView.getLayoutParams();
        RelativeLayout.LayoutParams titleLp = (LayoutParams) titleView.getLayoutParams();
        // Pins all three views to the header's bottom edge, which is the part revealed first as
        // the list is pulled down.
        if (alignBottom) {
            titleLp.addRule(ALIGN_PARENT_BOTTOM);
            progressBarLp.addRule(ALIGN_PARENT_BOTTOM);
            arrowLp.addRule(ALIGN_PARENT_BOTTOM);
        }
        titleLp.addRule(CENTER_HORIZONTAL);
    }

    public void setTitleColor() {
      // Opaque white in ARGB form.
      titleView.setTextColor(0xFFFFFFFF);
    }

    @Override
    public void onReset() {
        // Rotates back only if the arrow was turned, so resetting from a state where it was never
        // turned causes no spin.
        if (flipped) {
            arrowView.startAnimation(rotateUpAnimation);
            flipped = false;
        }
        Resources resources = getResources();
        String title = resources.getString(R.string.sts_14034);
        TextUtil.setTextOrEmpty(titleView, title);
    }

    @Override
    public void onReleaseToRefresh() {
        // Runs the rotation on every call, but PullRefreshLayout.setState calls it only when the
        // state changes, so move events do not restart it.
        arrowView.startAnimation(rotateDownAnimation);
        flipped = true;
        Resources resources = getResources();
        String title = resources.getString(R.string.sts_14032);
        TextUtil.setTextOrEmpty(titleView, title);
    }

    @Override
    public void onRefreshing() {
        flipped = false;
        progressBar.setVisibility(View.VISIBLE);
        // Clearing drops the fill-after pose, so the arrow shows unrotated when onRefreshComplete
        // makes it visible again.
        arrowView.clearAnimation();
        arrowView.setVisibility(View.GONE);
        Resources resources = getResources();
        String title = resources.getString(R.string.sts_14035);
        TextUtil.setTextOrEmpty(titleView, title);
    }

    @Override
    public void onRefreshComplete() {
        flipped = false;
        arrowView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        Resources resources = getResources();
        String title = resources.getString(R.string.s0030);
        TextUtil.setTextOrEmpty(titleView, title);
    }
}
