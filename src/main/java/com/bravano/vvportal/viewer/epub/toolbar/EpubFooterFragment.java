/*
 * Runs the EPUB reader's footer bar on top of the shared viewer bars: page progress, section
 * jumps, and a setting bar with brightness and page-color swatches. onCreateView takes the
 * EpubState from the hosting EpubActivity and shares it as viewerState, so this fragment and its
 * base class read and write one state object. Whether the setting bar is open lives in
 * epubState.settingBarShown, so it is restored when the view is rebuilt. User actions go out
 * through the FooterListener (seek, previous/next section, page color), while the host pushes
 * pagination back in through setProgressRange, setProgress and setPageNumbers. Brightness and day
 * page colors are written to both EpubState and EpubPrefs.
 */
package com.bravano.vvportal.viewer.epub.toolbar;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qianhuaz.app.R;
import com.bravano.vvportal.config.DisplayUtils;
import com.bravano.vvportal.helper2.DialogHelper;
import com.bravano.vvportal.helper.ScreenHelper;
import com.bravano.vvportal.helper.TextUtil;
import com.bravano.vvportal.image.ImageUtil;
import com.bravano.vvportal.preference.EpubPrefs;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.epub.menu.EpubMenuDialog;
import com.bravano.vvportal.viewer.epub.model.EpubMenuItem;
import com.bravano.vvportal.viewer.epub.model.EpubPageData;
import com.bravano.vvportal.viewer.epub.pagination.EpubPagerHolder;
import com.bravano.vvportal.viewer.epub.state.EpubState;
import com.bravano.vvportal.viewer.epub.util.BrightnessHelper;
import com.bravano.vvportal.viewer.fragment.ViewerBarsFragment;
import com.bravano.vvportal.viewer.fragment.ViewerMenuDialog;

import java.util.Locale;

public class EpubFooterFragment extends ViewerBarsFragment implements View.OnClickListener, View.OnTouchListener {

    // ── 视图引用 ──────────────────────────────────────────────────


    private ImageButton nightModeButton;
    private ImageButton fontSettingButton;
    private Button prevSectionButton;
    private Button nextSectionButton;
    /**
     * Stays invisible until setProgressRange gives it a range; its progress is the value reported
     * by onSeekTo, and the title lookup uses progress plus one.
     */
    private SeekBar progressSeekBar;
    private TextView progressTextView;
    /**
     * Its visibility follows epubState.settingBarShown; it slides by its own height when shown or
     * hidden.
     */
    private RelativeLayout settingBarLayout;
    private SeekBar brightnessSeekBar;


    /**
     * Each swatch maps to one fixed hex page color in handleColorClick, and back to a swatch in
     * updateColorSelection.
     */
    private ImageView colorAButton, colorBButton, colorCButton;
    private ImageView colorDButton, colorEButton, colorFButton;

    private ImageView optionIconA, optionIconB, optionIconD, optionIconF;
    private ImageView optionIconC, optionIconE;


    // ── 状态 ──────────────────────────────────────────────────────
    private EpubState epubState;
    /**
     * Copied once from epubState.showSectionInfo when the view is created, so later changes to
     * that flag only take effect on the next onCreateView.
     */
    private boolean useSectionInfo;

    // ── 常量 ──────────────────────────────────────────────────────
    private final float maxBrightness = 255.0f;


