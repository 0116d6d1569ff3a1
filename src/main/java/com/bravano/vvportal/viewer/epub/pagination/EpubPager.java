/*
 * Paginates an EPUB held by the native EPUBNativeClass engine and converts between three ways of
 * naming a page: a (section, page) position, a global index over the currently loaded window of
 * sections, and an absolute number counted over cached section page counts. The engine computes
 * each section's page count on first request, and the count is cached in pageCountCache.
 * applySettings pushes the layout to the engine, clears every cache and lets updateBounds find the
 * first and last readable pages. loadAround then fills pageInfos with consecutive index ranges for
 * the sections around a position. The rendering and text methods parse a section in the engine
 * only when it is not already the engine's current section.
 */
package com.bravano.vvportal.viewer.epub.pagination;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.SparseArray;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.FontSizeCalculator;
import com.bravano.vvportal.net.ApiRequestBuilder;
import com.bravano.vvportal.viewer.epub.model.EpubPageData;
import com.bravano.vvportal.viewer.epub.model.EpubPageRange;
import com.bravano.vvportal.viewer.epub.state.EpubState;
import com.stsepub.Abbreviation;
import com.stsepub.EPUBNativeClass;
import com.stsepub.EpubToc;
import com.stsepub.ImageValue;
import com.stsepub.LinkValue;

import java.util.ArrayList;

public class EpubPager {

    /**
     * Packed ARGB colour of the text, split into channels by applyColors.
     */
    private int fontColor = 0;

    /**
     * Size of one page view in pixels; a section is only paginated when both values are at least
     * fontSize.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * Number of sections, numbered from 1; getSectionPageCount returns 0 for any section outside
     * 1..sectionSum.
     */
    private int sectionSum;
    /**
     * Highest global index of the loaded window, taken from the end page of the highest section in
     * pageInfos; 0 when nothing is loaded.
     */
    private int totalPages;

    private String fontFilePath;

    /**
     * Size sent to the engine, derived through FontSizeCalculator; the three spacing fields below
     * are derived from the unscaled size instead.
     */
    private int fontSize;
    private int backColor;
    private int borderX;
    private int borderY;

    private int lineSpace;
    private int charSpace;
    private int paragraphSpace;

    /**
     * Sum of cached section counts as last computed by computeCachedPageTotal; set back to 0 when
     * settings are applied.
     */
    private int cachedPageTotal;

    /**
     * First page of the first readable section (minRange) and last page of the last readable
     * section (maxRange), set by updateBounds; both stay null until prepare or applySettings has
     * run, and most navigation methods read them.
     */
    private EpubPageData maxRange;
    private EpubPageData minRange;

    /**
     * Loaded window keyed by section number; SparseArray keeps keys ascending, so valueAt(0) is
     * the lowest loaded section and the ranges get consecutive global indexes starting at 1.
     */
    public SparseArray<EpubPageRange> pageInfos = new SparseArray<>();

    /**
     * Page count per section; an entry is only added when the view size was valid, so a missing
     * entry means the section is not paginated yet.
     */
    private SparseArray<Integer> pageCountCache = new SparseArray<>();

    // Moves a position by the given number of pages (negative goes backward), crossing sections
    // and stopping at the first or last readable page.
    private EpubPageData offsetPosition(EpubPageData position, int offset) {
        EpubPageData result = new EpubPageData();
        // Forward case, falling back to maxRange if the offset runs past the end. Example: from
        // page 4 of 5 in section 3 with offset 3, one page remains in section 3 and the offset
        // drops to 2; a section 4 of 6 pages then gives (4, 2, 6).
        if (offset > 0) {
            result.copyFrom(maxRange);
            for (int section = position.section; section <= maxRange.section; section++) {
                int available;
                if (section == position.section) {
                    if (offset <= position.pageCount - position.page) {
                        result.set(position.section, position.page + offset, position.pageCount);
                        return result;
                    }
                    available = position.pageCount - position.page;
                } else {
                    available = getSectionPageCount(section);
                    // Sections without pages, or not paginable at the current size, are skipped
                    // without using up the offset.
                    if (available <= 0) {
                        continue;
                    }
                    if (offset <= available) {
                        result.set(section, offset, available);
                        return result;
                    }
                }
                offset -= available;
            }
            return result;
        }
        // Zero and negative offsets land here; an offset of 0 returns the position unchanged.
        int remaining = offset * -1;
        result.copyFrom(minRange);
        for (int section = position.section; section >= minRange.section; section--) {
            int available;
            if (section == position.section) {
                if (remaining <= position.page - 1) {
                    result.set(position.section, position.page - remaining, position.pageCount);
                    return result;
                }
                available = position.page - 1;
            } else {
                available = getSectionPageCount(section);
                if (available <= 0) {
                    continue;
                }
                if (remaining <= available) {
                    // Counting back from the end of an earlier section: from (3, 2) going back 3,
                    // one page remains in section 3 and remaining drops to 2, so a section 2 of 5
                    // pages gives page 5 - 2 + 1 = 4.
                    result.set(section, available - remaining + 1, available);
                    return result;
                }
            }
            remaining -= available;
        }
        return result;
    }

