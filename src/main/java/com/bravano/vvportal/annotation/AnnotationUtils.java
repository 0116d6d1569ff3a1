/*
 * Static helpers used by AnnotationManager: picking a count or index by single mode, copying a
 * PageMark range, and checking a book's restriction.
 */
package com.bravano.vvportal.annotation;

import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.helper.AccessChecker;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.viewer.pdf.model.BookInfo;
import com.bravano.vvportal.viewer.pdf.model.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.model.PageMark;

import java.util.ArrayList;

public class AnnotationUtils {

    /**
     * Returns media when isSingle is true and content otherwise. chooseCount makes the same choice
     * between bookFreePage and bookPage.
     */
    public static int chooseIndex(int content, int media, boolean isSingle) {
        return isSingle ? media : content;
    }

    public static int chooseCount(boolean singleMode, BookInfo pageInfo) {
        return singleMode ? pageInfo.bookFreePage : pageInfo.bookPage;
    }

    /**
     * endIndex is exclusive, so (2,5) yields marks 2, 3 and 4. Equal indices yield one mark rather
     * than an empty list, so (3,3) yields mark 3.
     */
    public static ArrayList<PageMark> subList(ArrayList<PageMark> pageMarks, int startIndex, int endIndex) {
        ArrayList<PageMark> pages = new ArrayList<>();
        if (startIndex == endIndex) {
            pages.add(pageMarks.get(startIndex));
            return pages;
        }
        for (int i = startIndex; i < endIndex; i++) {
            pages.add(pageMarks.get(i));
        }
        return pages;
    }

    public static boolean isAvailable(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, DownloadInfo info) {
        Section perm = ContentDao.getInstance().loadBookWithDetail(mainDatabase, tertiaryDatabase, info.bookId);
        return AccessChecker.isRestricted(perm.hidden, perm.categoryId);
    }
}