    // ════════════════════════════════════════════════════════════
    // 生命周期
    // ════════════════════════════════════════════════════════════

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewer_fragment_epub_tool_bar, container, false);
        // The cast requires the host to be an EpubActivity, and epubState must be set before
        // initSettings and the visibility calls below, which all read it.
        epubState = ((EpubActivity) activity).epubState;
        viewerState = epubState;
        useSectionInfo = epubState.showSectionInfo;
        findViews(view);
        initSettings();
        initVolleyTag(savedInstanceState);
        restoreBars();
        bindClickListeners();
        // Restores the setting bar's open or closed state without animation, before showSwitchTool
        // checks the same flag.
        updateSettingBarVisibility();
        showSwitchTool();
        TextUtil.setItemSubText(bookNameText, epubState.book);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // ════════════════════════════════════════════════════════════
    // 初始化
    // ════════════════════════════════════════════════════════════

    @Override
    protected void findViews(View rootView) {
        super.findViews(rootView);
        nightModeButton = rootView.findViewById(R.id.btn_footer_night_mode);
        fontSettingButton = rootView.findViewById(R.id.btn_footer_font_setting);
        prevSectionButton = rootView.findViewById(R.id.btn_prev_section);
        nextSectionButton = rootView.findViewById(R.id.btn_next_section);
        progressSeekBar = rootView.findViewById(R.id.progress_seek_bar);
        progressTextView = rootView.findViewById(R.id.progress_text_info);
        settingBarLayout = rootView.findViewById(R.id.ll_footer_setting_bar);
        brightnessSeekBar = rootView.findViewById(R.id.brightness_seek_bar);
        colorAButton = rootView.findViewById(R.id.color_a);
        colorBButton = rootView.findViewById(R.id.color_b);
        colorCButton = rootView.findViewById(R.id.color_c);
        colorDButton = rootView.findViewById(R.id.color_d);
        colorEButton = rootView.findViewById(R.id.color_e);
        colorFButton = rootView.findViewById(R.id.color_f);
        optionIconA = rootView.findViewById(R.id.option_a);
        optionIconB = rootView.findViewById(R.id.option_b);
        optionIconC = rootView.findViewById(R.id.option_c);
        optionIconD = rootView.findViewById(R.id.option_d);
        optionIconE = rootView.findViewById(R.id.option_e);
        optionIconF = rootView.findViewById(R.id.option_f);
    }

    /**
     * The brightness max is set before syncBrightness because a SeekBar's default max is 100; a
     * stored value such as 200 would otherwise be clamped to 100.
     */
    private void initSettings() {
        progressSeekBar.setVisibility(View.INVISIBLE);
        brightnessSeekBar.setMax((int) maxBrightness);
        syncBrightness();
        updateColorSelection();
    }

    /**
     * The setting bar's touch events are routed to this fragment's onTouch, and every button and
     * swatch to onClick.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void bindClickListeners() {
        super.bindClickListeners();
        setupProgressListener();
        setupBrightnessListener();
        prevSectionButton.setOnClickListener(this);
        nextSectionButton.setOnClickListener(this);
        nightModeButton.setOnClickListener(this);
        fontSettingButton.setOnClickListener(this);
        settingBarLayout.setOnTouchListener(this);
        optionIconA.setOnClickListener(this);
        optionIconB.setOnClickListener(this);
        optionIconC.setOnClickListener(this);
        optionIconD.setOnClickListener(this);
        optionIconE.setOnClickListener(this);
        optionIconF.setOnClickListener(this);
        colorAButton.setOnClickListener(this);
        colorBButton.setOnClickListener(this);
        colorCButton.setOnClickListener(this);
        colorDButton.setOnClickListener(this);
        colorEButton.setOnClickListener(this);
        colorFButton.setOnClickListener(this);
    }

    // ════════════════════════════════════════════════════════════
    // 进度条
    // ════════════════════════════════════════════════════════════

    private void setupProgressListener() {
        // While the thumb is dragged, a label shows the title of the section under it; on release
        // the label hides and the position is reported.
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateProgressText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Starting a drag closes the setting bar, and the label is filled before it
                // becomes visible so no stale title flashes.
                hideSettingBar();
                updateProgressText();
                progressTextView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                progressTextView.setVisibility(View.GONE);
                int progress = progressSeekBar.getProgress();
                // The listener is null until setListener is called; a release before then is
                // dropped.
                if (listener != null) {
                    ((FooterListener) listener).onSeekTo(progress);
                }
            }
        });
    }

    /**
     * Does nothing until the activity reports its precache ready, leaving the label unchanged.
     * Example: progress 41 looks up absolute page 42; if that page's section is 3 and a menu item
     * has pageNo 3, that item's title is shown.
     */
    private void updateProgressText() {
        if (((EpubActivity) activity).isPrecacheReady()) {
            int progress = progressSeekBar.getProgress() + 1;
            EpubPageData data = EpubPagerHolder.getInstance().positionAtAbsolutePage(progress);
            String title = "";
            // Linear scan where the first matching item wins; if none matches, the label is set to
            // an empty string.
            for (int i = 0, len = epubState.menuItems.size(); i < len; i++) {
                EpubMenuItem tocItem = epubState.menuItems.get(i);
                if (tocItem.pageNo == data.section) {
                    title = tocItem.title;
                    break;
                }
            }
            progressTextView.setText(title);
        }
    }

    // ════════════════════════════════════════════════════════════
    // 亮度
    // ════════════════════════════════════════════════════════════

    private void setupBrightnessListener() {
        // Brightness is applied only when the thumb is released, not on every step, and is then
        // stored in both state and preferences.
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                BrightnessHelper.applyBrightness(activity, progress);
                epubState.brightness = progress;
                EpubPrefs.setBrightness(progress);
            }
        });
    }

    /**
     * Pushes the stored brightness into the slider without firing the release handler, so nothing
     * is reapplied or saved.
     */
    private void syncBrightness() {
        int brightness = epubState.brightness;
        brightnessSeekBar.setProgress(brightness);
    }


    // ════════════════════════════════════════════════════════════
    // 可见性
    // ════════════════════════════════════════════════════════════

    @Override
    protected void showBars() {
        super.showBars();
    }

    /**
     * Closing the bars always closes the setting bar too, so it cannot stay open over a hidden
     * footer.
     */
    @Override
    public void hideBars() {
        super.hideBars();
        // 隐藏底部栏时，设置栏随之隐藏
        hideSettingBar();
    }

    /**
     * The closed bar is INVISIBLE rather than GONE, so it keeps its measured height, which the
     * slide animations use as their distance.
     */
    private void updateSettingBarVisibility() {
        RelativeLayout layout;
        int visibility;
        if (epubState.settingBarShown) {
            layout = settingBarLayout;
            visibility = View.VISIBLE;
        } else {
            layout = settingBarLayout;
            visibility = View.INVISIBLE;
        }
        layout.setVisibility(visibility);
    }

    private void toggleSettingBar() {
        if (epubState.settingBarShown) {
            hideSettingBar();
        } else {
            showSettingBar();
        }
    }

    /**
     * The slide-out runs only when the bar is open, so repeated calls from hideBars, dragging or
     * the menu do not replay it; the button and flag are reset either way.
     */
    private void hideSettingBar() {
        if (epubState.settingBarShown) {
            animateTranslationY(settingBarLayout, 0, settingBarLayout.getHeight(), 200, true);
        }
        fontSettingButton.setSelected(false);
        epubState.settingBarShown = false;
    }

    /**
     * The bar is made visible before it slides from its own height up to zero. On phones the
     * footer and switch-tool button are hidden while it is open.
     */
    private void showSettingBar() {
        settingBarLayout.setVisibility(View.VISIBLE);
        animateTranslationY(settingBarLayout, settingBarLayout.getHeight(), 0, 200, false);
        epubState.settingBarShown = true;
        fontSettingButton.setSelected(true);
        if (!DisplayUtils.isPad()) {
            footerBar.setVisibility(View.INVISIBLE);
            switchToolButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showSwitchTool() {
        // Keeps the switch-tool button hidden on phones while the setting bar is open, matching
        // what showSettingBar does.
        if (!DisplayUtils.isPad() && epubState.settingBarShown) return;
        super.showSwitchTool();
    }

    @Override
    protected boolean isMenuOpen() {
        // Reads a static flag on ViewerMenuDialog, so it reflects whichever menu dialog last
        // changed it.
        return !ViewerMenuDialog.menuClosed;
    }

    // ════════════════════════════════════════════════════════════
    // 点击事件
    // ════════════════════════════════════════════════════════════

    @Override
    public void onClick(View v) {
        // The base class sees the click first; the switch runs only when onButtonClicked returns
        // false and the click is not throttled. The night button shares the color handler.
        super.onClick(v);
        if (ScreenHelper.isLongClickThrottled()) return;
        if (!onButtonClicked(v)) {
            switch (v.getId()) {
                case R.id.btn_prev_section:
                    if (listener != null) ((FooterListener) listener).onPrevSection();
                    break;
                case R.id.btn_next_section:
                    if (listener != null) ((FooterListener) listener).onNextSection();
                    break;
                case R.id.btn_footer_font_setting:
                    toggleSettingBar();
                    break;
                case R.id.btn_footer_night_mode:
                case R.id.color_a:
                case R.id.color_b:
                case R.id.color_c:
                case R.id.color_d:
                case R.id.color_e:
                case R.id.color_f:
                    handleColorClick(v);
                    break;
            }
        }
    }

    /**
     * Nothing changes without a listener. The night branch swaps between black page with gray text
     * and the saved day color with dark text; epubState.pageColor is left untouched there, so
     * leaving night mode returns to the last day color, and night colors are not saved to
     * preferences.
     */
    private void handleColorClick(View v) {
        if (listener == null) return;

        if (v.getId() == R.id.btn_footer_night_mode) {
            hideSettingBar();
            String pageColor;
            if (epubState.nightMode) {
                // 已处于暗色模式 → 切换回日间
                pageColor = epubState.pageColor;
                epubState.textColor = "#333333";
                activity.setNightMode(false);
            } else {
                // 当前为日间模式 → 切换到暗色
                pageColor = "#000000";
                epubState.textColor = "#666666";
                activity.setNightMode(true);
            }
            ((FooterListener) listener).onPageColorChanged(pageColor);
        } else {
            // Starts from the current color, so an unmatched id leaves the color unchanged.
            String pageColor = epubState.pageColor;
            switch (v.getId()) {
                case R.id.color_a:
                    pageColor = "#f6f5f1";
                    break;
                case R.id.color_b:
                    pageColor = "#f1ece1";
                    break;
                case R.id.color_c:
                    pageColor = "#f0e2cd";
                    break;
                case R.id.color_d:
                    pageColor = "#c6dfc8";
                    break;
                case R.id.color_e:
                    pageColor = "#cadeef";
                    break;
                case R.id.color_f:
                    pageColor = "#a4a4a4";
                    break;
            }
            // Applies the color when it differs or when night mode is on. Example: pageColor
            // "#f1ece1" with night mode on, tapping color_b gives the same color, yet it is still
            // sent, saved and night mode is turned off.
            if (!pageColor.equals(epubState.pageColor) || epubState.nightMode) {
                epubState.pageColor = pageColor;
                epubState.textColor = "#333333";
                ((FooterListener) listener).onPageColorChanged(epubState.pageColor);
                EpubPrefs.setPageColor(epubState.pageColor);
            }
            if (epubState.nightMode) activity.setNightMode(false);
        }
        // Refreshes the highlighted swatch after any change, including the night toggle.
        updateColorSelection();
    }

    /**
     * Clears every highlight first; in night mode only the night button is highlighted, otherwise
     * the page color picks at most one swatch, and an unknown color leaves none selected.
     */
    private void updateColorSelection() {
        colorAButton.setSelected(false);
        colorBButton.setSelected(false);
        colorCButton.setSelected(false);
        colorDButton.setSelected(false);
        colorEButton.setSelected(false);
        colorFButton.setSelected(false);
        nightModeButton.setSelected(false);

        if (epubState.nightMode) {
            nightModeButton.setSelected(true);
            return;
        }

        int index = -1;
        switch (epubState.pageColor) {
            case "#f6f5f1": index = 0; break;
            case "#f1ece1": index = 1; break;
            case "#f0e2cd": index = 2; break;
            case "#c6dfc8": index = 3; break;
            case "#cadeef": index = 4; break;
            case "#a4a4a4": index = 5; break;
        }
        switch (index) {
            case 0: colorAButton.setSelected(true); break;
            case 1: colorBButton.setSelected(true); break;
            case 2: colorCButton.setSelected(true); break;
            case 3: colorDButton.setSelected(true); break;
            case 4: colorEButton.setSelected(true); break;
            case 5: colorFButton.setSelected(true); break;
        }
    }

    @Override
    protected void onSearchClicked() {
    }

    @Override
    protected void onFooterMenuClicked() {
        // Reuses a dialog already registered under the tag instead of creating a second one, using
        // the platform FragmentManager.
        android.app.FragmentManager fm = activity.getFragmentManager();
        EpubMenuDialog menuDialog = (EpubMenuDialog) fm.findFragmentByTag(
                "tag_frag_epub_menu");
        if (menuDialog == null) {
            menuDialog = EpubMenuDialog.newInstance();
        }
        menuDialog.show(fm, "tag_frag_epub_menu");
        // The menu button stays highlighted until the host calls hideMenuIndicator.
        footerMenuButton.setSelected(true);
        hideSettingBar();
    }

    @Override
    protected void onShareClicked() {
        // Share details come from the current book in epubState, with an image URL built from the
        // same book.
        String imageUrl = ImageUtil.buildItemOriginalUrl(epubState.book);
        DialogHelper.showShareDialog(
                activity.getFragmentManager(),
                false, -1, -1,
                epubState.book.type, epubState.book.title, 1,
                epubState.book.status, epubState.book.cover, imageUrl,
                epubState.book.summary, epubState.shareUrl, epubState.shareSource);
    }

    // ════════════════════════════════════════════════════════════
    // 外部接口
    // ════════════════════════════════════════════════════════════

    public static EpubFooterFragment newInstance() {
        return new EpubFooterFragment();
    }

    /**
     * Stored in the base class's listener field and cast to FooterListener at each use, so
     * callbacks need this FooterListener type.
     */
    public void setListener(FooterListener listener) {
        this.listener = listener;
    }

    public void setBookmarked(boolean selected) {
        bookMarkButton.setSelected(selected);
    }

    public void setProgress(int progress) {
        progressSeekBar.setProgress(progress);
    }

    /**
     * The max is set before the progress so the position is not clamped by the old max; with max
     * 300 and progress 150, setting progress first under a max of 100 would give 100.
     */
    public void setProgressRange(int maxProgress, int progress) {
        progressSeekBar.setMax(maxProgress);
        progressSeekBar.setProgress(progress);
        progressSeekBar.setVisibility(View.VISIBLE);
    }

    /**
     * Only hides the bar; its max and progress are kept until the next setProgressRange.
     */
    public void resetProgress() {
        progressSeekBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Blanks the page number while pagination is running; setPageNumbers fills it again.
     */
    public void showPaginating() {
        pageNumberText.setText("");
    }

    /**
     * With section info on and alwaysShowSection off, sectionNo 0 with offset 5 and total 12 shows
     * "5/12"; sectionNo 3 shows "3-5/12"; offset 14 with total 12 shows "3/12". With
     * alwaysShowSection on, the sectionNo check is skipped. With section info off,
     * "sectionNo/total" is shown.
     */
    public void setPageNumbers(int sectionNo, int offset, int totalOffset) {
        if (useSectionInfo) {
            if (!epubState.alwaysShowSection) {
                if (sectionNo <= 0) {
                    pageNumberText.setText(String.format(Locale.getDefault(), "%d/%d", offset, totalOffset));
                } else {
                    if (offset <= totalOffset) {
                        pageNumberText.setText(String.format(Locale.getDefault(), "%d-%d/%d", sectionNo, offset, totalOffset));
                    } else {
                        pageNumberText.setText(String.format(Locale.getDefault(), "%d/%d", sectionNo, totalOffset));
                    }
                }
            } else {
                if (offset <= totalOffset) {
                    pageNumberText.setText(String.format(Locale.getDefault(), "%d-%d/%d", sectionNo, offset, totalOffset));
                } else {
                    pageNumberText.setText(String.format(Locale.getDefault(), "%d/%d", sectionNo, totalOffset));
                }
            }
        } else {
            pageNumberText.setText(String.format(Locale.getDefault(), "%d/%d", sectionNo, totalOffset));
        }
    }

    public void hideMenuIndicator() {
        footerMenuButton.setSelected(false);
    }

    /** 书的资料更新后刷新书名。 */
    public void refresh() {
        TextUtil.setItemSubText(bookNameText, epubState.book);
    }

    /** 收起设置栏，按当前状态重设亮度和页面颜色。 */
    public void resetViews() {
        // Closing the setting bar first, then syncing brightness and swatches, makes the bar match
        // the current state when it is next opened.
        hideSettingBar();
        syncBrightness();
        updateColorSelection();
    }

    /** 按试读状态重设登录、购买按钮。 */
    public void updateViews() {
        // The login button shows only in trial mode for categoryId 2 and the buy button only for
        // categoryId 3; in any other case both are GONE.
        loginButton.setVisibility(viewerState.trialMode && viewerState.book.categoryId == 2 ? View.VISIBLE : View.GONE);
        buyButton.setVisibility(viewerState.trialMode && viewerState.book.categoryId == 3 ? View.VISIBLE : View.GONE);
    }

    // ════════════════════════════════════════════════════════════
    // 监听器接口
    // ════════════════════════════════════════════════════════════

    public interface FooterListener extends ViewerBarsFragment.ViewerBarListener {
        /**
         * Receives the raw slider progress, one less than the absolute page used for the title
         * lookup.
         */
        void onSeekTo(int progress);
        /**
         * Receives a hex color string, black when night mode turns on, otherwise a swatch color or
         * the saved day color.
         */
        void onPageColorChanged(String pageColor);
        void onPrevSection();
        void onNextSection();
    }
}