    // Rebuilds the page ranges of the loaded sections; an existing start or end range keeps
    // the already loaded part at that side.
    private synchronized boolean rebuildPageInfos(int startSection, int endSection, EpubPageRange startInfo,
                                                  EpubPageRange endInfo, EpubState state) {
        int previousTotal = this.totalPages;
        boolean reset;
        boolean prepended;
        // Neither end is loaded: the requested span is built from scratch and reported as a reset.
        if (startInfo == null && endInfo == null) {
            reset = true;
            prepended = false;
        } else if (startInfo != null && endInfo == null) {
            startSection = pageInfos.valueAt(0).section;
            reset = false;
            prepended = false;
        } else if (startInfo == null && endInfo != null) {
            endSection = pageInfos.valueAt(pageInfos.size() - 1).section;
            reset = false;
            prepended = true;
        } else {
            startSection = 0;
            endSection = 0;
            reset = false;
            prepended = false;
        }
        this.totalPages = 0;
        // The window is renumbered from 1, so after a prepend every global index of the previously
        // loaded pages shifts.
        pageInfos.clear();
        int pageOffset = 0;
        for (int section = startSection; section <= endSection; section++) {
            int count = getSectionPageCount(section);
            EpubPageRange info;
            if (count > 0) {
                int firstPage = pageOffset + 1;
                info = new EpubPageRange(section, firstPage, firstPage + count - 1, count);
                pageOffset += count;
            } else {
                // A section without pages still gets a zero range, so loadRange does not see it as
                // a gap.
                info = new EpubPageRange(section, 0, 0, 0);
            }
            pageInfos.put(section, info);
        }
        int size = pageInfos.size();
        // totalPages is the end page of the highest section; if that section has no pages its
        // endPage of 0 makes totalPages 0.
        if (size > 0) {
            EpubPageRange last = pageInfos.valueAt(size - 1);
            if (last != null) {
                this.totalPages = last.endPage;
            }
        }
        if (reset) {
            state.onPagesReset();
        } else if (prepended && (this.totalPages - previousTotal) % 2 == 1) {
            state.onOddPagesPrepended();
        }
        return true;
    }

    /**
     * Makes pageInfos cover the sections of start and end. When both are already loaded, it
     * rebuilds only if a section between them is missing, and otherwise returns false. When either
     * end is missing, the loaded end is passed on so that side is kept. It returns true whenever
     * the ranges were rebuilt.
     */
    private boolean loadRange(EpubPageData start, EpubPageData end, EpubState state) {
        EpubPageRange startInfo = pageInfos.get(start.section);
        EpubPageRange endInfo = pageInfos.get(end.section);
        if (startInfo != null && endInfo != null) {
            boolean hasGap = false;
            for (int section = start.section + 1; section < end.section; section++) {
                if (pageInfos.get(section) == null) {
                    hasGap = true;
                    break;
                }
            }
            if (hasGap) {
                return rebuildPageInfos(start.section, end.section, null, null, state);
            }
            return false;
        }
        return rebuildPageInfos(start.section, end.section, startInfo, endInfo, state);
    }

