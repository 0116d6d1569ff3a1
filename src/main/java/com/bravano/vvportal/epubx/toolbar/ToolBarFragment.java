package com.bravano.vvportal.epubx.toolbar;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.epubx.activity.EpubActivity2;
import com.bravano.vvportal.epubx.event.LabelledIndex;
import com.bravano.vvportal.epubx.event.NumberedText;
import com.bravano.vvportal.epubx.event.SearchResultEvent;
import com.bravano.vvportal.epubx.menu.MenuDialog;
import com.bravano.vvportal.epubx.search.result.SearchResult;
import com.bravano.vvportal.epubx.util.EpubMetrics;
import com.bravano.vvportal.preference.EpubPrefs;
import com.bravano.vvportal.viewer.epub.state.EpubState;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The bars of the WebView reader: exit, search in the book and bookmark at the top; at the bottom the page
 * seek bar, previous and next chapter, the contents / bookmarks menu, night mode and the settings panel
 * (font size, line spacing, page colour, font). A tap beside the bars closes them.
 */
public class ToolBarFragment extends BaseFragment implements View.OnClickListener {

    private static final String NIGHT_COLOR = "#1a1a1a";
    private static final String[] PAGE_COLORS = {"#f6f5f1", "#f1ece1", "#c6dfc8", "#cadeef"};
    private static final String[] FONT_FAMILIES = {"", "SIMKAI.woff2", "SSJT.woff2", "SIMYOU.woff2"};
    private static final float[] LINE_SPACINGS = {1.0F, 1.5F, 2.0F, 2.5F};
    private static final int MIN_FONT_SIZE = 12;
    private static final int MAX_FONT_SIZE = 32;

    private EpubState epubState;
    private EpubActivity2 activity;
    private Listener listener;

    private View rootView;
    private View pagePanel;
    private View settingPanel;
    private View searchPanel;
    private TextView pageInfo;
    private SeekBar seekBar;
    private View bookmarkButton;
    private View menuButton;
    private View searchButton;
    private EditText searchInput;
    private ListView searchList;
    private final ArrayList<SearchResult> searchResults = new ArrayList<>();
    private String searchQuery = "";

    public static ToolBarFragment newInstance(EpubState epubState) {
        ToolBarFragment fragment = new ToolBarFragment();
        Bundle args = new Bundle();
        args.putSerializable("epubState", epubState);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onAttachContext(Context context) {
        activity = (EpubActivity2) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.epubx_fragment_tool_bar, container, false);
        epubState = (EpubState) getArguments().getSerializable("epubState");
        bindViews(rootView);
        rootView.setVisibility(epubState.barsVisible ? View.VISIBLE : View.GONE);
        activity.setPageBackground(Color.parseColor(epubState.nightMode ? NIGHT_COLOR : EpubPrefs.getPageColor()));
        refresh();
        EventBus.getDefault().register(this);
        return rootView;
    }

