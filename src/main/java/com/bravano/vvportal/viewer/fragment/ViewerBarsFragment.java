/*
 * Manages the header bar, footer bar, audio info bar and floating switch-tool button that sit over
 * a book viewer. The bars slide in and out, and messages posted to one Handler hide them after a
 * delay. Shared ViewerState records whether the bars are visible or locked, so a recreated view
 * can call restoreBars to put them back as they were. Subclasses must call findViews before
 * bindClickListeners, supply the menu hooks, and send clicks through onButtonClicked. The
 * ViewerBarListener receives quit and bookmark requests.
 */
package com.bravano.vvportal.viewer.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.helper.ScreenHelper;
import com.bravano.vvportal.util.UserTypeUtil;
import com.bravano.vvportal.viewer.ViewerState;

public abstract class ViewerBarsFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Callbacks to the host for actions the bars cannot handle on their own; the listener field
     * may be null, and each call site checks for that.
     */
    public interface ViewerBarListener {

        void onBookMark();

        void onMediaControlButtonClicked(View view);

        void onQuit();
    }

    /**
     * Message codes for the delayed hides; each is removed before it is re-posted, so at most one
     * of each kind is pending.
     */
    protected final int MSG_HIDE_AUDIO_INFO = 1;
    protected final int MSG_HIDE_SWITCH_TOOL = 2;
    protected final int MSG_HIDE_BARS = 3;
    protected final long BAR_ANIM_SHORT_MS = 200;
    private final long SWITCH_TOOL_HIDE_DELAY_MS = 3 * 1000;
    private final long SWITCH_TOOL_DELAY_MS = 5 * 1000;
    private final long BARS_HIDE_DELAY_MS = 5500;
    private final long AUDIO_ANIM_MS = 500;

    /**
     * Made once per fragment and kept across recreation through the saved instance state.
     */
    public String volleyTag;
    protected BaseActivity2 activity;

    protected ViewerState viewerState;
    protected ViewerBarListener listener;

    protected Handler handler;

    protected RelativeLayout footerBar;
    protected RelativeLayout headerBar;
    protected RelativeLayout audioInfoBar;
    protected ImageButton switchToolButton;
    protected ImageButton quitButton;
    protected ImageButton searchButton;
    protected ImageButton bookMarkButton;
    protected ImageButton shareButton;
    protected ImageButton footerMenuButton;
    protected ImageButton loginButton;
    protected ImageButton buyButton;

    protected TextView pageNumberText;
    protected TextView bookNameText;

    /**
     * Runs the delayed hides on the handler's thread; the hide-bars message is ignored if the bars
     * were already hidden in the meantime.
     */
    class BarMessageCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_AUDIO_INFO:
                    hideAudioInfo();
                    break;
                case MSG_HIDE_SWITCH_TOOL:
                    hideSwitchTool();
                    break;
                case MSG_HIDE_BARS:
                    if (viewerState.barsVisible) {
                        hideBars();
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Removing any pending hide first restarts the timer, so repeated calls keep the bar up for a
     * full 3 seconds after the last one. The bar slides down from one height above its place, e.g.
     * from -80 to 0 for an 80 px bar, over 500 ms.
     */
    private void showAudioInfo() {
        handler.removeMessages(MSG_HIDE_AUDIO_INFO);
        audioInfoBar.setVisibility(View.VISIBLE);
        animateTranslationY(audioInfoBar, -audioInfoBar.getHeight(), 0, AUDIO_ANIM_MS, false);

        handler.sendEmptyMessageDelayed(MSG_HIDE_AUDIO_INFO, 3 * 1000);
    }

    /**
     * Only a visible bar is animated; the animation ends by setting it GONE.
     */
    private void hideAudioInfo() {
        if (audioInfoBar.getVisibility() == View.VISIBLE) {
            animateTranslationY(audioInfoBar, 0, -audioInfoBar.getHeight(), AUDIO_ANIM_MS, true);
        }
    }

    private void hideNavigationBar() {
        ScreenHelper.hideActivityKeyboard(activity);
    }

    /**
     * Needs findViews and viewerState to have been set first, since it reads every button and
     * viewerState.book. Touch listeners on the bars consume touches so they do not reach the
     * content underneath.
     */
    @SuppressLint("ClickableViewAccessibility")
    protected void bindClickListeners() {
        footerBar.setOnTouchListener(this);
        headerBar.setOnTouchListener(this);

        quitButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        switchToolButton.setOnClickListener(this);
        footerMenuButton.setOnClickListener(this);
        bookMarkButton.setOnClickListener(this);

        if (UserTypeUtil.isRole1() || UserTypeUtil.isRole2() || UserTypeUtil.isRole4()) {
            shareButton.setVisibility(View.GONE);
        } else {
            if (shareButton.getVisibility() != View.VISIBLE) shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(this);
        }

        // In trial mode, category 2 offers login and category 3 offers buying; any other case
        // hides both buttons.
        if (viewerState.trialMode && viewerState.book.categoryId == 2) {
            loginButton.setOnClickListener(this);
        } else {
            loginButton.setVisibility(View.GONE);
        }

        if (viewerState.trialMode && viewerState.book.categoryId == 3) {
            buyButton.setOnClickListener(this);
        } else {
            buyButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onAttachContext(Context context) {
        activity = (BaseActivity2) getActivity();
        // The handler is created on attach, so every method that posts or removes messages needs
        // the fragment attached.
        handler = new Handler(new BarMessageCallback());
    }

    protected void initVolleyTag(Bundle savedInstanceState) {
        // A fresh tag uses the current time for uniqueness; on recreation the saved tag is reused
        // instead.
        volleyTag = savedInstanceState == null ? "tag_viewer_act" + System.currentTimeMillis() : savedInstanceState.getString("KEY_FRAG_VOLLEY_TAG");
    }

    protected void findViews(View view) {

        switchToolButton = view.findViewById(R.id.btn_switch_tool);
        searchButton = view.findViewById(R.id.btn_search);
        quitButton = view.findViewById(R.id.btn_quit);
        loginButton = view.findViewById(R.id.btn_login);
        buyButton = view.findViewById(R.id.btn_buy);

        headerBar = view.findViewById(R.id.rl_header_bar);

        footerBar = view.findViewById(R.id.rl_footer_bar);
        footerMenuButton = view.findViewById(R.id.btn_footer_menu);
        bookMarkButton = view.findViewById(R.id.btn_book_mark);
        shareButton = view.findViewById(R.id.btn_share);

        audioInfoBar = view.findViewById(R.id.rl_audio_download_info);

        pageNumberText = view.findViewById(R.id.pageNumber);
        bookNameText = view.findViewById(R.id.bookName);
    }

    /**
     * When hideOnEnd is set, the view becomes GONE only after the slide finishes, so the motion
     * stays visible.
     */
    protected void animateTranslationY(final View view, float start, float end, long duration, final boolean hideOnEnd) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationY", start, end);
        objectAnimator.setDuration(duration);
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (hideOnEnd) {
                    view.setVisibility(View.GONE);
                }
            }
        });
        objectAnimator.start();
    }

    public void setAudioInfoVisible(boolean visible) {
        if (visible) {
            showAudioInfo();
        } else {
            hideAudioInfo();
        }
    }

    /**
     * Returns true when the id belongs to a bar button and false otherwise, so a subclass can
     * handle other ids itself. Search and footer menu stop the auto-hide, so the bars stay up
     * while those are in use.
     */
    protected boolean onButtonClicked(View v) {
        switch (v.getId()) {
            case R.id.btn_quit:
                if (listener != null) {
                    listener.onQuit();
                }
                break;

            case R.id.btn_search:
                onSearchClicked();
                cancelAutoHide();
                break;

            case R.id.btn_share:
                onShareClicked();
                break;

            case R.id.btn_switch_tool:
                toggleBars();
                break;

            case R.id.btn_footer_menu:
                onFooterMenuClicked();
                cancelAutoHide();
                break;

            case R.id.btn_book_mark:
                if (listener != null) {
                    listener.onBookMark();
                }
                break;

            case R.id.btn_login:
                activity.openLoginPage(true);

                break;

            case R.id.btn_buy:
                activity.openBuyPage(viewerState);

                break;

            default:
                return false;
        }
        return true;
    }

    /**
     * Each call restarts the 5 second timer; the hide only happens if the bars are still hidden
     * when it fires.
     */
    public void showSwitchTool() {
        handler.removeMessages(MSG_HIDE_SWITCH_TOOL);
        switchToolButton.setVisibility(View.VISIBLE);
        handler.sendEmptyMessageDelayed(MSG_HIDE_SWITCH_TOOL, SWITCH_TOOL_DELAY_MS);
    }

    /**
     * Header slides down from -height and footer up from +height to 0 over 200 ms, e.g. a 120 px
     * header starts at -120. The state flag is set straight away, not at animation end.
     */
    protected void showBars() {
        headerBar.setVisibility(View.VISIBLE);
        footerBar.setVisibility(View.VISIBLE);

        animateTranslationY(headerBar, -headerBar.getHeight(), 0, BAR_ANIM_SHORT_MS, false);
        animateTranslationY(footerBar, footerBar.getHeight(), 0, BAR_ANIM_SHORT_MS, false);

        viewerState.barsVisible = true;
        switchToolButton.setSelected(true);
        scheduleAutoHide();
    }

    /**
     * The bars slide off and end GONE, while the switch-tool button is shown so the bars can be
     * brought back.
     */
    protected void hideBars() {
        animateTranslationY(headerBar, 0, -headerBar.getHeight(), BAR_ANIM_SHORT_MS, true);
        animateTranslationY(footerBar, 0, footerBar.getHeight(), BAR_ANIM_SHORT_MS, true);
        hideNavigationBar();
        showSwitchTool();

        viewerState.barsVisible = false;
        switchToolButton.setSelected(false);
    }

    protected abstract void onFooterMenuClicked();

    protected abstract boolean isMenuOpen();

    protected void onSearchClicked() {

    }

    public void onViewerReady() {

    }

    protected void onShareClicked() {

    }

    /**
     * Only one hide is kept pending. None is posted while the bars are locked or a menu is open,
     * so they stay up until hidden explicitly.
     */
    public void scheduleAutoHide() {
        handler.removeMessages(MSG_HIDE_BARS);
        if (!viewerState.barsLocked && !isMenuOpen()) {
            handler.sendEmptyMessageDelayed(MSG_HIDE_BARS, BARS_HIDE_DELAY_MS);
        }
    }

    public void cancelAutoHide() {
        handler.removeMessages(MSG_HIDE_BARS);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onDestroyView() {
        // Drops every pending delayed hide so none runs against views that no longer exist.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        activity = null;
        handler = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("KEY_FRAG_VOLLEY_TAG", volleyTag);
    }

    /**
     * Always returns true, so touches on the header and footer are consumed.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * Returns five values: screen x, screen y, width and height of the search button, then the
     * footer bar height.
     */
    public int[] getSearchButtonLocation() {
        int[] location = new int[2];
        searchButton.getLocationOnScreen(location);
        return new int[] {location[0], location[1], searchButton.getWidth(), searchButton.getHeight(), footerBar.getHeight()};
    }

    /**
     * Restores the state without animation. Hidden bars are set INVISIBLE here, not the GONE used
     * by the hide animation. Visible bars also restart the auto-hide timer.
     */
    protected void restoreBars() {
        if (viewerState.barsVisible) {
            hideNavigationBar();
            headerBar.setVisibility(View.VISIBLE);
            footerBar.setVisibility(View.VISIBLE);

            switchToolButton.setSelected(true);
            scheduleAutoHide();
        } else {
            headerBar.setVisibility(View.INVISIBLE);
            footerBar.setVisibility(View.INVISIBLE);

            switchToolButton.setSelected(false);
        }
    }

    /**
     * Kept on screen while the bars are visible, because it also serves as their toggle.
     */
    protected void hideSwitchTool() {
        if (!viewerState.barsVisible) {
            switchToolButton.setVisibility(View.INVISIBLE);
        }
    }

    public void toggleBars() {
        if (!viewerState.barsVisible) {
            showBars();
        } else {
            // Hiding through the toggle clears the lock, so later scheduleAutoHide calls can post
            // again.
            hideBars();
            viewerState.barsLocked = false;
        }
    }

    /**
     * Replaces the login button with the buy button.
     */
    public void showBuyButton() {
        loginButton.setVisibility(View.GONE);
        buyButton.setVisibility(View.VISIBLE);
    }
}
