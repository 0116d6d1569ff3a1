/*
 * Adapts an EpubDocument reader and a PageLayoutHelper to the EpubView contract, so the presenter
 * side reaches them only through this class. open must run first because it creates both helpers,
 * once each; until then nearly every method returns a fixed default instead of failing. After
 * setBookPaths opens a book, renderPage collects the section paths and hands them, with the
 * WebView and page geometry, to the layout helper. Later page and chapter queries read the section
 * records that helper keeps. Callers pass 1-based chapter numbers, while the helper's section
 * records are indexed from 0.
 */
package com.bravano.vvportal.epub;

import android.graphics.Bitmap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.bravano.vvportal.epubx.activity.model.ContentCallback;
import com.bravano.vvportal.epubx.activity.model.PagePosition;
import com.bravano.vvportal.epubx.content.EpubDocument;
import com.bravano.vvportal.epubx.content.PageLayoutHelper;
import com.bravano.vvportal.helper.HexUtils;
import com.bravano.vvportal.viewer.epub.model.EpubMenuItem;
import com.bravano.vvportal.viewer.epub.model.EpubPageRange;
import com.stsepub.EpubToc;

import java.util.ArrayList;

public class EpubViewImpl implements EpubContract.EpubView {

    public static final String TAG = "b";
    /**
     * Set once in the constructor, which also registers this object with the presenter, so the two
     * hold each other from construction on.
     */
    private final EpubContract.EpubPresenter presenter;
    private EpubDocument reader = null;
    private PageLayoutHelper contentCache = null;
    /**
     * Built on the first renderPage call and reused by every later call, even if isContinuous or
     * initialPage change.
     */
    private ArrayList<String> pageUrls = null;
    private String currentUrl = "";

    public EpubViewImpl(EpubContract.EpubPresenter presenter) {
        this.presenter = presenter;
        presenter.setEpubView(this);
    }

    @Override
    public int findPageIndex(int sectionIndex, int offset, float pageWidth, String anchorId, boolean isVertical, int direction) {
        if (contentCache != null)
            return contentCache.computeBookPages(sectionIndex, offset, pageWidth, anchorId, isVertical, direction);
        return 0;
    }

    @Override
    public WebResourceResponse loadResource(String basePath, String currentPath, int sectionIndex) {
        if (reader != null)
            return reader.interceptRequest(basePath, currentPath, sectionIndex);
        return null;
    }

    /**
     * chapterIndex is 1-based, so section chapterIndex - 1 is looked up; a section with no pages
     * yields null. The formula equals Math.round(progress * maxPages + 0.4). With 10 pages,
     * progress 0.35 gives (17.5 + 2) / 5 = 3.9, which rounds to page 4; progress 0 gives 0.4,
     * which rounds to 0 and is clamped up to 1.
     */
    @Override
    public PagePosition getPageForProgress(int chapterIndex, float progress) {
        if (contentCache != null) {
            int maxPages = contentCache.getSectionPageCount(chapterIndex - 1);
            if (maxPages > 0) {
                int pageNum = Math.round((progress * maxPages * 5.0F + 2.0F) / 5.0F);
                if (pageNum < 1)
                    pageNum = 1;
                else if (pageNum > maxPages)
                    pageNum = maxPages;
                return new PagePosition(chapterIndex, pageNum, maxPages);
            }
        }

        return null;
    }

    /**
     * Joins the reader's file URL prefix with the section's base directory. When that directory is
     * null or empty, the bare prefix is returned; before open the result is an empty string.
     */
    @Override
    public String getChapterUrl(int direction) {
        String fileName;
        if (reader != null) {
            fileName = reader.getBaseDir(direction);
            return fileName != null && !fileName.isEmpty() ? reader.getFileUrlPrefix() + fileName : reader.getFileUrlPrefix();
        }
        return "";
    }

    @Override
    public String getChapterHtml(int chapterIndex, String rawHtml, boolean isVertical, String isPreload, ContentCallback callback) {
        if (reader != null)
            return reader.buildPageFromFile(chapterIndex, rawHtml, isVertical, false, isPreload, callback);
        return "";
    }

