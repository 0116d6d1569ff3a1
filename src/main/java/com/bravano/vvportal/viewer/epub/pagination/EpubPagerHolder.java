/*
 * Keeps one shared EpubPager together with the reader's EpubState and exposes the pager in terms
 * of global page indexes. Methods that take a pageIndex first map it to a (section, page) position
 * through the loaded window. setReaderSettings has to come before open, prepare, loadAround,
 * applySettings and updateColors, because they read the settings. open sets up the engine and then
 * applies trial limits, colours and layout; release closes the engine and drops the shared
 * instance.
 */
package com.bravano.vvportal.viewer.epub.pagination;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bravano.vvportal.preference.EpubPrefs;
import com.bravano.vvportal.viewer.epub.model.EpubMenuItem;
import com.bravano.vvportal.viewer.epub.model.EpubPageData;
import com.bravano.vvportal.viewer.epub.state.EpubState;
import com.stsepub.EpubToc;
import com.stsepub.ImageValue;
import com.stsepub.LinkValue;

import java.util.ArrayList;

public class EpubPagerHolder {

    //单例 懒加载
    private static volatile EpubPagerHolder instance;
    private EpubPagerHolder() {

    }

    /**
     * Double-checked locking; because instance is volatile, other threads only see a fully built
     * holder.
     */
    public static EpubPagerHolder getInstance() {
        if (instance == null) {
            synchronized (EpubPagerHolder.class) {
                if (instance == null) {
                    instance = new EpubPagerHolder();
                }
            }
        }
        return instance;
    }

    /**
     * Each holder owns its own pager, so getInstance after release returns a fresh pager with no
     * settings.
     */
    private EpubPager pager = new EpubPager();

    private EpubState readerSettings;

    public int parseSection(int section) {
        return pager.parseSection(section);
    }

    public int getPageIndex(EpubPageData position) {
        return pager.getPageIndex(position);
    }

    /**
     * pageIndex is a global index in the loaded window; an index outside it maps to an empty
     * position.
     */
    public Bitmap renderImage(int pageIndex, int width, int height, int imageIndex) {
        EpubPageData position = positionAtPageIndex(pageIndex);
        return pager.renderImage(position.section, position.page, width, height, imageIndex);
    }

    public Bitmap renderPage(int pageIndex, ArrayList<LinkValue> list, ImageValue value) {
        EpubPageData position = positionAtPageIndex(pageIndex);
        return pager.renderPage(position.section, position.page, list, value);
    }

    public EpubPageData positionAtProgress(int section, float progress) {
        return pager.positionAtProgress(section, progress);
    }

    public void setReaderSettings(EpubState settings) {
        readerSettings = settings;
    }

    /**
     * Color.parseColor throws IllegalArgumentException on an unknown colour string; the text
     * colour always comes from the settings.
     */
    public void updateColors(String backColor) {
        pager.setBackColor(Color.parseColor(backColor));
        pager.setFontColor(Color.parseColor(readerSettings.textColor));
        pager.applyColors();
    }

    public void prepare(boolean limited, int limit, EpubPageData position, int range) {
        pager.prepare(limited, limit, position, range, readerSettings);
    }

    public boolean loadAround(EpubPageData position, int range) {
        return pager.loadAround(position, range, readerSettings);
    }

    public int clampSection(int section) {
        return pager.clampSection(section);
    }

    public int getAbsolutePageNumber(EpubPageData position) {
        return pager.getAbsolutePageNumber(position);
    }

    public EpubState getReaderSettings() {
        return readerSettings;
    }

    public boolean open() {
        boolean opened;
        try {
            // Trial mode maps to type 1 and full mode to type 2, and a null file key becomes an
            // empty string.
            int type = readerSettings.trialMode ? 1 : 2;
            String fileKey = readerSettings.fileKey != null ? readerSettings.fileKey : "";
            long fileId = readerSettings.fileId;
            opened = pager.openBook(readerSettings.bookPath, type, fileKey, fileId);
            if (opened) {
                // Trial books are capped at trialPageLimit sections before the layout is applied.
                pager.updateSectionSum(readerSettings.trialMode, readerSettings.trialPageLimit);
                // Night mode forces a black background, while the text colour stays as set.
                updateColors(EpubPrefs.isNightMode() ? "#000000" : readerSettings.pageColor);
                applySettings();
                return opened;
            }
        } catch (Exception e) {
            // Any exception leaves the book unopened and makes open return false.
            e.printStackTrace();
            opened = false;
        }
        return opened;
    }

    public boolean isSectionInRange(int section) {
        return pager.isSectionInRange(section);
    }

    public boolean isLastPage(EpubPageData position) {
        return pager.isLastPage(position);
    }

    public EpubPageData previousSectionStart(int section) {
        return pager.previousSectionStart(section);
    }

    public void applySettings() {
        // In double-page mode each page view gets half the width. Applying settings clears all
        // pagination, so the window stays empty until prepare or loadAround runs.
        int width = readerSettings.doublePage ? readerSettings.pageWidth / 2 : readerSettings.pageWidth;
        pager.setViewSize(width, readerSettings.pageHeight, readerSettings.borderLeftRight, readerSettings.borderTopBottom);
        pager.setFontFilePath(readerSettings.fontFilePath);
        pager.applyFontSettings(readerSettings);
        pager.applySettings();
    }

    public boolean isLoaded(EpubPageData position) {
        return position != null && !position.isEmpty();
    }

    public int getLastPageIndex() {
        return pager.getLastPageIndex();
    }

    public EpubPageData nextSectionStart(int section) {
        return pager.nextSectionStart(section);
    }

    public EpubPageData sectionStart(int section) {
        return pager.sectionStart(section);
    }

    /**
     * Appends one menu item per TOC entry to the existing list, then sets hasMenu from whether the
     * list is non-empty.
     */
    public void loadToc() {
        ArrayList<EpubToc> list = pager.getTocList();
        for (int i = 0; i < list.size(); i++) {
            EpubToc toc = list.get(i);
            readerSettings.menuItems.add(new EpubMenuItem(readerSettings.bookId, toc.m_nPlayOrder, toc.m_nChapter, toc.m_szText,
                    toc.m_szAnchor, toc.m_nLevel));
        }
        readerSettings.hasMenu = !readerSettings.menuItems.isEmpty();
    }

    public int getSectionSum() {
        return pager.getSectionSum();
    }

    public void loadSectionPageCount(int section) {
        // Paginates and caches the section if needed; the count itself is discarded.
        pager.getSectionPageCount(section);
    }

    public int getTotalPages() {
        return pager.getTotalPages();
    }

    public String getPageText(int pageIndex) {
        EpubPageData position = positionAtPageIndex(pageIndex);
        return pager.getPageText(position.section, position.page);
    }

    public int computeCachedPageTotal() {
        return pager.computeCachedPageTotal();
    }

    public EpubPageData positionAtPageIndex(int pageIndex) {
        return pager.positionAtPageIndex(pageIndex);
    }

    public EpubPageData positionAtAbsolutePage(int pageNumber) {
        return pager.positionAtAbsolutePage(pageNumber);
    }

    public void release() {
        // The engine is closed first; a holder reference obtained earlier still points at this
        // closed pager.
        pager.close();
        instance = null;
    }
}