    private void bindViews(View view) {
        pagePanel = view.findViewById(R.id.ll_epubx_page_panel);
        settingPanel = view.findViewById(R.id.ll_epubx_setting_panel);
        searchPanel = view.findViewById(R.id.ll_epubx_search_panel);
        pageInfo = view.findViewById(R.id.tv_epubx_page_info);
        seekBar = view.findViewById(R.id.sb_epubx_page);
        bookmarkButton = view.findViewById(R.id.btn_epubx_bookmark);
        menuButton = view.findViewById(R.id.btn_epubx_menu);
        searchButton = view.findViewById(R.id.btn_epubx_search);
        searchInput = view.findViewById(R.id.et_epubx_search);
        searchList = view.findViewById(R.id.lv_epubx_search_result);

        int[] clickable = {R.id.v_epubx_tool_bar_mask, R.id.btn_epubx_exit, R.id.btn_epubx_bookmark,
                R.id.btn_epubx_search, R.id.btn_epubx_search_go, R.id.btn_epubx_prev_page, R.id.btn_epubx_next_page,
                R.id.btn_epubx_menu, R.id.btn_epubx_setting, R.id.btn_epubx_night_mode,
                R.id.btn_epubx_font_smaller, R.id.btn_epubx_font_larger,
                R.id.btn_epubx_line_a, R.id.btn_epubx_line_b, R.id.btn_epubx_line_c, R.id.btn_epubx_line_d,
                R.id.color_epubx_a, R.id.color_epubx_b, R.id.color_epubx_c, R.id.color_epubx_d,
                R.id.btn_epubx_font_a, R.id.btn_epubx_font_b, R.id.btn_epubx_font_c, R.id.btn_epubx_font_d};
        for (int id : clickable) {
            view.findViewById(id).setOnClickListener(this);
        }
        int[] colorViews = {R.id.color_epubx_a, R.id.color_epubx_b, R.id.color_epubx_c, R.id.color_epubx_d};
        for (int i = 0; i < colorViews.length; i++) {
            view.findViewById(colorViews[i]).setBackgroundColor(Color.parseColor(PAGE_COLORS[i]));
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onPageSelected(seekBar.getProgress());
            }
        });
        searchList.setOnItemClickListener((parent, v, position, id) -> {
            if (position >= searchResults.size()) return;
            SearchResult result = searchResults.get(position);
            searchPanel.setVisibility(View.GONE);
            EventBus.getDefault().post(new LabelledIndex(result.getChapterIndex(), searchQuery));
        });
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    // shows the state again (after the book was loaded anew)
    public void refresh() {
        setBookmarkChecked(epubState.bookmarkOnPage);
        if (!activity.isToolBarShown()) {
            hidePanels();
        }
    }

    public void collapse() {
        closeAll();
        rootView.setVisibility(View.GONE);
        epubState.barsVisible = false;
    }

    public void expandMenu() {
        showToolBar();
    }

    public void showToolBar() {
        rootView.setVisibility(View.VISIBLE);
        epubState.barsVisible = true;
        pagePanel.setVisibility(activity.isToolBarShown() ? View.VISIBLE : View.INVISIBLE);
    }

    public void setBookmarkChecked(boolean checked) {
        bookmarkButton.setSelected(checked);
    }

    public void setSeekRange(int max, int progress) {
        seekBar.setMax(Math.max(0, max));
        seekBar.setProgress(progress);
        pagePanel.setVisibility(View.VISIBLE);
    }

    // the page count is counted again: no page info meanwhile
    public void resetPanels() {
        seekBar.setProgress(0);
        pageInfo.setText(R.string.epubx_paging);
    }

    public void hidePanels() {
        pagePanel.setVisibility(View.INVISIBLE);
    }

    public void hideMenu() {
        menuButton.setSelected(false);
    }

    // the contents and bookmarks menu
    public void showMenuOverlay() {
        FragmentManager fm = getFragmentManager();
        if (fm == null || fm.findFragmentByTag("tag_frag_epub_menu") != null) return;
        menuButton.setSelected(true);
        MenuDialog.newInstance(epubState).show(fm, "tag_frag_epub_menu");
    }

    public void closeAll() {
        settingPanel.setVisibility(View.GONE);
        searchPanel.setVisibility(View.GONE);
    }

    public int[] getLocation() {
        int[] location = new int[2];
        searchButton.getLocationOnScreen(location);
        return location;
    }

    public void setPageInfo(int start, int total) {
        pageInfo.setText(start + "/" + total);
        pagePanel.setVisibility(View.VISIBLE);
    }

    public void setPage(int page) {
        seekBar.setProgress(page);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchResultEvent(SearchResultEvent msg) {
        searchResults.clear();
        ArrayList<CharSequence> lines = new ArrayList<>();
        if (msg.getItems().isEmpty()) {
            lines.add(new SearchResult(searchQuery).getText());
        }
        for (SearchResult result : msg.getItems()) {
            searchResults.add(result);
            lines.add(result.getTitle() + "\n" + result.getText());
        }
        searchList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, lines));
    }

    private void toggle(View panel) {
        boolean show = panel.getVisibility() != View.VISIBLE;
        closeAll();
        panel.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void selectFontSize(int step) {
        int size = EpubMetrics.toDp(getActivity(), epubState.chapterIndex) + step;
        if (size < MIN_FONT_SIZE || size > MAX_FONT_SIZE) return;
        listener.onFontSizeSelected(size);
    }

    @Override
    public void onClick(View v) {
        if (listener == null) return;
        int id = v.getId();
        if (id == R.id.v_epubx_tool_bar_mask) {
            collapse();
        } else if (id == R.id.btn_epubx_exit) {
            listener.onExit();
        } else if (id == R.id.btn_epubx_bookmark) {
            listener.onBookmarkClicked();
        } else if (id == R.id.btn_epubx_search) {
            toggle(searchPanel);
        } else if (id == R.id.btn_epubx_search_go) {
            searchQuery = searchInput.getText().toString().trim();
            if (!searchQuery.isEmpty()) {
                activity.searchText(0, searchQuery, true, false);
            }
        } else if (id == R.id.btn_epubx_prev_page) {
            listener.onPrevPage();
        } else if (id == R.id.btn_epubx_next_page) {
            listener.onNextPage();
        } else if (id == R.id.btn_epubx_menu) {
            showMenuOverlay();
        } else if (id == R.id.btn_epubx_setting) {
            toggle(settingPanel);
        } else if (id == R.id.btn_epubx_night_mode) {
            // night mode on: a dark page; off: the page colour chosen last
            listener.onThemeSelected(epubState.nightMode ? EpubPrefs.getPageColor() : NIGHT_COLOR, 1);
            EpubPrefs.setNightMode(epubState.nightMode);
        } else if (id == R.id.btn_epubx_font_smaller) {
            selectFontSize(-2);
        } else if (id == R.id.btn_epubx_font_larger) {
            selectFontSize(2);
        } else if (id == R.id.btn_epubx_line_a || id == R.id.btn_epubx_line_b
                || id == R.id.btn_epubx_line_c || id == R.id.btn_epubx_line_d) {
            int[] ids = {R.id.btn_epubx_line_a, R.id.btn_epubx_line_b, R.id.btn_epubx_line_c, R.id.btn_epubx_line_d};
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == id && LINE_SPACINGS[i] != epubState.chapterProgress) {
                    listener.onLineSpacingSelected(LINE_SPACINGS[i]);
                }
            }
        } else if (id == R.id.color_epubx_a || id == R.id.color_epubx_b
                || id == R.id.color_epubx_c || id == R.id.color_epubx_d) {
            int[] ids = {R.id.color_epubx_a, R.id.color_epubx_b, R.id.color_epubx_c, R.id.color_epubx_d};
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == id) {
                    EpubPrefs.setPageColor(PAGE_COLORS[i]);
                    EpubPrefs.setNightMode(false);
                    listener.onThemeSelected(PAGE_COLORS[i], 2);
                }
            }
        } else if (id == R.id.btn_epubx_font_a || id == R.id.btn_epubx_font_b
                || id == R.id.btn_epubx_font_c || id == R.id.btn_epubx_font_d) {
            int[] ids = {R.id.btn_epubx_font_a, R.id.btn_epubx_font_b, R.id.btn_epubx_font_c, R.id.btn_epubx_font_d};
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == id && !FONT_FAMILIES[i].equals(epubState.fontFamily)) {
                    EventBus.getDefault().post(new NumberedText(i, FONT_FAMILIES[i]));
                }
            }
        }
    }

    public interface Listener {
        void onExit();

        // line spacing factor
        void onLineSpacingSelected(float lineSpacing);

        // font size (dp)
        void onFontSizeSelected(int fontSizeDp);

        // kind 1 night mode on or off, 2 a page colour
        void onThemeSelected(String color, int styleChange);

        // bookmark the page shown, or remove its bookmark
        void onBookmarkClicked();

        // a page of the whole book (seek bar)
        void onPageSelected(int index);

        void onPrevPage();

        void onNextPage();

        void onMediaControlButtonClicked(View view);
    }
}