    // Finds the first and last readable pages of the book.
    private void updateBounds() {
        // Each scanned section is paginated by the engine if not cached; if no section has pages,
        // both bounds stay empty EpubPageData objects.
        EpubPageData first = new EpubPageData();
        for (int section = 1; section <= sectionSum; section++) {
            int count = getSectionPageCount(section);
            if (count > 0) {
                first.set(section, 1, count);
                break;
            }
        }
        minRange = first;
        EpubPageData last = new EpubPageData();
        for (int section = sectionSum; section > 0; section--) {
            int count = getSectionPageCount(section);
            if (count > 0) {
                last.set(section, count, count);
                break;
            }
        }
        maxRange = last;
    }

    /**
     * Guards every native pagination call; an unset zero-size view fails it as long as fontSize is
     * positive.
     */
    private boolean isViewSizeValid() {
        return viewWidth >= fontSize && viewHeight >= fontSize;
    }

    /**
     * Asks the engine to paginate a section at the current view size and caches the count; with an
     * invalid size it returns 0 without caching, so a later call tries again.
     */
    private synchronized int computeSectionPageCount(int section) {
        int count = 0;
        if (isViewSizeValid()) {
            count = EPUBNativeClass.computeEpubPage(viewWidth, this.viewHeight, section);
            pageCountCache.put(section, count);
        }
        return count;
    }

    /**
     * Reads a page of the engine's current section and turns each wordlist entry into one char;
     * the result is an empty string when the engine reports failure.
     */
    private String readPageText(int page) {
        String text = "";
        Abbreviation abbreviation = new Abbreviation();
        if (EPUBNativeClass.getEpubPageString(page, 30, abbreviation)) {
            StringBuilder builder = new StringBuilder();
            for (Integer code : abbreviation.wordlist) {
                builder.append((char) code.intValue());
            }
            text = builder.toString();
        }
        return text;
    }

    public int getSectionSum() {
        return sectionSum;
    }

    /**
     * Clamps a section number into the range from minRange.section to maxRange.section.
     */
    public int clampSection(int section) {
        EpubPageData bound;
        if (section < this.minRange.section) {
            bound = this.minRange;
        } else {
            if (section <= maxRange.section) {
                return section;
            }
            bound = maxRange;
        }
        return bound.section;
    }

    /**
     * The global index is the section's first index plus page - 1, so page 3 of a section starting
     * at 11 gives 13; a section outside the loaded window gives 0.
     */
    public int getPageIndex(EpubPageData position) {
        EpubPageRange info = pageInfos.get(position.section);
        if (info != null) {
            return info.startPage + position.page - 1;
        }
        return 0;
    }

    /**
     * Renders one image of a page into a new width x height ARGB_8888 bitmap; returns null when
     * the page is out of range, the view size is invalid or the image entry is null.
     */
    public synchronized Bitmap renderImage(int section, int page, int width, int height, int imageIndex) {
        Bitmap bitmap = null;
        int count = getSectionPageCount(section);
        if (count > 0 && page <= count) {
            // The engine is already on this section, so it is only moved to the page when needed;
            // the getEpubImage call that follows reads what the engine holds for that page.
            if (EPUBNativeClass.getEpubSectionNum() == section && EPUBNativeClass.getEpubPageSum() > 0) {
                if (EPUBNativeClass.getEpubPageNum() != page) {
                    EPUBNativeClass.getEpubBitmap(page, 0, 0);
                }
                ImageValue value = new ImageValue();
                EPUBNativeClass.getEpubImage(value);
                ImageValue.EpubImage image = value.imglist.get(imageIndex);
                if (image != null) {
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    EPUBNativeClass.renderEpubImage(image.imgkey, bitmap);
                }
            } else if (isViewSizeValid()) {
                parseSection(section);
                EPUBNativeClass.getEpubBitmap(page, 0, 0);
                ImageValue value = new ImageValue();
                EPUBNativeClass.getEpubImage(value);
                ImageValue.EpubImage image = value.imglist.get(imageIndex);
                if (image != null) {
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    EPUBNativeClass.renderEpubImage(image.imgkey, bitmap);
                }
            }
        }
        return bitmap;
    }

