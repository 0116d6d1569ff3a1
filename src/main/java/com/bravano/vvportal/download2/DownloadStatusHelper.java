/*
 * Answers whether a book's files are ready to open, and posts load-state events on EventBus.
 * checkResourceReady picks a check by item type. Type zero needs the cached page marker and the
 * first few merged page images. Type one needs the big auth file plus a PDF whose name depends on
 * whether the section is restricted. Types four and thirteen look at the course cover, and every
 * other type counts as not ready. postDownloadEvent uses the DownloadInfo's open flag so that one
 * event is posted per time the flag is set.
 */
package com.bravano.vvportal.download2;

import android.text.TextUtils;

import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.database.ContentDao2;
import com.bravano.vvportal.helper.AccessChecker;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.helper.PageLayout;
import com.bravano.vvportal.loading.model.PdfLoadState;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.util.ItemTypes;
import com.bravano.vvportal.viewer.pdf.model.BookInfo;
import com.bravano.vvportal.viewer.pdf.model.DownloadInfo;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * 下载状态支持
 */
public class DownloadStatusHelper {

    public static void postDownloadDone(DownloadInfo downloadInfo) {
        postDownloadEvent(downloadInfo, false);
    }

    public static void postDownloadEvent(DownloadInfo downloadInfo, boolean isExceptionHappened) {
        // The flag is cleared before posting, so later calls post nothing until other code sets it
        // again.
        if (downloadInfo.openFlag) {
            downloadInfo.openFlag = false;
            EventBus.getDefault().post(new PdfLoadState(downloadInfo, isExceptionHappened));
        }
    }

    /**
     * 检查文件是否存在 存在返回true
     *
     * @param mainDB     main DB
     * @param tertiaryDB tertiary DB
     * @param bookId     书id
     * @return 返回是否有足够的缓存文件
     */
    private static boolean hasAllPageFiles(MainDatabase mainDB, TertiaryDatabase tertiaryDB, int bookId) {
        // Queried before the null checks below and combined into the result at the end.
        boolean dbHasFile = PageLayout.hasCachedPageFile(bookId, 1);

        BookInfo book = ContentDao2.getInstance().queryBookInfo(tertiaryDB, bookId);
        Section section = ContentDao.getInstance().loadBookWithDetail(mainDB, tertiaryDB, bookId);

        // A missing book or section row means the book is not ready.
        if (book == null) return false;
        if (section == null) return false;

        // At most three pages are checked. Restricted sections cap the count at the free page
        // count, and others at the total page count; a 2-page book checks pages 1 and 2.
        int pageLimit = 3;

        boolean isRestricted = AccessChecker.isRestricted(section.hidden, section.categoryId);
        if (isRestricted) {
            if (book.bookFreePage <= pageLimit) {
                pageLimit = book.bookFreePage;
            }
        } else {
            if (book.bookPage <= pageLimit) {
                pageLimit = book.bookPage;
            }
        }

        boolean hasAllFileOnDisk = true;
        // With a limit of zero or less the loop does not run, and the disk check passes.
        for (int page = 1; page <= pageLimit; page++) {
            File imgFile = CacheFileUtils.getMergeFile(book.bookId, page, book.bookBigPdfUrl);
            if (!imgFile.exists()) {
                hasAllFileOnDisk = false;
                break;
            }
        }

        return dbHasFile && hasAllFileOnDisk;
    }

