package com.bravano.vvportal.search.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.search.PdfSearchHelper;
import com.bravano.vvportal.search.SearchGroup;
import com.bravano.vvportal.search.database.ContentDatabase;
import com.bravano.vvportal.search.database.ContentDbManager;
import com.bravano.vvportal.search.database.ContentSearcher;
import com.bravano.vvportal.search.highlight.HighlightedHit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The PDF reader's full-text search panel: a search field and the list of hits (page and the line with the
 * word highlighted). The search runs over the book's page-text index, up to the last page the reader may show.
 */
public class SearchView extends LinearLayout {

    public interface SearchListener {
        void onSearchResults(List<HighlightedHit> hits, Map<Integer, SearchGroup> groups);

        void onSearchResultClick(int pageNo);
    }

    private final EditText input;
    private final ListView resultList;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SearchListener listener;
    private int bookId;
    private int maxPage;
    private List<HighlightedHit> hits = new ArrayList<>();

    public SearchView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        input = new EditText(context);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                search(input.getText().toString());
                return true;
            }
            return false;
        });
        addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        resultList = new ListView(context);
        resultList.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null && position < hits.size()) listener.onSearchResultClick(hits.get(position).pageNo);
        });
        addView(resultList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The book to search and the last page that may be searched (the trial limit or the page count). */
    public void setBook(int bookId, int maxPage, SearchListener listener) {
        this.bookId = bookId;
        this.maxPage = maxPage;
        this.listener = listener;
    }

    public void search(final String text) {
        if (text == null || text.trim().isEmpty()) return;
        final String key = text.trim();
        VVPApplication.instance.executor.execute(() -> {
            final Pair<List<HighlightedHit>, Map<Integer, SearchGroup>> result = searchBook(bookId, maxPage, key);
            handler.post(() -> showResults(result));
        });
    }

    /** Finds {@code key} in the book's page-text index; the hits, and the page groups by page number. */
    public static Pair<List<HighlightedHit>, Map<Integer, SearchGroup>> searchBook(int bookId, int maxPage, String key) {
        String userId = VVPApplication.instance.member == null ? "" : String.valueOf(VVPApplication.instance.member.id);
        ContentDbManager manager = new ContentDbManager(CacheFileUtils.getSearchContentDb(bookId).getAbsolutePath());
        List<SearchGroup> groups;
        try {
            ContentDatabase db = manager.openDatabase(DemoTool.getSearchData(bookId, userId));
            groups = ContentSearcher.getInstance().searchContent(db, key, maxPage);
        } finally {
            manager.release();
        }
        List<HighlightedHit> found = PdfSearchHelper.searchPages(groups, Pattern.quote(key), Color.RED);
        Map<Integer, SearchGroup> byPage = new HashMap<>();
        for (SearchGroup group : groups) byPage.put(group.position, group);
        return Pair.create(found, byPage);
    }

    private void showResults(Pair<List<HighlightedHit>, Map<Integer, SearchGroup>> result) {
        hits = result.first;
        List<CharSequence> rows = new ArrayList<>();
        for (HighlightedHit hit : hits) {
            rows.add(new android.text.SpannableStringBuilder(hit.pageNo + "  ").append(hit.text));
        }
        resultList.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows));
        if (listener != null) listener.onSearchResults(result.first, result.second);
    }
}
