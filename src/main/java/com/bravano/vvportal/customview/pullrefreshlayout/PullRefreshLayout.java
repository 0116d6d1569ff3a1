/*
 * Frame that stacks a header above a list in a vertical container and lets the user drag the
 * container down to start a refresh. Touches are handled only while isAtTop reports the list at
 * its start. Each move shifts the container by half the finger travel and sets the state from the
 * container's top edge. On release, animateSettle either slides the header fully into view and
 * calls onRefresh, or hides it. The host then calls refreshComplete to slide it away and receive
 * onRefreshReset. The state, the container's current top and the shared offsetAnimation with its
 * startTop and targetTop tie these steps together.
 */
package com.bravano.vvportal.customview.pullrefreshlayout;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.AppAttrs;
import com.bravano.vvportal.animation.pager.JournalPagerAdapter;
import com.bravano.vvportal.customview.InterceptRecyclerView;
import com.bravano.vvportal.customview.JournalInnerView;
import com.bravano.vvportal.customview.JournalVP;

abstract public class PullRefreshLayout extends FrameLayout {
    /**
     * NONE means partly pulled below the trigger, RELEASE_TO_REFRESH means pulled past it,
     * REFRESHING means waiting on the listener, and COMPLETE means hidden and idle.
     */
    private final static int NONE = 0;
    private final static int RELEASE_TO_REFRESH = 1;
    private final static int REFRESHING = 2;
    private final static int COMPLETE = 3;

    private int state;

    OnPullRefreshListener refreshListener;

    private float downY;
    private float lastY;

    private boolean isDragging;
    /**
     * In pixels, compared with the container top; a top of 60 or more arms the refresh.
     */
    private int refreshTriggerOffset = 60;

    private int animDuration;
    private int headHeight;
    private float touchSlop;

    /**
     * Endpoints shared with offsetAnimation, which interpolates between them.
     */
    private int startTop;
    private int targetTop;
    View headView;
    InterceptRecyclerView refreshRecyclerView;
    LinearLayout contentContainer;
    private boolean paddingSameAsTitle;
    private float customTitlePadding;

    private int rvPaddingBottom;
    private int rvPaddingTop;

    public PullRefreshLayout(Context context) {
        this(context, null);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attribute index 1 is the padding flag and index 0 the custom padding dimension, both
        // read before updateRecyclerPadding uses them.
        TypedArray a = context.obtainStyledAttributes(attrs, AppAttrs.PullRefreshStyleable.PullToRefreshRV);
        if(a != null) {
            paddingSameAsTitle = a.getBoolean(1, false);
            customTitlePadding = a.getDimension(0 , 0);
            a.recycle();
        }

        Resources resources = getResources();
        // Pixel height of the header, which also covers the title bar. For example, a 60 px head,
        // a 48 px title bar and the extra 20 give 128.
        headHeight = (int) ((resources.getDimension(R.dimen.ptr_head_height) + resources.getDimension(R.dimen.title_bar_height) + 20));

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        animDuration = resources.getInteger(android.R.integer.config_mediumAnimTime);

        contentContainer = new LinearLayout(context);
        contentContainer.setOrientation(LinearLayout.VERTICAL);

        // The padding flag doubles as the header's bottom-alignment choice.
        headView = (View) createHeadView(paddingSameAsTitle);

        contentContainer.addView(headView);

        refreshRecyclerView = (InterceptRecyclerView) createRefreshView();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // With no clipping, items scroll through the top padding instead of being cut off at it.
        refreshRecyclerView.setClipToPadding(false);
        refreshRecyclerView.setOverScrollMode(OVER_SCROLL_NEVER);

        updateRecyclerPadding();
        contentContainer.addView(refreshRecyclerView, lp);

        // Set directly rather than through setState, so no indicator callback fires and onLayout
        // starts with the header hidden.
        state = COMPLETE;

        addView(contentContainer);
    }

    /**
     * Repeated states are ignored, so indicator callbacks run once per transition even though
     * every move event calls this.
     */
    private void setState(int state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        switch (this.state) {
            case NONE:
                ((PullRefreshIndicator) headView).onReset();
                break;
            case RELEASE_TO_REFRESH:
                ((PullRefreshIndicator) headView).onReleaseToRefresh();
                break;
            case REFRESHING:
                ((PullRefreshIndicator) headView).onRefreshing();
                break;
            case COMPLETE:
                ((PullRefreshIndicator) headView).onRefreshComplete();
                break;
        }
    }

