/*
 * Opens an encrypted PDF through PDFDocument and then works on its page 1: it renders a region of
 * the page into a bitmap, extracts the page text into search files, or saves an encrypted cover
 * image. Before opening, it prepares fonts and picks credentials from the auth level stored in the
 * tertiary database. When an open fails with code 70104 or 70107, it rebuilds a body file by
 * passing a byte range of an auth file to FDCDocument and retries once. All methods share the
 * document field, and each open path ends with enforcementClear and free, so calls on one instance
 * must not overlap.
 */
package com.bravano.vvportal.viewer.pdf;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.SafetyFile.FDCDocument;
import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.config.DisplayUtils;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.database.ContentDao2;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.error.FontNotPreparedException;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.helper.ImageUtils;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.search.PdfSearchHelper;
import com.bravano.vvportal.security.KeyUtils;
import com.bravano.vvportal.util.FontResources;
import com.stspdf.PDFDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PdfPageRenderer {

    /**
     * Reassigned by every initDocument call; callers read page sizes and draw from it only between
     * a successful open and the free that follows.
     */
    private PDFDocument document;

    /**
     * Width and height of page 1 from the last successful openAndCachePdf; createPageBitmap
     * divides by them to get its fit scale.
     */
    private float pW;
    private float pH;

    /**
     * Passes no Section, so initDocument loads the book from the database only when the stored
     * auth level is 1.
     */
    private int openPdf(MainDatabase dbHelper, TertiaryDatabase tertiaryDBUtils, int bookId, int type, String pdfPath, String cacheDirPath, String fileName) throws IOException, FontNotPreparedException, net.lingala.zip4j.exception.ZipException {
        return initDocument(dbHelper, tertiaryDBUtils, null, bookId, type, pdfPath, cacheDirPath, fileName);
    }

    /**
     * book must not be null; book.type is what initDocument receives as its bookId, for both the
     * font package and the auth lookup.
     */
    private int openPdfForBook(MainDatabase dbHelper, TertiaryDatabase tertiaryDBUtils, Section book, int type, String pdfPath, String cacheDirPath, String fileName) throws IOException, FontNotPreparedException, net.lingala.zip4j.exception.ZipException {
        return initDocument(dbHelper, tertiaryDBUtils, book, book.type, type, pdfPath, cacheDirPath, fileName);
    }

    private int openAndCachePdf(
            MainDatabase dbHelper,
            TertiaryDatabase tertiaryDB,
            String pdfPath,
            int bookID, int pageIndex, String cacheDirPath, String fileName,
            File coverPath, String key
    ) throws IOException, FontNotPreparedException, net.lingala.zip4j.exception.ZipException {

        // Arguments fill openPdf by position: pageIndex becomes the auth type, cacheDirPath
        // becomes openPdf's pdfPath, fileName becomes its cacheDirPath and key becomes its
        // fileName.
        int errorCode = openPdf(dbHelper, tertiaryDB, bookID, pageIndex, cacheDirPath, fileName, key);

        if (errorCode == 0) {
            // 获得pdf宽和高
            pW = document.getPageWidth(1);
            // The int array truncates these sizes for the cover math, so a page of 595.3 by 841.9
            // becomes 595 by 841.
            pH = document.getPageHeight(1);
            int[] pageWidthAndHeight = {(int) pW, (int) pH};
            // 加载正文PDF
            document.openPage(1);
            // index pdf
            indexPageText(bookID, pdfPath, pageIndex);
            // Must follow the page size reads above, because createPageBitmap scales with pW and
            // pH.
            saveCoverImage(coverPath, pageWidthAndHeight);
        } else {
            // When called from openOrMergePdf, this path is the merged body file, so a failed open
            // removes it; mergePdfBody then renames a rebuilt file onto it before the retry.
            File file = new File(cacheDirPath);
            if (file.exists()) {
                file.delete();
            }
        }
        // Runs on success and on failure, so only the error code and the written files outlive
        // this call.
        document.enforcementClear();
        document.free();
        return errorCode;
    }

    /**
     * Uses the smaller of dpW/pW and dpH/pH so the whole page fits: a 600 by 800 page into 1080 by
     * 1440 gives min(1.8, 1.8) = 1.8. The page is drawn at offset 0,0, and a non-positive width or
     * height returns null with nothing drawn.
     */
    private Bitmap createPageBitmap(int dpW, int dpH, int width, int height) {
        if (width > 0 && height > 0) {
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            float wPercentage = dpW / pW;
            float hPercentage = dpH / pH;
            float ratio = (wPercentage < hPercentage) ? wPercentage : hPercentage;
            document.drawPage(1, ratio, 0, 0, bmp);
            return bmp;
        }
        return null;
    }

    /**
     * Needs page 1 open. Extraction is skipped only when the page JSON and the book's content db
     * both exist. Otherwise both files go to deleteTempFiles, the page text is read as JSON and
     * saved, and both go to deleteTempFiles again when the text is empty or savePageContent
     * returns non-zero.
     */
    private void indexPageText(int bookId, String pdfPath, int pageIndex) {
        // 如果文件存在 不建立索引
        File textJSON = CacheFileUtils.getSearchJsonFile(bookId, pageIndex);
        File textContent = CacheFileUtils.getSearchContentDb(bookId);

        if (!textJSON.exists() || !textContent.exists()) {
            PdfSearchHelper.deleteTempFiles(textJSON, textContent);

            String text = document.extractTextJSON(1);
            if (TextUtils.isEmpty(text)
                    || PdfSearchHelper.savePageContent(text, textJSON, textContent, pageIndex, bookId, pdfPath) != 0) {
                PdfSearchHelper.deleteTempFiles(textJSON, textContent);
            }
        }
    }

    /**
     * Does nothing once the cover file exists. When the screen is relatively narrower than the
     * page, it fits the width, otherwise the height. Example: a 1080 by 1920 screen (0.5625) and a
     * 600 by 800 page (0.75) give ratio 1.8 and a 1080 by 1440 bitmap.
     */
    private void saveCoverImage(File coverPath, int[] pageWidthAndHeight) {
        // create cover image and save
        if (!coverPath.exists()) {
            Bitmap bitmap;
            int dpW = DisplayUtils.getScreenWidth();
            int dpH = DisplayUtils.getScreenHeight();

            float dPScale = (float) dpW / (float) dpH;
            float pScale = (float) pageWidthAndHeight[0] / (float) pageWidthAndHeight[1];
            if (dPScale < pScale) {
                float ratio = (float) dpW / (float) pageWidthAndHeight[0];
                int width = dpW;
                int height = (int) (pageWidthAndHeight[1] * ratio);
                bitmap = createPageBitmap(dpW, height, width, height);
            } else {
                float ratio = (float) dpH / (float) pageWidthAndHeight[1];
                int height = dpH;
                int width = (int) (pageWidthAndHeight[0] * ratio);
                bitmap = createPageBitmap(width, dpH, width, height);
            }

            String key = DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34, 12, 34, 1, 25, 34, 22,
                    1, 12, 14, 27, 34});

            // A null bitmap means no file is written, so a later call tries again.
            if (bitmap != null) {
                ImageUtils.saveEncryptedBitmap(coverPath.getAbsolutePath(), bitmap, key);
            }
        }
    }

    /**
     * Reads bytes bodyBeginPos through authEndPos of pdfAuth, inclusive, so 100..199 gives 100
     * bytes. It feeds them to FDCDocument opened on mgPdfBody; on result 0 it records parser info
     * and returns whether mgPdfBody could be renamed to pdfBody. Any other outcome is logged and
     * returns false.
     */
    private boolean mergePdfBody(TertiaryDatabase tertiaryDBUtils, boolean isRealPY, int bookId, int pageIndex, File pdfAuth, int bodyBeginPos, int authEndPos, File pdfBody, File mgPdfBody, boolean isFull) {

        FileInputStream is = null;

        // If authEndPos is below bodyBeginPos - 1 the length is negative, the array allocation
        // throws inside the try, and readSize stays -1.
        long bodyLen = authEndPos - bodyBeginPos + 1;
        byte[] buff = null;
        int readSize = -1;

        try {
            buff = new byte[(int) bodyLen];
            is = new FileInputStream(pdfAuth);
            is.skip(bodyBeginPos);
            // One read only; the full buff.length is passed on below whatever readSize is.
            readSize = is.read(buff);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        // readSize stays -1 on end of stream or any exception; it is tested first, so a null buff
        // is never dereferenced.
        if (readSize != -1 && buff.length > 0) {
            // 读到了分发数据

            FDCDocument fac = new FDCDocument(mgPdfBody.getAbsolutePath());
            int result = fac.fileRebirth(buff, buff.length);
            // Released before the result is checked, so it runs on both outcomes.
            fac.freeFildcrypt();
            if (result == 0) { //合并成功
                if (isRealPY) {
                    int type = isFull ? 1 : 2;
                    // Delete then insert leaves one row for this book and page, with type 1 when
                    // isFull and 2 otherwise.
                    ContentDao2.getInstance().deleteParserInfo(tertiaryDBUtils, bookId, pageIndex);
                    ContentDao2.getInstance().insertParserInfo(tertiaryDBUtils, bookId, pageIndex, type);

                }
                // If the rename fails, false is returned and the merged bytes stay at mgPdfBody.
                return mgPdfBody.renameTo(pdfBody);
            } else {
                ErrorLogger.logError(new IllegalStateException("pdf合并错误：code=" + result + "  pdfBodyPath=" + mgPdfBody.getAbsolutePath()));
                return false;
            }
        } else {
            ErrorLogger.logError(new IllegalStateException("pdf合并错误 分发数据不存在： pdfBodyPath=" + mgPdfBody.getAbsolutePath()));
            return false;
        }
    }

    /**
     * Registers fonts, creates the document, sets credentials with setFC, then opens pdfPath and
     * logs any non-zero code before returning it.
     */
    private int initDocument(MainDatabase dbHelper, TertiaryDatabase tertiaryDB, Section book, int bookId, int type, String pdfPath, String cacheDirPath, String fileName) throws IOException, FontNotPreparedException, net.lingala.zip4j.exception.ZipException {
        PDFDocument.initFontFileResource(FontResources.getFontDir(true) + "/0", '/');
        FontResources.loadFontPackage(cacheDirPath, fileName, bookId);
        document = new PDFDocument(false);
        document.setFontFilePath(cacheDirPath + "/");

        String apk = "";
        String uuid = "";
        String phoneNum = "";
        String code = "";
        Long[] accountAndLevel;
        accountAndLevel = ContentDao2.getInstance().queryParserAuth(tertiaryDB, bookId, type);
        // Only a two-element result counts: element 0 becomes code and element 1 the auth level;
        // anything else means level 0 with an empty code.
        if (accountAndLevel != null && accountAndLevel.length == 2) {
            // Overwrites the caller's type, which served only as the lookup key.
            type = accountAndLevel[1].intValue();
            code = accountAndLevel[0].toString();
        } else {
            type = 0;
            code = "";
        }
        // Level 2 pairs the member identifier with a key derived from code.
        if (type == 2) {
            apk = DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1});
            uuid = VVPApplication.instance.member.identifier;
            phoneNum = KeyUtils.createKey(code);
        } else if (type == 1) {
            // Level 1 uses the book title for both uuid and phoneNum; if no book can be found, all
            // three credentials stay empty strings.
            if (book == null && dbHelper != null && tertiaryDB != null) {
                book = ContentDao.getInstance().loadBookById(dbHelper, tertiaryDB, bookId);
            }
            if (book != null) {
                phoneNum = book.title;
                apk = DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1});
                uuid = phoneNum;
            }
        } else {
            apk = DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1});
            uuid = VVPApplication.instance.member.identifier;
            phoneNum = "";
        }

        document.setFC(apk, uuid, phoneNum);
        int errorCode = document.open(pdfPath);
        if (errorCode != 0) {
            ErrorLogger.logError(new IllegalStateException("pdf 解析错误：" + errorCode + "  pdfPath=" + pdfPath));
        }
        return errorCode;
    }

    /**
     * Returns true on a first open that succeeds. On 70104 or 70107 it merges and retries once,
     * and only the retry decides the result; any other code returns false. mergePdfBodyPath fills
     * openAndCachePdf's cacheDirPath, cacheDirPath its fileName, and fileName its key.
     */
    private boolean openOrMergePdf(
            MainDatabase dbHelper,
            TertiaryDatabase tertiaryDB,
            String pdfPath,
            int bookID, int pageIndex,
            File pdfAuthPath, int bodyBeginPos, int authEndPos, File pdfBodyPath, File mergePdfBodyPath,
            File coverPath, String cacheDirPath, boolean isRealPY, String fileName
    ) throws IOException, FontNotPreparedException, net.lingala.zip4j.exception.ZipException {
        int openError = openAndCachePdf(dbHelper, tertiaryDB, pdfPath, bookID, pageIndex, mergePdfBodyPath.getAbsolutePath(), cacheDirPath, coverPath, fileName);
        if (openError == 0) {
            return true;
        } else if (openError == 70104 || openError == 70107) {
            // The return value is ignored. The files go in swapped: the rebuild runs on
            // pdfBodyPath and is renamed onto mergePdfBodyPath, and isRealPY fills the isFull
            // slot.
            mergePdfBody(tertiaryDB, true, bookID, pageIndex, pdfAuthPath, bodyBeginPos, authEndPos, mergePdfBodyPath, pdfBodyPath, isRealPY);
            openError = openAndCachePdf(dbHelper, tertiaryDB, pdfPath, bookID, pageIndex, mergePdfBodyPath.getAbsolutePath(), cacheDirPath, coverPath, fileName);
            return openError == 0;
        } else
            return false;
    }

    /**
     * Returns null for a negative drag, a width or height below 1, or any open failure.
     */
    public Bitmap renderPageBitmap(
            MainDatabase dbHelper, TertiaryDatabase tertiaryDB,
            int bookID, int pageIndex, String pdfPath, String cacheDirPath, int dpW, int dpH, int dragX, int dragY, int width, int height, String key
    ) {
        if (dragX < 0 || dragY < 0 || width < 1 || height < 1) return null;

        boolean needRender;
        try {
            // pageIndex is passed as the auth type and key as the font package file name.
            int errorCode = openPdf(dbHelper, tertiaryDB, bookID, pageIndex, pdfPath, cacheDirPath, key);
            needRender = (errorCode == 0);
        } catch (Exception e) {
            // document is null only if no open has ever assigned it.
            if (document != null) {
                document.enforcementClear();
                document.free();
            }
            e.printStackTrace();
            return null;
        }

        if (needRender) {
            float pageW = document.getPageWidth(1);
            float pageH = document.getPageHeight(1);

            //窗口宽高比
            float wPercentage = dpW / pageW;
            float hPercentage = dpH / pageH;
            // Example: a 600 by 1000 page on a 1080 by 1440 view gives ratio min(1.8, 1.44) = 1.44
            // and a drawn size of 864 by 1440.
            float ratio = (wPercentage < hPercentage) ? wPercentage : hPercentage;

            float ratiodrawW = ratio * pageW;
            float ratiodrawH = ratio * pageH;

            // Maps view coordinates into drawn page pixels. With the sizes above, drag 100,200
            // gives 80,200, and width 540, height 720 gives a 432 by 720 bitmap.
            int dragX2 = (int) ((ratiodrawW * dragX) / dpW);
            int dragY2 = (int) ((ratiodrawH * dragY) / dpH);

            int drawW = (int) ((ratiodrawW * width) / dpW);
            int drawH = (int) ((ratiodrawH * height) / dpH);

            // 打开pdf页
            document.openPage(1);
            // 根据拖动偏移以及缩放值，重新绘制新的pdf页面
            Bitmap bitmap = Bitmap.createBitmap(drawW, drawH, Bitmap.Config.ARGB_4444);
            // Negative offsets shift the page so the dragged point lands at the bitmap origin.
            document.drawPage(1, ratio, -dragX2, -dragY2, bitmap);
            document.enforcementClear();
            // Freed before scaling; the bitmap is already drawn and no longer uses the document.
            document.free();

            if (bitmap != null) {
                // Stretches the page-resolution bitmap to the requested size with filtering, so
                // 432 by 720 becomes 540 by 720.
                return Bitmap.createScaledBitmap(bitmap, width, height, true);
            } else {
                return null;
            }
        } else {
            document.enforcementClear();
            document.free();
        }

        return null;
    }

    // 为pdf建立索引
    public void indexPage(MainDatabase dbHelper, TertiaryDatabase tertiaryDB, Section book, int bookId, int pageIndex, String pdfPath, String cacheDirPath, String fileName) {
        // pageIndex serves as the auth type. A null book throws inside the try and is only logged.
        try {
            int errorCode = openPdfForBook(dbHelper, tertiaryDB, book, pageIndex, pdfPath, cacheDirPath, fileName);
            if (errorCode == 0) {
                document.openPage(1);
                // book.title is passed as the pdfPath that savePageContent receives, while the
                // file names come from bookId.
                indexPageText(bookId, book.title, pageIndex);
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } finally {
            // The finally block frees the document even after an exception.
            if (document != null) {
                document.enforcementClear();
                document.free();
            }
        }
    }

    public boolean loadPdfPage(MainDatabase dbHelper,
                               TertiaryDatabase tertiaryDB,
                               String pdfPath,
                               int bookID, int pageIndex,
                               File pdfAuthPath, int bodyBeginPos, int authEndPos, File pdfBodyPath, File mergePdfBodyPath,
                               File coverPath, String cacheDirPath, boolean isRealPY, String fileName) throws IOException, FontNotPreparedException, net.lingala.zip4j.exception.ZipException {
        // An existing merged file is tried first; openOrMergePdf rebuilds it only on the two
        // recoverable codes.
        if (mergePdfBodyPath.exists()) {
            boolean result = openOrMergePdf(dbHelper, tertiaryDB, pdfPath, bookID, pageIndex, pdfAuthPath, bodyBeginPos, authEndPos, pdfBodyPath, mergePdfBodyPath,
                    coverPath, cacheDirPath, isRealPY, fileName);
            return result;
        } else {
            boolean exists = pdfAuthPath.exists() && pdfBodyPath.exists();
            // Without a merged file, both the auth and body files are needed to build one.
            if (exists) {
                // Same swapped file order as in openOrMergePdf: it builds in pdfBodyPath and
                // renames onto mergePdfBodyPath.
                boolean result = mergePdfBody(tertiaryDB, true, bookID, pageIndex, pdfAuthPath, bodyBeginPos, authEndPos, mergePdfBodyPath, pdfBodyPath, isRealPY);
                if (result) {
                    result = openOrMergePdf(dbHelper, tertiaryDB, pdfPath, bookID, pageIndex, pdfAuthPath, bodyBeginPos, authEndPos, pdfBodyPath, mergePdfBodyPath,
                            coverPath, cacheDirPath, isRealPY, fileName);
                    return result;
                } else {
                    // Thrown only when this first merge fails; open failures after it return false
                    // instead.
                    throw new IOException("fail to merge pdf  bookId=" + bookID + "  pageNo=" + pageIndex);
                }
            } else {
                // authExists in the message shows which of the two files was missing.
                throw new IOException("pdf auth file or body file not exist  bookId=" + bookID + "  pageNo=" + pageIndex + " authExists=" + pdfAuthPath.exists());
            }
        }
    }
}
