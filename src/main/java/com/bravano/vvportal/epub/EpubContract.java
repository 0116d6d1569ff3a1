/*
 * Two interfaces for an EPUB reader screen. EpubPresenter supplies index lookups and item totals.
 * EpubView declares the reader operations: opening a book, loading its table of contents,
 * rendering pages into a WebView, moving through chapters, and resource and page queries.
 * EpubViewImpl calls setEpubView on the presenter in its constructor and relays getChapterIndex
 * and getTotalItems back to it.
 */
package com.bravano.vvportal.epub;

import android.graphics.Bitmap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.bravano.vvportal.BasePresenter;
import com.bravano.vvportal.BaseView;
import com.bravano.vvportal.epubx.activity.model.ContentCallback;
import com.bravano.vvportal.epubx.activity.model.PagePosition;
import com.bravano.vvportal.viewer.epub.model.EpubMenuItem;

import java.util.ArrayList;

public interface EpubContract {

    /**
     * The view passes these two calls through unchanged: EpubViewImpl answers getChapterIndex with
     * getIndexOf and its own getTotalItems with this getTotalItems.
     */
    interface EpubPresenter extends BaseView<EpubView> {
        int getIndexOf(int index);
        int getTotalItems();
    }

    /**
     * EpubViewImpl implements most of these by forwarding to a document reader and a page layout
     * helper. Until open has created those, it returns a fixed default such as 0, null, false or
     * an empty string.
     */
    interface EpubView extends BasePresenter {
        void open(int screenWidth, int screenHeight);
        boolean isLoaded();
        void loadToc(int bookId, ArrayList<EpubMenuItem> toc);
        void applyStyle(String basePath);
        void setBookPaths(String bookPath, String bookId, String cachePath, String token);
        void renderPage(String baseDir, String bookPath, boolean isPortrait, boolean loadAds, WebView webView, int pageWidth, int pageHeight, float systemFontSize, String langCode, boolean isContinuous, int initialPage, boolean isReload, int marginLeft, int marginTop);
        void setNightMode(boolean isNight);
        Bitmap loadImage(String imagePath);
        String getChapterTitle(int sectionIndex);
        void scrollToProgress(int sectionIndex, float progress);
        void release();
        void jumpToAnchor(String anchorName);
        String getChapterFileName(int sectionIndex);
        void scrollTo(int sectionIndex, float progress);
        int getChapterCount();
        String getChapterLocalUrl(int sectionIndex);
        boolean hasResource(String resourcePath);
        int getPageCount();
        String getPagePath(int sectionIndex);
        int getPageOffset(int sectionIndex);
        boolean isPaged();
        PagePosition getChapterInfo(int sectionIndex);
        boolean isScrollable();
        PagePosition getChapterForPage(int pageIndex);
        int getCurrentPage();
        int getChapterIndex(int pageIndex);
        int getTotalItems();
        void reset();
        /**
         * In EpubViewImpl the six arguments go, in the same order, to the layout helper's
         * computeBookPages, and the result is 0 before open.
         */
        int findPageIndex(int sectionIndex, int pageIndex, float progress, String anchor, boolean isReverse, int direction);
        String getAnchorHtml(int sectionIndex, boolean isPortrait, String anchor, ContentCallback callback);
        String getChapterHtml(int sectionIndex, String filePath, boolean isPortrait, String language, ContentCallback callback);
        WebResourceResponse loadResource(String basePath, String currentPath, int sectionIndex);
        PagePosition getPageForProgress(int sectionIndex, float progress);
        String getChapterUrl(int sectionIndex);

    }
}