    /**
     * 判断book下载完并且能打开的全部文件是否存在
     *
     * @param tertiaryDB tertiary DB
     * @param bookId     课程id
     * @param itemType 课程类型
     *
     */
    public static boolean isResourceReady(MainDatabase mainDB, TertiaryDatabase tertiaryDB, int bookId, int itemType) {
        // Passes false for isAudio, so a course that names a cover must have that cover on disk.
        return checkResourceReady(mainDB, tertiaryDB, bookId, itemType,false);
    }
    /**
     * 判断book下载完并且能打开的全部文件是否存在
     * 可以允许coverme字段为空
     */
    public static boolean checkResourceReady(MainDatabase mainDB, TertiaryDatabase tertiaryDB, int bookId, int itemType,boolean isAudio) {
        boolean isAllFileOnDisk;
        try {
            if (ItemTypes.isTypeZero(itemType)) {
                isAllFileOnDisk = hasAllPageFiles(mainDB, tertiaryDB, bookId);
            } else if (ItemTypes.isTypeOne(itemType)) {
                isAllFileOnDisk = isDecodedReady(mainDB, tertiaryDB, bookId);
            } else if (ItemTypes.isTypeFour(itemType)||ItemTypes.isTypeThirteen(itemType)) {
                isAllFileOnDisk = isFileReady(tertiaryDB, bookId,isAudio);
            } else if (ItemTypes.isTypeEleven(itemType)) {
                isAllFileOnDisk = false;
            } else {
                isAllFileOnDisk = false;
            }
            return isAllFileOnDisk;
        } catch (Exception e) {
            // Any error from the database or file checks ends as false instead of reaching the
            // caller.
            ErrorLogger.log(e);
            return false;
        }
    }

    private static boolean isFileReady(TertiaryDatabase tertiaryDB, int bookId,boolean isAudio) {
        final String coverUrl = ContentDao2.getInstance().queryCourseCoverUrl(tertiaryDB, bookId);

        // Audio needs only a non-null cover URL and does not check the disk. Otherwise, a named
        // cover must exist, and an empty or missing cover passes.
        if(isAudio){
            if(coverUrl==null)return false;
        }else{
            if (!TextUtils.isEmpty(coverUrl)) {
                File fileUrl = CacheFileUtils.getBookFileByName(bookId, coverUrl);
                if (fileUrl == null || !fileUrl.exists()) return false;
            }
        }

        return true;
    }

    private static boolean isEncryptedReady(MainDatabase mainDB, TertiaryDatabase tertiaryDB, int bookId) {
        Section section = ContentDao.getInstance().loadBookWithDetail(mainDB, tertiaryDB, bookId);
        // Returns the section's restriction flag; isDecodedReady uses it to choose which PDF name
        // to check.
        boolean isRestricted = AccessChecker.isRestricted(section.hidden, section.categoryId);
        return isRestricted;
    }

    private static boolean isDecodedReady(MainDatabase mainDB, TertiaryDatabase tertiaryDB, int bookId) {
        boolean isEncrypted = isEncryptedReady(mainDB, tertiaryDB, bookId);
        // Restricted books check the first PDF named in the book row; others check the big PDF URL
        // queried from the database. Both need the big auth file.
        if (isEncrypted) {
            BookInfo book = ContentDao2.getInstance().queryBookInfo(tertiaryDB, bookId);
            Section section = ContentDao.getInstance().loadBookWithDetail(mainDB, tertiaryDB, bookId);

            if (book == null) return false;
            if (section == null) return false;

            File actPdf = CacheFileUtils.getBookFileByName(bookId, book.bookFirstPdfUrl);
            File auth = CacheFileUtils.getBookFileByName(bookId, book.bookBigAuthUrl);
            boolean isPdfReady = actPdf != null && actPdf.exists();
            boolean isAuthReady = auth != null && auth.exists();

            return isPdfReady && isAuthReady;
        } else {
            File actPdf = CacheFileUtils.getBookFileByName(bookId,
                    ContentDao2.getInstance().queryBigPdfUrl(tertiaryDB, bookId));
            File auth = CacheFileUtils.getBookFileByName(bookId,
                    ContentDao2.getInstance().queryBookInfo(tertiaryDB, bookId).bookBigAuthUrl);
            boolean isPdfReady = actPdf != null && actPdf.exists();
            boolean isAuthReady = auth != null && auth.exists();

            return isPdfReady && isAuthReady;
        }
    }
}