    /**
     * Renders a page bitmap, adds its links to list and fills value with its images, using the
     * same current-section check as renderImage to avoid reparsing. Returns null and adds nothing
     * when the page is out of range or the view size is invalid.
     */
    public synchronized Bitmap renderPage(int section, int page, ArrayList<LinkValue> list, ImageValue value) {
        int count = getSectionPageCount(section);
        Bitmap bitmap = null;
        ArrayList<LinkValue> epubLinkList;
        if (count > 0 && page <= count) {
            if (EPUBNativeClass.getEpubSectionNum() == section && EPUBNativeClass.getEpubPageSum() > 0) {
                bitmap = EPUBNativeClass.getEpubBitmap(page, 0, 0);
                epubLinkList = EPUBNativeClass.getEpubLinkList();
                EPUBNativeClass.getEpubImage(value);
            } else if (!isViewSizeValid()) {
                epubLinkList = null;
            } else {
                parseSection(section);
                bitmap = EPUBNativeClass.getEpubBitmap(page, 0, 0);
                epubLinkList = EPUBNativeClass.getEpubLinkList();
                EPUBNativeClass.getEpubImage(value);
            }
        } else {
            epubLinkList = null;
        }
        // Links are appended, so any entries already in the caller's list remain.
        if (epubLinkList != null && !epubLinkList.isEmpty()) {
            list.addAll(epubLinkList);
        }
        return bitmap;
    }

    /**
     * Maps a fraction of a section to a page clamped to 1..count: progress 0.5 over 7 pages rounds
     * 3.5 to page 4. A section without pages yields a copy of minRange.
     */
    public EpubPageData positionAtProgress(int section, float progress) {
        EpubPageData result = new EpubPageData();
        int count = getSectionPageCount(section);
        if (count > 0) {
            int round = Math.round(progress * count);
            if (round < 1) {
                round = 1;
            }
            result.set(section, round > count ? count : round, count);
            return result;
        }
        result.copyFrom(minRange);
        return result;
    }

    /**
     * Parses the section only when the engine is on another one; returns an empty string when the
     * page is out of range or the view size is invalid.
     */
    public synchronized String getPageText(int section, int page) {
        String text = "";
        int count = getSectionPageCount(section);
        if (count > 0 && page <= count) {
            if (EPUBNativeClass.getEpubSectionNum() != section || EPUBNativeClass.getEpubPageSum() <= 0) {
                if (!isViewSizeValid()) {
                    return text;
                }
                parseSection(section);
            }
            text = readPageText(page);
        }
        return text;
    }

