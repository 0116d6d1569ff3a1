/*
 * Full-screen, transparent menu dialog for the EPUB viewer with two tabs, table of contents and
 * bookmarks, hosted in a ViewPager. The last tab shown is restored from AppPrefs and also kept in
 * saved state. Tab buttons restyle the tabs and jump the pager with no animation. onPageSelected
 * then records the page, restores the swipe animation and stores the choice. Dismissal is reported
 * to the EpubActivity.
 */
package com.bravano.vvportal.viewer.epub.menu;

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
import com.bravano.vvportal.helper.DialogLayoutHelper;
import com.bravano.vvportal.preference.AppPrefs;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.fragment.ViewerMenuDialog;

public class EpubMenuDialog extends ViewerMenuDialog implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private EpubActivity activity;

    private View returnButton;
    private TextView bookmarkButton;
    private TextView menuButton;

    private int currentPage;

    private EpubMenuPagerAdapter pagerAdapter;

    public static EpubMenuDialog newInstance() {
        return new EpubMenuDialog();
    }

    @Override
    protected void onAttachContext(Context context) {
        activity = (EpubActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses a full-screen theme with no title bar.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Makes the dialog window transparent before the layout is inflated.
        DialogLayoutHelper.setTransparentDialog(getDialog(), true);

        View view = inflater.inflate(R.layout.viewer_fragment_epub_menu, container, false);

        // Restores the tab chosen last time; setupTabs uses it for the tab style and the first
        // pager item.
        currentPage = AppPrefs.getViewerEpubMenuPage();

        bindViews(view);

        bindListeners();

        setupTabs();

        return view;
    }

    private void bindViews(View view) {
        returnButton = view.findViewById(R.id.btn_menu_return);
        bookmarkButton = (TextView) view.findViewById(R.id.btn_menu_bookmark);
        menuButton = (TextView) view.findViewById(R.id.btn_menu_menu);
        // pager is inherited from ViewerMenuDialog and is used by its setupPager and scroller.
        pager = (ViewPager) view.findViewById(R.id.pager_menu);
    }

    private void setupTabs() {
        selectTab(currentPage);
        setupPager();
    }

    /**
     * Only MENU and BOOKMARK restyle anything; any other value leaves both tabs as they are.
     */
    private void selectTab(int currentPage) {
        Resources r = getResources();
        switch (currentPage) {

            case EpubMenuPage.MENU:
                updateBookmarkTabStyle(r, false);
                updateMenuTabStyle(r, true);
                break;

            case EpubMenuPage.BOOKMARK:
                updateBookmarkTabStyle(r, true);
                updateMenuTabStyle(r, false);
                break;
        }
    }

    private void updateBookmarkTabStyle(Resources r, boolean selected) {
        if (selected) {
            bookmarkButton.setBackground(r.getDrawable(R.drawable.viewer_bg_corner_menu_bookmark_selected));
            bookmarkButton.setTextColor(r.getColor(R.color.white));
        } else {
            bookmarkButton.setBackground(r.getDrawable(R.drawable.viewer_bg_corner_menu_bookmark));
            bookmarkButton.setTextColor(r.getColor(R.color.bottom_grey_selected));
        }
    }

    private void updateMenuTabStyle(Resources r, boolean selected) {
        if (selected) {
            menuButton.setBackground(r.getDrawable(R.drawable.viewer_bg_corner_menu_menu_selected));
            menuButton.setTextColor(r.getColor(R.color.white));
        } else {
            menuButton.setBackground(r.getDrawable(R.drawable.viewer_bg_corner_menu_menu));
            menuButton.setTextColor(r.getColor(R.color.bottom_grey_selected));
        }
    }

    private void bindListeners() {
        returnButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        bookmarkButton.setOnClickListener(this);
        pager.addOnPageChangeListener(this);
    }

    @Override
    public void onClick(final View v) {
        // Disables the view until the clickable_time delay below, which stops repeated taps from
        // firing twice.
        v.setClickable(false);

        switch (v.getId()) {

            case R.id.btn_menu_return:

                dismissAllowingStateLoss();

                break;

            case R.id.btn_menu_menu:

                // Only restyles and jumps; currentPage is updated by onPageSelected when the pager
                // reports the change.
                if (currentPage != EpubMenuPage.MENU) {
                    selectTab(EpubMenuPage.MENU);
                    switchPage(EpubMenuPage.MENU);
                }

                break;

            case R.id.btn_menu_bookmark:

                if (currentPage != EpubMenuPage.BOOKMARK) {
                    selectTab(EpubMenuPage.BOOKMARK);
                    switchPage(EpubMenuPage.BOOKMARK);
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

    private void switchPage(int menuPage) {
        // A duration of zero makes a tab jump instant; onPageSelected sets it back to 400 for
        // swipes.
        pagerScroller.scrollDuration = 0;
        pager.setCurrentItem(menuPage);
    }

    private void setupPager() {
        // Adjusts the pager scroller before the adapter is installed, so pagerScroller is ready
        // for switchPage and onPageSelected.
        super.fixPagerScrollSpeed();

        pagerAdapter = new EpubMenuPagerAdapter(getChildFragmentManager());

        super.setupPager(pagerAdapter, currentPage);
    }

    @Override
    public void onPageSelected(int state) {
        // Reached both by swipes and by switchPage. Resetting the duration here keeps later swipes
        // animated.
        pagerScroller.scrollDuration = 400;
        switch (state) {

            case EpubMenuPage.MENU:
                selectTab(EpubMenuPage.MENU);
                currentPage = EpubMenuPage.MENU;
                break;

            case EpubMenuPage.BOOKMARK:
                selectTab(EpubMenuPage.BOOKMARK);
                currentPage = EpubMenuPage.BOOKMARK;
                break;
        }

        // Stores the tab so the next time the menu opens it starts on the same page.
        AppPrefs.setViewerEpubMenuPage(currentPage);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    public static class EpubMenuPage {
        public static final int MENU = 0;
        public static final int BOOKMARK = 1;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (activity != null) {
            // Tells the activity the menu is closed; skipped once the dialog has detached.
            activity.onMenuDismissed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("KEY_EPUB_MENU_CURRENT_PAGE", currentPage);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // Saved state overrides the preference value read in onCreateView.
            currentPage = savedInstanceState.getInt("KEY_EPUB_MENU_CURRENT_PAGE");
            pager.setCurrentItem(currentPage);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Sets the window layout in onStart, when the dialog window exists, and applies a
        // slide-from-left animation.
        DialogLayoutHelper.setMenuDialogLayout(dialog, getResources());
        Window window = dialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.window_anim_slide_left);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }
}