    private void updateRecyclerPadding() {

        rvPaddingBottom = 0;
        rvPaddingTop = 0;
        if (paddingSameAsTitle) {
            // A nonzero custom padding wins; otherwise the title bar height is used. Both stay
            // zero when the flag is off, and isAtTop measures against rvPaddingTop.
            rvPaddingTop = customTitlePadding != 0 ? (int) customTitlePadding : (int) getResources().getDimension(R.dimen.title_bar_height);
        }

        refreshRecyclerView.setPadding(0, rvPaddingTop, 0, rvPaddingBottom);

    }

    /**
     * Only a partial pull (NONE) or an armed pull (RELEASE_TO_REFRESH) animates; in any other
     * state the header stays where it is.
     */
    private void animateSettle() {
        int targetTop;
        if (RELEASE_TO_REFRESH == state) {
            targetTop = 0;
        } else if (NONE == state) {
            targetTop = -headHeight;
        } else {
            return;
        }

        // The animation object is shared with refreshComplete, so it is reset and its endpoints
        // and listener are replaced before each run.
        offsetAnimation.reset();
        offsetAnimation.setDuration(animDuration);
        this.targetTop = targetTop;
        this.startTop = getCurTop();
        offsetAnimation.setAnimationListener(new EmptyAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The state is checked when the animation ends, and onRefresh fires only after the
                // header has fully settled into view.
                if (NONE == state) {
                    setState(COMPLETE);
                } else if (RELEASE_TO_REFRESH == state) {
                    setState(REFRESHING);
                    if (null != refreshListener) {
                        refreshListener.onRefresh();
                    }
                }
            }
        });
        contentContainer.startAnimation(offsetAnimation);
    }

    protected abstract View createRefreshView();

    private static class EmptyAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    private int getCurTop() {
        return contentContainer.getTop();
    }

    private void setOffsetTopAndBottom(int offset) {
        contentContainer.offsetTopAndBottom(offset);
    }

    Animation offsetAnimation = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            int curTop = getCurTop();
            if (targetTop == curTop) {
                return;
            }
            // Linear interpolation from startTop to targetTop, applied as a delta from the current
            // top. For example, start 100, target 0 and time 0.5 give 50; with the top at 100 the
            // offset is -50.
            int to = (int) (startTop - (startTop - targetTop) * interpolatedTime);
            // Never moves the container above the hidden position.
            if (to <= -headHeight) {
                to = -headHeight;
            }
            int offset = to - curTop;
            setOffsetTopAndBottom(offset);
        }
    };

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int height = headHeight;
        // Outside COMPLETE the dragged position is kept; otherwise the header is placed one head
        // height above the frame.
        int curTop = state != COMPLETE ? getCurTop() : -height;
        // The container is the frame height plus headHeight, so the list below the header fills
        // the frame. For example, a 1000 px frame with a 128 px head gives a layout from -128 to
        // 1000.
        contentContainer.layout(0, curTop, right - left, bottom - top + curTop + height);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The header is forced to exactly headHeight, and the list gets the frame's own specs.
        int headHeightSpec = MeasureSpec
                .makeMeasureSpec(headHeight, MeasureSpec.EXACTLY);
        headView.measure(widthMeasureSpec, headHeightSpec);
        refreshRecyclerView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    protected PullRefreshIndicator createHeadView(boolean paddingSameAsTitle) {
        return new PullRefreshHeadLayout(getContext(), paddingSameAsTitle);
    }

    public void resetHeadTextColor() {
        ((PullRefreshHeadLayout)headView).setTitleColor();
    }

    public void refreshComplete() {
        // Switching the state first shows the completion header while the slide-away runs.
        setState(COMPLETE);
        offsetAnimation.reset();
        offsetAnimation.setDuration(animDuration);
        this.targetTop = -headHeight;
        this.startTop = getCurTop();
        contentContainer.startAnimation(offsetAnimation);
        offsetAnimation.setAnimationListener(new EmptyAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // setState ignores this unless the state changed during the animation;
                // onRefreshReset tells the host the header is hidden.
                setState(COMPLETE);
                if (refreshListener != null) {
                    refreshListener.onRefreshReset();
                }
            }
        });
    }

    protected boolean isAtTop() {
        boolean atTop = false;
        final View recyclerFirstChild = refreshRecyclerView.getChildAt(0);
        // With no child the list counts as not at top, so an empty list cannot be pulled.
        if(recyclerFirstChild == null) {
            return atTop;
        }

        try {
            // A journal pager child is at top when its current page is scrolled to the top
            if (recyclerFirstChild instanceof JournalVP) {
                JournalVP vp = (JournalVP) recyclerFirstChild;
                PagerAdapter adapter = vp.getAdapter();
                if (adapter instanceof JournalPagerAdapter) {
                    JournalPagerAdapter pagerAdapter = (JournalPagerAdapter) adapter;
                    JournalInnerView currentView = (JournalInnerView) pagerAdapter.currentView;
                    if (currentView != null) {
                        final View curvPFirstChild = currentView.getChildAt(0);
                        // The pager's current page is at its start when its first child sits at or
                        // below that page's top padding.
                        int top = curvPFirstChild.getTop() - currentView.getPaddingTop();
                        atTop = top >= 0;
                        return atTop;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // A first child at or below the list's top padding means the list is scrolled to its
        // start.
        atTop = recyclerFirstChild.getTop() - rvPaddingTop >= 0;
        return atTop;
    }

    public View getRefreshView() {
        return refreshRecyclerView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Away from the top, the list keeps every gesture.
        if (!isAtTop()) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Falls through on purpose, so each new press also clears isDragging.
                lastY = downY = ev.getY();
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float curY = ev.getY();
                // Intercepts only a downward move beyond the touch slop, measured from the press
                // point.
                if (curY - downY > touchSlop) {
                    isDragging = true;
                    lastY = curY;
                    break;
                }
        }
        if (isDragging) {
            return true;
        }
        return super.onInterceptTouchEvent(ev) || isDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // Checked on every event, so scrolling the list away from its start mid-gesture hands
        // events back.
        if (!isAtTop()) {
            return super.onTouchEvent(ev);
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastY = downY = ev.getY();
                isDragging = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release or cancel either arms the refresh or hides the header, depending on the
                // state the drag left.
                animateSettle();
                break;
            case MotionEvent.ACTION_MOVE:
                float curY = ev.getY();

                // Travel since the last applied move, not since the press.
                float offset = curY - lastY;
                if (!isDragging && offset > touchSlop) {
                    isDragging = true;
                }
                int curTop = getCurTop();
                // Once the header is fully hidden, an upward move ends the drag so the list can
                // scroll.
                if (curTop <= -headHeight &&
                        offset < 0) {
                    isDragging = false;
                    break;
                }
                // Pulls during an active refresh are ignored.
                if (state == REFRESHING) {
                    isDragging = false;
                    break;
                }
                if (isDragging) {
                    // Halving adds drag resistance: a 40 px finger move shifts the container 20
                    // px.
                    offset /= 2;
                    // Clamps an upward move so the top stops at -headHeight. For example, a top of
                    // -120 and an offset of -20 with a 128 px head become -8.
                    if (offset < 0 && curTop + offset <= -headHeight) {
                        offset = -headHeight - curTop;
                    }
                    setOffsetTopAndBottom((int) offset);
                    if (refreshListener != null) {
                        refreshListener.onPull(curY);
                    }
                    if (state != REFRESHING) {
                        // Uses the top from before this move: 60 or more arms the refresh, a top
                        // between -headHeight and 60 is a partial pull, and a fully hidden header
                        // counts as COMPLETE.
                        if (curTop >= refreshTriggerOffset) {
                            setState(RELEASE_TO_REFRESH);
                        } else if (curTop > -headHeight && curTop < refreshTriggerOffset) {
                            setState(NONE);
                        } else {
                            setState(COMPLETE);
                        }
                    }
                    lastY = curY;
                }
                break;
        }
        if (isDragging) {
            return true;
        }
        return super.onTouchEvent(ev) || isDragging;
    }

    public void setOnRefreshListener(OnPullRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void setPTRRecyclerViewIntercept(boolean intercept){
        refreshRecyclerView.setIntercept(intercept);
    }

    /**
     * Only stores the flag; the list padding changes when updateRecyclerPadding runs.
     */
    public void setPaddingSameAsTitle(boolean paddingSameAsTitle) {
        this.paddingSameAsTitle = paddingSameAsTitle;
    }

    /**
     * Also updates rvPaddingTop, so isAtTop measures against the new padding while left and right
     * padding stay as they were.
     */
    public void setRVPadding(int dimension) {
        this.rvPaddingTop = dimension;
        refreshRecyclerView.setPadding(refreshRecyclerView.getPaddingLeft(), rvPaddingTop, refreshRecyclerView.getPaddingRight(), rvPaddingBottom);
    }

    /**
     * onPull reports each applied drag move with the finger's y, onRefresh fires once the header
     * settles in view, and onRefreshReset fires after refreshComplete hides it.
     */
    public interface OnPullRefreshListener {
        void onPull(float curY);

        void onRefresh();

        void onRefreshReset();
    }
}