    @Override
    public String getAnchorHtml(int chapterIndex, boolean isVertical, String isPreload, ContentCallback callback) {
        if (reader != null)
            return reader.buildPageFromSection(chapterIndex, isVertical, false, isPreload, callback);
        return "";
    }

    @Override
    public void subscribe() {

    }

    @Override
    public void open(int screenWidth, int screenHeight) {
        if (reader == null)
            reader = new EpubDocument(screenWidth, screenHeight);

        if (contentCache == null)
            contentCache = new PageLayoutHelper();
    }

    /**
     * Appends one EpubMenuItem per reader table-of-contents entry to the caller's list without
     * clearing it, so a second call adds the entries again. Each entry's text is rewritten in
     * place on the reader's own EpubToc object before it is copied into the menu item.
     */
    @Override
    public void loadToc(int bookId, ArrayList<EpubMenuItem> toc) {
        ArrayList<EpubToc> tocList;
        EpubToc item;
        String title;

        if (reader != null) {
            tocList = reader.getTocList();
            if (tocList != null) {

                for (int i = 0; i < tocList.size(); i++) {
                    item = tocList.get(i);
                    // Fallback title for an entry with no text, built from its 1-based position,
                    // so the third entry carries the number 3.
                    title = "\u7b2c" + (i + 1) + "\u7ae0";
                    if (item.m_szText != null) {
                        // Spaces are trimmed before HexUtils.decode sees the text, and the decoded
                        // result replaces the fallback title.
                        item.m_szText = reader.trimSpaces(item.m_szText);
                        title = HexUtils.decode(item.m_szText);
                    }
                    item.m_szText = title;
                    toc.add(new EpubMenuItem(bookId, item.m_nPlayOrder, item.m_nChapter, item.m_szText, item.m_szAnchor, item.m_nLevel));
                }
            }
        }
    }

    @Override
    public void applyStyle(String basePath) {
        if (reader != null)
            reader.setSectionByPath(basePath);
    }

    @Override
    public void setBookPaths(String bookPath, String bookId, String cachePath, String rendition) {
        if (reader != null)
            reader.openBook(bookPath, bookId, cachePath, rendition);
    }

    /**
     * Uses contentCache without a null check whenever reader is set; this holds because open
     * always creates the two together.
     */
    @Override
    public void renderPage(String baseDir, String bookPath, boolean isPortrait, boolean loadAds, WebView view, int pageWidth, int pageHeight, float systemFontSize, String langCode, boolean isContinuous, int initialPage, boolean isReload, int marginLeft, int marginTop) {
        int readDir;

        if (reader != null) {
            // Only the first call chooses the paths. In continuous mode, with initialPage inside
            // the list, just the first initialPage paths are kept: 10 paths and initialPage 3 keep
            // paths 0 to 2, and initialPage 0 keeps none. Otherwise the reader's list is used
            // whole, and it may be null.
            if (pageUrls == null) {
                pageUrls = new ArrayList<String>();
                ArrayList<String> sectionPaths = reader.getSectionPaths2();

                if (isContinuous && sectionPaths != null && initialPage < sectionPaths.size()) {
                    for (int i = 0; i < sectionPaths.size() && i < initialPage; i++) {
                        String path = sectionPaths.get(i);
                        pageUrls.add(path);
                    }
                } else
                    pageUrls = sectionPaths;
            }

            currentUrl = bookPath;
            readDir = reader.getReadDirection();
            contentCache.setSource(isReload, reader);
            contentCache.init(view, pageWidth, pageUrls, readDir, isPortrait, loadAds, pageHeight, systemFontSize, langCode, marginLeft, marginTop, baseDir);
        }
    }

    @Override
    public void setNightMode(boolean isNight) {
        if (contentCache != null)
            contentCache.reloadLayout(isNight);
    }

    @Override
    public Bitmap loadImage(String baseDir) {
        if (reader != null)
            return reader.loadImage(baseDir);
        return null;
    }

    @Override
    public String getChapterTitle(int direction) {
        if (reader != null)
            return reader.getSectionHtml(direction);
        return "";
    }

    @Override
    public void unsubscribe() {

    }

    @Override
    public void scrollToProgress(int sectionIndex, float progress) {
        if (contentCache != null)
            contentCache.applyTextLayout(true, false, sectionIndex, progress);
    }

