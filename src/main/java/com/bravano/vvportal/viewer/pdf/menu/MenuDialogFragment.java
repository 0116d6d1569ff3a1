/*
 * Full-screen dialog that hosts three menu pages in the inherited ViewPager, with three tab
 * buttons kept in step with the visible page. currentTab records the open page: it is read from
 * AppPrefs when the view is created, saved to the instance-state bundle, and written back to
 * AppPrefs each time onPageSelected runs. A button click styles the buttons and jumps the pager
 * with a zero scroll duration. The onPageSelected that follows sets the duration back to 400,
 * updates currentTab and stores it. Dismissal is reported to the host BookActivity.
 */
package com.bravano.vvportal.viewer.pdf.menu;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.qianhuaz.app.R;
import com.bravano.vvportal.helper.DialogLayoutHelper;
import com.bravano.vvportal.preference.AppPrefs;
import com.bravano.vvportal.pdf.BookActivity;
import com.bravano.vvportal.viewer.fragment.ViewerMenuDialog;

public class MenuDialogFragment extends ViewerMenuDialog implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Tab positions: they index the pager pages, and MenuPagerAdapter.getItem switches on them.
     * PAGE_COUNT must equal how many there are.
     */
    public static final int PAGE_MENU = 0;
    public static final int PAGE_THUMBNAIL = 1;
    public static final int PAGE_BOOKMARK = 2;

    public static final int PAGE_COUNT = 3;

    private BookActivity activity;
    private View returnButton;

    private TextView thumbnailButton;
    private TextView menuButton;
    private TextView bookmarkButton;

    private MenuPagerAdapter pagerAdapter;
    /**
     * Must be set before initTabs, since both selectTab and setupPager read it.
     */
    private int currentTab;

    public static MenuDialogFragment newInstance() {
        return new MenuDialogFragment();
    }

    private void bindViews(View rootView) {
        returnButton = rootView.findViewById(R.id.btn_menu_return);
        bookmarkButton = (TextView) rootView.findViewById(R.id.btn_menu_bookmark);
        menuButton = (TextView) rootView.findViewById(R.id.btn_menu_menu);
        thumbnailButton = (TextView) rootView.findViewById(R.id.btn_menu_thumbnail);

        pager = (ViewPager) rootView.findViewById(R.id.pager_menu);
    }

    private void bindListeners() {
        returnButton.setOnClickListener(this);
        bookmarkButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        thumbnailButton.setOnClickListener(this);

        pager.addOnPageChangeListener(this);
    }

    private void initTabs() {
        selectTab(currentTab);
        setupPager();
    }

    private void setupPager() {
        fixPagerScrollSpeed();
        pagerAdapter = new MenuPagerAdapter(getChildFragmentManager());
        super.setupPager(pagerAdapter, currentTab);
    }

    private void goToTab(int tab) {
        // A zero scroll duration is set only for button-driven changes; onPageSelected restores
        // 400 once the page is selected.
        pagerScroller.scrollDuration = 0;
        pager.setCurrentItem(tab);
    }

    private void styleBookmarkButton(Resources rs, boolean selected) {
        if (selected) {
            bookmarkButton.setBackground(rs.getDrawable(R.drawable.viewer_bg_corner_menu_bookmark_selected));
            bookmarkButton.setTextColor(rs.getColor(R.color.white));
        } else {
            bookmarkButton.setBackground(rs.getDrawable(R.drawable.viewer_bg_corner_menu_bookmark));
            bookmarkButton.setTextColor(rs.getColor(R.color.bottom_grey_selected));
        }
    }

    private void styleThumbnailButton(Resources rs, boolean selected) {
        if (selected) {
            thumbnailButton.setBackground(rs.getDrawable(R.drawable.viewer_bg_corner_menu_thumbnail_selected));
            thumbnailButton.setTextColor(rs.getColor(R.color.white));
        } else {
            thumbnailButton.setBackground(rs.getDrawable(R.drawable.viewer_bg_corner_menu_thumbnail));
            thumbnailButton.setTextColor(rs.getColor(R.color.bottom_grey_selected));
        }
    }

    private void styleMenuButton(Resources rs, boolean selected) {
        if (selected) {
            menuButton.setBackground(rs.getDrawable(R.drawable.viewer_bg_corner_menu_menu_selected));
            menuButton.setTextColor(rs.getColor(R.color.white));
        } else {
            menuButton.setBackground(rs.getDrawable(R.drawable.viewer_bg_corner_menu_menu));
            menuButton.setTextColor(rs.getColor(R.color.bottom_grey_selected));
        }
    }

    /**
     * One button gets the selected background and white text, and the other two get the plain
     * background and grey text. A position outside 0 to 2 matches no case and leaves all three as
     * they were.
     */
    private void selectTab(int position) {
        Resources rs = getResources();
        switch (position) {
            case PAGE_MENU:
                styleBookmarkButton(rs, false);
                styleThumbnailButton(rs, false);
                styleMenuButton(rs, true);
                break;
            case PAGE_THUMBNAIL:
                styleBookmarkButton(rs, false);
                styleThumbnailButton(rs, true);
                styleMenuButton(rs, false);
                break;
            case PAGE_BOOKMARK:
                styleBookmarkButton(rs, true);
                styleThumbnailButton(rs, false);
                styleMenuButton(rs, false);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Reset on every selection, so swipes after a zero-duration button jump use 400 again.
        pagerScroller.scrollDuration = 400;
        switch (position) {
            case PAGE_MENU:
                selectTab(PAGE_MENU);
                currentTab = PAGE_MENU;
                break;
            case PAGE_THUMBNAIL:
                selectTab(PAGE_THUMBNAIL);
                currentTab = PAGE_THUMBNAIL;
                break;
            case PAGE_BOOKMARK:
                selectTab(PAGE_BOOKMARK);
                currentTab = PAGE_BOOKMARK;
                break;
        }
        // Runs even when position matched no case, saving the unchanged currentTab.
        AppPrefs.setViewerMenuPage(currentTab);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(final View v) {
        // The tapped view stays unclickable for clickable_time milliseconds, so repeat taps in
        // that window are dropped; the delayed Runnable at the end turns it back on.
        v.setClickable(false);
        switch (v.getId()) {
            case R.id.btn_menu_return:
                // dismissAllowingStateLoss does not throw when the instance state has already been
                // saved.
                dismissAllowingStateLoss();
                break;
            case R.id.btn_menu_bookmark:
                // Tapping the tab that is already open changes nothing beyond the click lock.
                if (currentTab != PAGE_BOOKMARK) {
                    selectTab(PAGE_BOOKMARK);
                    goToTab(PAGE_BOOKMARK);
                }
                break;
            case R.id.btn_menu_menu:
                if (currentTab != PAGE_MENU) {
                    selectTab(PAGE_MENU);
                    goToTab(PAGE_MENU);
                }
                break;
            case R.id.btn_menu_thumbnail:
                if (currentTab != PAGE_THUMBNAIL) {
                    selectTab(PAGE_THUMBNAIL);
                    goToTab(PAGE_THUMBNAIL);
                }
                break;
        }

        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setClickable(true);
            }
        }, getResources().getInteger(R.integer.clickable_time));
    }

    @Override
    protected void onAttachContext(Context context) {
        activity = (BookActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the full-screen, title-less black theme is in place when the dialog
        // itself is created.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogLayoutHelper.setTransparentDialog(getDialog(), true);
        View rootView = inflater.inflate(R.layout.viewer_fragment_menu, container, false);
        // Saved tab from AppPrefs; the argument passed is 1, equal to PAGE_THUMBNAIL.
        currentTab = AppPrefs.getViewerMenuPage(1);
        // Views, then listeners, then tabs: listeners need the bound views, and initTabs needs
        // both the views and currentTab.
        bindViews(rootView);
        bindListeners();
        initTabs();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared after super.onDetach so no activity reference outlives the attachment.
        activity = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the superclass handles the dismiss, and relies on activity still being set.
        activity.onMenuDismissed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onViewStateRestored.
        outState.putInt("KEY_CURRENT_PAGE", currentTab);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Sets the layout first, then applies a slide animation only when the dialog has a window.
        DialogLayoutHelper.setMenuDialogLayout(dialog, getResources());
        Window window = dialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.window_anim_slide_left);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // getInt returns 0, which is PAGE_MENU, when the key is absent; the pager is then
            // moved to the restored tab.
            currentTab = savedInstanceState.getInt("KEY_CURRENT_PAGE");
            pager.setCurrentItem(currentTab);
        }
    }
}