    /**
     * Only stores the values; the borders reach the engine on the next applySettings, and the view
     * size on the next pagination or parse.
     */
    public void setViewSize(int viewWidth, int viewHeight, int borderX, int borderY) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.borderX = borderX;
        this.borderY = borderY;
    }

    /**
     * The spacing uses integer division of the raw size: size 24 gives charSpace 4, lineSpace 14
     * and paragraphSpace 34. None of it reaches the engine until applySettings.
     */
    public void applyFontSettings(EpubState state) {
        int size = state.fontSize;
        fontSize = FontSizeCalculator.calculate(size, state.fontSizeFactor);
        int eighth = size / 8;
        charSpace = eighth + 1;
        lineSpace = eighth + 11;
        paragraphSpace = size / 7 + 31;
    }

    public void setFontFilePath(String fontFilePath) {
        this.fontFilePath = fontFilePath;
    }

    /**
     * A limit below the current total caps sectionSum; otherwise the engine's full count is read
     * again, which also lifts an earlier cap.
     */
    public void updateSectionSum(boolean limited, int limit) {
        if (limited && limit < sectionSum) {
            sectionSum = limit;
            return;
        }
        sectionSum = EPUBNativeClass.getEpubSectionSum();
    }

    /**
     * The order matters: the bounds depend on the section count, and the load needs the bounds.
     */
    public synchronized void prepare(boolean limited, int limit, EpubPageData position, int range, EpubState state) {
        updateSectionSum(limited, limit);
        updateBounds();
        loadAround(position, range, state);
    }

    /**
     * Loads from range pages before to range pages after the position, each end stopping at the
     * book's bounds; returns whether pageInfos was rebuilt.
     */
    public boolean loadAround(EpubPageData position, int range, EpubState state) {
        return loadRange(offsetPosition(position, range * -1), offsetPosition(position, range), state);
    }

    /**
     * Creates the engine instance before setting file info and opening the file; on failure it
     * closes the engine and returns false.
     */
    public boolean openBook(String path, int type, String fileKey, long fileId) {
        EPUBNativeClass.CreateStsEpubDocInstance();
        String safetyKey;
        String fileSecret;
        // For type 2 the given key is replaced by the member identifier and the secret comes from
        // ApiRequestBuilder.signSingle over the file id; other types use the given key as their
        // secret too.
        if (type == 2) {
            safetyKey = DemoTool.socialEIrelia(new int[]{0, 0, 0, 0, 0, 0, 0});
            fileKey = VVPApplication.instance.member.identifier;
            fileSecret = ApiRequestBuilder.signSingle(String.valueOf(fileId));
        } else {
            safetyKey = DemoTool.socialEIrelia(new int[]{0, 0, 0, 0, 0, 0, 0});
            fileSecret = fileKey;
        }
        EPUBNativeClass.setSafetyFileInfo(safetyKey, fileKey, fileSecret);
        if (EPUBNativeClass.openEpubFile(path)) {
            // The engine's full section count; callers can cap it afterwards through
            // updateSectionSum.
            sectionSum = EPUBNativeClass.getEpubSectionSum();
            return true;
        }
        close();
        return false;
    }

    // Page number counted from the first readable page; stops early at a section not yet paginated.
    public int getAbsolutePageNumber(EpubPageData position) {
        int section = minRange.section;
        int pages = 0;
        // Example: with minRange in section 1 and 10 and 8 pages cached for sections 1 and 2,
        // position (3, 4) gives 22.
        for (; section < position.section; section++) {
            Integer count = pageCountCache.get(section);
            if (count == null) {
                return pages;
            }
            pages += count.intValue();
        }
        return pages + position.page;
    }

    /**
     * Pushes the stored layout to the engine, then drops all pagination, since every cached count
     * depends on it; updateBounds runs last so the bounds are found with the new settings.
     */
    public synchronized void applySettings() {
        EPUBNativeClass.setFontFilePath(fontFilePath);
        EPUBNativeClass.setEpubFontSize(fontSize);
        EPUBNativeClass.setEpubCharSpace(charSpace);
        EPUBNativeClass.setEpubLineSpace(lineSpace);
        EPUBNativeClass.setEpubParagraphSpace(paragraphSpace);
        EPUBNativeClass.setEpubBorder(borderX, borderY);
        EPUBNativeClass.setEpubParseLink(true);
        EPUBNativeClass.setEpubLinkColor(32, 89, 255, 255);
        EPUBNativeClass.freeEpubPage();
        EPUBNativeClass.clearSection();
        pageCountCache.clear();
        // With pageInfos empty, the next loadAround rebuilds the window from scratch and reports a
        // reset.
        pageInfos.clear();
        totalPages = 0;
        cachedPageTotal = 0;
        updateBounds();
    }

    public boolean isSectionInRange(int section) {
        return section >= minRange.section && section <= maxRange.section;
    }

    public void applyColors() {
        // The engine takes each colour as separate red, green, blue and alpha values.
        EPUBNativeClass.setEpubFontColor(Color.red(fontColor), Color.green(fontColor), Color.blue(fontColor), Color.alpha(fontColor));
        EPUBNativeClass.setEpubBackColor(Color.red(backColor), Color.green(backColor), Color.blue(backColor), Color.alpha(backColor));
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    /**
     * True only on the exact last readable page; null gives false.
     */
    public boolean isLastPage(EpubPageData position) {
        return position != null && position.section == maxRange.section && position.page == maxRange.page;
    }

    public ArrayList<EpubToc> getTocList() {
        return EPUBNativeClass.getEpubTocList();
    }

    public void setBackColor(int backColor) {
        this.backColor = backColor;
    }

    public int getTotalPages() {
        return totalPages;
    }

    /**
     * A cached count is returned without touching the engine; otherwise the section is paginated
     * now.
     */
    public int getSectionPageCount(int section) {
        if (section > 0 && section <= sectionSum) {
            Integer count = pageCountCache.get(section);
            if (count != null) {
                return count;
            }
            return computeSectionPageCount(section);
        }
        return 0;
    }

    /**
     * 0 when the last readable section is outside the loaded window.
     */
    public int getLastPageIndex() {
        return getPageIndex(maxRange);
    }

    /**
     * Reverses getPageIndex by a linear scan of the window; returns an empty EpubPageData when no
     * loaded range holds the index.
     */
    public EpubPageData positionAtPageIndex(int pageIndex) {
        EpubPageData result = new EpubPageData();
        int size = pageInfos.size();
        for (int index = 0; index < size; index++) {
            EpubPageRange info = pageInfos.valueAt(index);
            if (info != null && info.startPage <= pageIndex && pageIndex <= info.endPage) {
                result.set(info.section, pageIndex - info.startPage + 1, info.pageCount);
                return result;
            }
        }
        return result;
    }

    /**
     * Counts every section paginated so far, not just the loaded window.
     */
    public int computeCachedPageTotal() {
        int total = 0;
        for (int index = 0; index < pageCountCache.size(); index++) {
            total += pageCountCache.valueAt(index).intValue();
        }
        cachedPageTotal = total;
        return cachedPageTotal;
    }

    /**
     * Reverses getAbsolutePageNumber: with 10 and 8 pages cached, page 15 passes section 1 (pages
     * 1 to 10) and lands on (2, 5, 8). The result is empty at the first uncached section or past
     * maxRange.
     */
    public EpubPageData positionAtAbsolutePage(int pageNumber) {
        EpubPageData result = new EpubPageData();
        int section = minRange.section;
        int pagesBefore = 0;
        while (section <= maxRange.section) {
            Integer count = pageCountCache.get(section);
            if (count == null) {
                return result;
            }
            int intValue = count;
            int pagesThrough = pagesBefore + intValue;
            if (pageNumber <= pagesThrough) {
                result.set(section, pageNumber - pagesBefore, intValue);
                return result;
            }
            section++;
            pagesBefore = pagesThrough;
        }
        return result;
    }

    /**
     * Makes the section the engine's current one and lays it out at the view size; the returned
     * count does not go into pageCountCache.
     */
    public synchronized int parseSection(int section) {
        EPUBNativeClass.setEpubSectionNum(section);
        EPUBNativeClass.parseEpubPage(viewWidth, this.viewHeight);
        return EPUBNativeClass.getEpubPageSum();
    }

    public synchronized void close() {
        // Frees the engine's kept pages, text data and document, in that order.
        EPUBNativeClass.preClearKeepedEpubPage();
        EPUBNativeClass.freeTextInfo();
        EPUBNativeClass.freeEpub();
    }

    /**
     * Returns page 1 of the nearest earlier section with pages. At or below the first readable
     * section it returns minRange, and above the last one it returns maxRange, which is that
     * section's last page. The result is empty if no earlier section has pages.
     */
    public EpubPageData previousSectionStart(int section) {
        EpubPageData result = new EpubPageData();
        EpubPageData bound;
        if (section <= this.minRange.section) {
            bound = this.minRange;
        } else {
            if (maxRange.section >= section) {
                for (int previous = section - 1; previous > 0; previous--) {
                    int count = getSectionPageCount(previous);
                    if (count > 0) {
                        result.set(previous, 1, count);
                        return result;
                    }
                }
                return result;
            }
            bound = maxRange;
        }
        result.copyFrom(bound);
        return result;
    }

    /**
     * Returns page 1 of the nearest later section with pages. At or past the last readable section
     * it returns maxRange, its last page, and before the first one it returns minRange. The result
     * is empty if no later section has pages.
     */
    public EpubPageData nextSectionStart(int section) {
        EpubPageData result = new EpubPageData();
        EpubPageData bound;
        if (section >= maxRange.section) {
            bound = maxRange;
        } else {
            if (section >= minRange.section) {
                int lastSection = maxRange.section;
                for (int next = section + 1; next <= lastSection; next++) {
                    int count = getSectionPageCount(next);
                    if (count > 0) {
                        result.set(next, 1, count);
                        return result;
                    }
                }
                return result;
            }
            bound = minRange;
        }
        result.copyFrom(bound);
        return result;
    }

    /**
     * Page 1 of the section, or an empty position when the section has no pages.
     */
    public EpubPageData sectionStart(int section) {
        EpubPageData result = new EpubPageData();
        int count = getSectionPageCount(section);
        if (count > 0) {
            result.set(section, 1, count);
        }
        return result;
    }
}
