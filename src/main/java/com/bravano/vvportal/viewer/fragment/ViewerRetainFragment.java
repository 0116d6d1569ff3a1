/*
 * Holds viewer objects and cached data in a fragment kept across activity recreation, because
 * setRetainInstance(true) is called in onCreate. The activity stores search results, per-page
 * rectangles and the viewer modules here, then reads them back after recreation. clearCache
 * empties only the search results and page rectangles; the module references stay until replaced.
 */
package com.bravano.vvportal.viewer.fragment;

import android.content.Context;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Pair;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.download2.FileDownloadTask;
import com.bravano.vvportal.search.SearchGroup;
import com.bravano.vvportal.search.highlight.HighlightedHit;
import com.bravano.vvportal.search.view.SearchView;
import com.bravano.vvportal.viewer.epub.EpubOpenTask;
import com.bravano.vvportal.viewer.epub.EpubPageSaveTask;
import com.bravano.vvportal.viewer.pdf.PageDataLoader;
import com.bravano.vvportal.viewer.video.VideoPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewerRetainFragment extends BaseFragment {

    /**
     * data
     * */
    private Pair<List<HighlightedHit>, Map<Integer, SearchGroup>> searchResults;
    /**
     * Keyed by absolute page index; created on the first putPageRect and set back to null by
     * clearCache.
     */
    private Map<Integer, Pair<RectF, HashMap<Integer, RectF>>> pageRects;

    /**
     * module
     * */
    private PageDataLoader pdfViewer;
    private VideoPlayer videoPlayer;
    private FileDownloadTask bookInfo;
    private SearchView searchView;
    private EpubOpenTask epubRenderer;
    private EpubPageSaveTask epubPageView;


    /**
     * Returns null both when no map exists yet and when that page index has no entry.
     */
    public Pair<RectF, HashMap<Integer, RectF>> getPageRect(int absIndex) {
        return pageRects != null ? pageRects.get(absIndex) : null;
    }

    public void releaseCache() {
        clearCache();
    }

    public void setSearchResults(Pair<List<HighlightedHit>, Map<Integer, SearchGroup>> searchResults) {
        this.searchResults = searchResults;
    }

    public void putPageRect(Pair<RectF, HashMap<Integer, RectF>> pageRect, int absIndex) {
        if (pageRects == null) {
            pageRects = new HashMap<>();
        }
        // A second put for the same index replaces the earlier pair.
        pageRects.put(absIndex, pageRect);
    }

    public void setBookInfo(FileDownloadTask bookInfo) {
        this.bookInfo = bookInfo;
    }

    public void setSearchView(SearchView searchView) {
        this.searchView = searchView;
    }

    public void setEpubPageView(EpubPageSaveTask epubPageView) {
        this.epubPageView = epubPageView;
    }

    public void setEpubRenderer(EpubOpenTask epubRenderer) {
        this.epubRenderer = epubRenderer;
    }

    public void setPdfViewer(PageDataLoader pdfViewer) {
        this.pdfViewer = pdfViewer;
    }

    public void setVideoPlayer(VideoPlayer videoPlayer) {
        this.videoPlayer = videoPlayer;
    }

    public Pair<List<HighlightedHit>, Map<Integer, SearchGroup>> getSearchResults() {
        return searchResults;
    }

    /**
     * The search result list and map are emptied in place before the references are dropped, so
     * any other holder of the same objects sees them empty too. Calling it twice is harmless,
     * since each part is null-checked.
     */
    public void clearCache() {
        if (searchResults != null) {
            if (searchResults.first != null) {
                searchResults.first.clear();
            }
            if (searchResults.second != null) {
                searchResults.second.clear();
            }
            searchResults = null;
        }
        if (pageRects != null) {
            pageRects.clear();
            pageRects = null;
        }
    }

    public PageDataLoader getPdfViewer() {
        return pdfViewer;
    }

    public VideoPlayer getVideoPlayer() {
        return videoPlayer;
    }

    public SearchView getSearchView() {
        return searchView;
    }

    public EpubOpenTask getEpubRenderer() {
        return epubRenderer;
    }

    public FileDownloadTask getBookInfo() {
        return bookInfo;
    }

    public EpubPageSaveTask getEpubPageView() {
        return epubPageView;
    }

    @Override
    protected void onAttachContext(Context context) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and every object it holds, alive when the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