    /**
     * Closes the reader and releases the layout helper but keeps both references, so a later open
     * sees them as non-null and does not build new ones.
     */
    @Override
    public void release() {
        if (reader != null)
            reader.close();
        if (contentCache != null)
            contentCache.release();
    }

    @Override
    public void jumpToAnchor(String anchorId) {
        if (contentCache != null)
            contentCache.applyFontFamily(true, -1, anchorId);
    }

    @Override
    public String getChapterFileName(int sectionIndex) {
        if (reader != null)
            return reader.gotoSection(sectionIndex);
        return "";
    }

    @Override
    public void scrollTo(int sectionIndex, float progress) {
        if (contentCache != null)
            contentCache.applyFontLayout(true, sectionIndex, progress);
    }

    @Override
    public int getChapterCount() {
        if (reader != null)
            return reader.getSectionNum();
        return 0;
    }

    @Override
    public String getChapterLocalUrl(int sectionIndex) {
        String fileName;
        if (reader != null) {
            fileName = reader.getBaseDir(sectionIndex);
            return fileName != null && !fileName.isEmpty() ? reader.getResourcePrefix() + fileName : reader.getResourcePrefix();
        }
        return "";
    }

    @Override
    public boolean hasResource(String resourcePath) {
        if (reader != null)
            return reader.isPathBlocked(resourcePath);
        return false;
    }

    /**
     * Returns the reader's read direction, the same value renderPage passes to the layout helper
     * as readDir. Before open the result is 1, not 0.
     */
    @Override
    public int getPageCount() {
        if (reader != null)
            return reader.getReadDirection();
        return 1;
    }

    @Override
    public String getPagePath(int sectionIndex) {
        if (reader != null)
            return reader.getChapterTitle(sectionIndex);
        return "";
    }

    @Override
    public boolean isLoaded() {
        if (reader != null)
            return reader.isRenditionLayout();
        return false;
    }

    /**
     * Takes a 1-based chapter number and returns the page count the layout helper holds for
     * section chapterIndex - 1, or 0 before open.
     */
    @Override
    public int getPageOffset(int sectionIndex) {
        if (contentCache != null)
            return contentCache.getSectionPageCount(sectionIndex - 1);
        return 0;
    }

    @Override
    public boolean isPaged() {
        if (reader != null)
            return reader.hasAudio();
        return false;
    }

    /**
     * Also 1-based: the record for section chapterIndex - 1 supplies the start and end pages. Null
     * comes back when the helper has no record, or before open.
     */
    @Override
    public PagePosition getChapterInfo(int chapterIndex) {
        if (contentCache != null) {
            EpubPageRange range = contentCache.getSectionRecord(chapterIndex - 1);
            if (range != null)
                return new PagePosition(chapterIndex, range.startPage, range.endPage);
        }

        return null;
    }

    @Override
    public boolean isScrollable() {
        if (reader != null)
            return reader.hasVideo();
        return false;
    }

    /**
     * Scans section records in order and stops at the first null record, so sections after a gap
     * are never checked. For a record spanning pages 20 to 29, page 23 yields section + 1 as the
     * chapter and 23 - 20 + 1 = 4 as the page within it. With no match, or before open, the
     * freshly constructed PagePosition comes back unchanged.
     */
    @Override
    public PagePosition getChapterForPage(int pageIndex) {
        PagePosition result = new PagePosition();
        if (contentCache != null) {
            int totalItems = contentCache.getSectionCount();

            for (int i = 0; i < totalItems; i++) {
                EpubPageRange range = contentCache.getSectionRecord(i);
                if (range == null)
                    break;

                if (pageIndex >= range.startPage && pageIndex <= range.endPage) {
                    result.set(range.section + 1, pageIndex - range.startPage + 1, range.pageCount);
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public int getCurrentPage() {
        if (reader != null)
            return reader.getSectionCount();
        return 0;
    }

    @Override
    public int getChapterIndex(int index) {
        return presenter.getIndexOf(index);
    }

    @Override
    public int getTotalItems() {
        return presenter.getTotalItems();
    }

    /**
     * Only tells the layout helper to finish computing; the reader and the cached pageUrls are
     * left as they are.
     */
    @Override
    public void reset() {
        if (contentCache != null)
            contentCache.finishComputing();
    }
}
