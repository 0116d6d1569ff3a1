/*
 * Shows a full-screen dialog with a two-page ViewPager, two tab buttons and a return button that
 * dismisses it. onCreateView loads the last page from AppPrefs and reads EpubState from the
 * arguments. It then binds views and listeners, and refreshTabs highlights the tab and builds the
 * pager. Tab taps and swipes both arrive in onPageSelected, which records currentPage and saves
 * it. Page 0 highlights menuButton and page 1 highlights bookmarkButton, matching
 * MenuPagerAdapter's page 1 being BookmarkFragment. Dismissing the dialog tells the activity its
 * toolbar closed.
 */
package com.bravano.vvportal.epubx.menu;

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

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.epubx.activity.EpubActivity2;
import com.bravano.vvportal.helper.DialogLayoutHelper;
import com.bravano.vvportal.preference.AppPrefs;
import com.bravano.vvportal.viewer.epub.state.EpubState;
import com.bravano.vvportal.viewer.fragment.ViewerMenuDialog;

public class MenuDialog extends ViewerMenuDialog implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Holds only 0 or 1; selectTab and onPageSelected ignore any other value.
     */
    private int currentPage;

    private EpubState epubState;

    private MenuPagerAdapter pagerAdapter;

    private Context context;

    private EpubActivity2 activity;

    private View returnButton;
    private TextView bookmarkButton, menuButton;

    public static MenuDialog newInstance(EpubState epubState) {
        MenuDialog fragment = new MenuDialog();
        Bundle args = new Bundle();
        args.putSerializable("epubState", epubState);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * selectTab needs the buttons bound first. initPager passes currentPage so the pager opens on
     * the saved tab.
     */
    private void refreshTabs() {
        selectTab(currentPage);
        initPager();
    }

    private void initPager() {
        fixPagerScrollSpeed();
        pagerAdapter = new MenuPagerAdapter(getChildFragmentManager(), epubState);
        super.setupPager(pagerAdapter, currentPage);
    }

    private void goToPage(int page) {
        // A zero duration makes a button-driven change jump instantly; onPageSelected resets it to
        // 400 for later swipes.
        pagerScroller.scrollDuration = 0;
        pager.setCurrentItem(page);
    }

    /////////////////////////////////////Layout/////////////////////////////////////////

    private void selectTab(int position) {
        Resources r = getResources();
        // There is no default branch, so any other position leaves both buttons as they were.
        switch (position) {
            case 0:
                updateBookmarkButton(r, false);
                updateMenuButton(r, true);
                break;

            case 1:
                updateBookmarkButton(r, true);
                updateMenuButton(r, false);
                break;

        }
    }

    /**
     * true gives the selected background with white text; false gives the plain background with
     * grey text.
     */
    private void updateBookmarkButton(Resources r, boolean b) {
        if (b) {
            bookmarkButton.setBackground(r.getDrawable(R.drawable.viewer_bg_corner_menu_bookmark_selected));
            bookmarkButton.setTextColor(r.getColor(R.color.white));
        } else {
            bookmarkButton.setBackground(r.getDrawable(R.drawable.viewer_bg_corner_menu_bookmark));
            bookmarkButton.setTextColor(r.getColor(R.color.bottom_grey_selected));
        }
    }

    private void updateMenuButton(Resources r, boolean b) {
        if (b) {
            menuButton.setBackground(r.getDrawable(R.drawable.viewer_bg_corner_menu_menu_selected));
            menuButton.setTextColor(r.getColor(R.color.white));
        } else {
            menuButton.setBackground(r.getDrawable(R.drawable.viewer_bg_corner_menu_menu));
            menuButton.setTextColor(r.getColor(R.color.bottom_grey_selected));
        }
    }

    @Override
    public void onPageSelected(int position) {
        pagerScroller.scrollDuration = 400;
        switch (position) {
            case 0:
                selectTab(0);
                currentPage = 0;
                break;

            case 1:
                selectTab(1);
                currentPage = 1;
                break;
        }
        // Saved on every selection so the next onCreateView opens on the same tab.
        AppPrefs.setViewerEpubMenuPage(currentPage);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    ///////////////////////////////////Life Cycle/////////////////////////////////////////
    @Override
    protected void onAttachContext(Context context) {
        this.context = context;
        // Casts the context itself, so the host must be an EpubActivity2.
        activity = (EpubActivity2) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogLayoutHelper.setTransparentDialog(getDialog(), true);

        View view = inflater.inflate(R.layout.viewer_fragment_epub_menu, container, false);

        currentPage = AppPrefs.getViewerEpubMenuPage();
        epubState = (EpubState) getArguments().getSerializable("epubState");

        bindViews(view);
        bindListeners();
        refreshTabs();

        return view;
    }

    private void bindViews(View view) {
        returnButton = view.findViewById(R.id.btn_menu_return);
        bookmarkButton = view.findViewById(R.id.btn_menu_bookmark);
        menuButton = view.findViewById(R.id.btn_menu_menu);
        pager = view.findViewById(R.id.pager_menu);
    }

    private void bindListeners() {
        returnButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        bookmarkButton.setOnClickListener(this);

        pager.addOnPageChangeListener(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        activity.onToolBarClosed();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
        activity = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        // Placed in onStart because the dialog and its window exist by then.
        DialogLayoutHelper.setMenuDialogLayout(dialog, getResources());

        Window window = dialog.getWindow();
        if (null != window)
            window.setWindowAnimations(R.style.window_anim_slide_left);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This key is read back in onViewStateRestored.
        outState.putInt("KEY_EPUB_MENU_CURRENT_PAGE", currentPage);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (null != savedInstanceState) {
            // A restored value overrides the AppPrefs page read in onCreateView and moves the
            // pager to match.
            currentPage = savedInstanceState.getInt("KEY_EPUB_MENU_CURRENT_PAGE");
            pager.setCurrentItem(currentPage);
        }
    }

    @Override
    public void onClick(View v) {
        final View view = v;
        // The tapped view stays unclickable for clickable_time milliseconds, so rapid repeat taps
        // on it are dropped.
        v.setClickable(false);

        switch (v.getId()) {
            case R.id.btn_menu_return:
                dismissAllowingStateLoss();
                break;

            case R.id.btn_menu_bookmark:
                // Skips the tab switch when that page is already showing.
                if (currentPage != 1) {
                    selectTab(1);
                    goToPage(1);
                }
                break;

            case R.id.btn_menu_menu:
                if (currentPage != 0) {
                    selectTab(0);
                    goToPage(0);
                }
                break;
        }

        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setClickable(true);
            }
        }, getResources().getInteger(R.integer.clickable_time));
    }
}
