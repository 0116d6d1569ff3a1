package com.bravano.vvportal.viewer.pdf;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.SafetyFile.FDCDocument;
import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.dao.BookDao;
import com.bravano.vvportal.database.dao.PageDao;
import com.bravano.vvportal.database.helper.core.MainDatabaseHelper;
import com.bravano.vvportal.database.helper.core.TertiaryDatabaseHelper;
import com.bravano.vvportal.display.ScreenUtils;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.exceptions.AppException;
import com.bravano.vvportal.font.FontFileManager;
import com.bravano.vvportal.logs.LogHelper;
import com.bravano.vvportal.search.SearchIndexUtils;
import com.bravano.vvportal.security.KeyUtils;
import com.bravano.vvportal.util.BitmapFileUtils;
import com.bravano.vvportal.util.SearchFileUtils;
import com.stspdf.PDFDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PdfPageRenderer {

    private PDFDocument document;

    private float pW;
    private float pH;

    private int openPdf(MainDatabaseHelper dbHelper, TertiaryDatabaseHelper tertiaryDBUtils, int bookId, int type, String pdfPath, String cacheDirPath, String fileName) throws IOException, AppException, net.lingala.zip4j.exception.ZipException {
        return initDocument(dbHelper, tertiaryDBUtils, null, bookId, type, pdfPath, cacheDirPath, fileName);
    }

    private int openPdfForBook(MainDatabaseHelper dbHelper, TertiaryDatabaseHelper tertiaryDBUtils, Book book, int type, String pdfPath, String cacheDirPath, String fileName) throws IOException, AppException, net.lingala.zip4j.exception.ZipException {
        return initDocument(dbHelper, tertiaryDBUtils, book, book.id, type, pdfPath, cacheDirPath, fileName);
    }

    private int openAndCachePdf(
            MainDatabaseHelper dbHelper,
            TertiaryDatabaseHelper tertiaryDB,
            String pdfPath,
            int bookID, int pageIndex, String cacheDirPath, String fileName,
            File coverPath, String key
    ) throws IOException, AppException, net.lingala.zip4j.exception.ZipException {

        int errorCode = openPdf(dbHelper, tertiaryDB, bookID, pageIndex, cacheDirPath, fileName, key);

        if (errorCode == 0) {
            // 获得pdf宽和高
            pW = document.getPageWidth(1);
            pH = document.getPageHeight(1);
            int[] pageWidthAndHeight = {(int) pW, (int) pH};
            // 加载正文PDF
            document.openPage(1);
            // index pdf
            indexPageText(bookID, pdfPath, pageIndex);
            saveCoverImage(coverPath, pageWidthAndHeight);
        } else {
            File file = new File(cacheDirPath);
            if (file.exists()) {
                file.delete();
            }
        }
        document.enforcementClear();
        document.free();
        return errorCode;
    }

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

    private void indexPageText(int bookId, String pdfPath, int pageIndex) {
        // 如果文件存在 不建立索引
        File textJSON = SearchFileUtils.getPageTextJsonFile(bookId, pageIndex);
        File textContent = SearchFileUtils.getBookTextContentFile(bookId);

        if (!textJSON.exists() || !textContent.exists()) {
            SearchIndexUtils.deleteIndexFiles(textJSON, textContent);

            String text = document.extractTextJSON(1);
            if (TextUtils.isEmpty(text)
                    || SearchIndexUtils.buildPageIndex(text, textJSON, textContent, pageIndex, bookId, pdfPath) != 0) {
                SearchIndexUtils.deleteIndexFiles(textJSON, textContent);
            }
        }
    }

    private void saveCoverImage(File coverPath, int[] pageWidthAndHeight) {
        // create cover image and save
        if (!coverPath.exists()) {
            Bitmap bitmap;
            int dpW = ScreenUtils.getScreenWidth();
            int dpH = ScreenUtils.getScreenHeight();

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

            if (bitmap != null) {
                BitmapFileUtils.saveBitmap(coverPath.getAbsolutePath(), bitmap, key);
            }
        }
    }

    private boolean mergePdfBody(TertiaryDatabaseHelper tertiaryDBUtils, boolean isRealPY, int bookId, int pageIndex, File pdfAuth, int bodyBeginPos, int authEndPos, File pdfBody, File mgPdfBody, boolean isFull) {

        FileInputStream is = null;

        long bodyLen = authEndPos - bodyBeginPos + 1;
        byte[] buff = null;
        int readSize = -1;

        try {
            buff = new byte[(int) bodyLen];
            is = new FileInputStream(pdfAuth);
            is.skip(bodyBeginPos);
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

        if (readSize != -1 && buff.length > 0) {
            // 读到了分发数据

            FDCDocument fac = new FDCDocument(mgPdfBody.getAbsolutePath());
            int result = fac.fileRebirth(buff, buff.length);
            fac.freeFildcrypt();
            if (result == 0) { //合并成功
                if (isRealPY) {
                    int type = isFull ? 1 : 2;
                    PageDao.getInstance().deletePageRecord(tertiaryDBUtils, bookId, pageIndex);
                    PageDao.getInstance().insertPageRecord(tertiaryDBUtils, bookId, pageIndex, type);

                }
                return mgPdfBody.renameTo(pdfBody);
            } else {
                LogHelper.logError(new IllegalStateException("pdf合并错误：code=" + result + "  pdfBodyPath=" + mgPdfBody.getAbsolutePath()));
                return false;
            }
        } else {
            LogHelper.logError(new IllegalStateException("pdf合并错误 分发数据不存在： pdfBodyPath=" + mgPdfBody.getAbsolutePath()));
            return false;
        }
    }

    private int initDocument(MainDatabaseHelper dbHelper, TertiaryDatabaseHelper tertiaryDB, Book book, int bookId, int type, String pdfPath, String cacheDirPath, String fileName) throws IOException, AppException, net.lingala.zip4j.exception.ZipException {
        PDFDocument.initFontFileResource(FontFileManager.getFontDirPath(true) + "/0", '/');
        FontFileManager.prepareFontFiles(cacheDirPath, fileName, bookId);
        document = new PDFDocument(false);
        document.setFontFilePath(cacheDirPath + "/");

        String apk = "";
        String uuid = "";
        String phoneNum = "";
        String code = "";
        Long[] accountAndLevel;
        accountAndLevel = PageDao.getInstance().queryPageAuth(tertiaryDB, bookId, type);
        if (accountAndLevel != null && accountAndLevel.length == 2) {
            type = accountAndLevel[1].intValue();
            code = accountAndLevel[0].toString();
        } else {
            type = 0;
            code = "";
        }
        if (type == 2) {
            apk = DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1});
            uuid = VVPApplication.instance.userInfo.key;
            phoneNum = KeyUtils.createKey(code);
        } else if (type == 1) {
            if (book == null && dbHelper != null && tertiaryDB != null) {
                book = BookDao.getInstance().getBook(dbHelper, tertiaryDB, bookId);
            }
            if (book != null) {
                phoneNum = book.identifier;
                apk = DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1});
                uuid = phoneNum;
            }
        } else {
            apk = DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1});
            uuid = VVPApplication.instance.userInfo.key;
            phoneNum = "";
        }

        document.setFC(apk, uuid, phoneNum);
        int errorCode = document.open(pdfPath);
        if (errorCode != 0) {
            LogHelper.logError(new IllegalStateException("pdf 解析错误：" + errorCode + "  pdfPath=" + pdfPath));
        }
        return errorCode;
    }

    private boolean openOrMergePdf(
            MainDatabaseHelper dbHelper,
            TertiaryDatabaseHelper tertiaryDB,
            String pdfPath,
            int bookID, int pageIndex,
            File pdfAuthPath, int bodyBeginPos, int authEndPos, File pdfBodyPath, File mergePdfBodyPath,
            File coverPath, String cacheDirPath, boolean isRealPY, String fileName
    ) throws IOException, AppException, net.lingala.zip4j.exception.ZipException {
        int openError = openAndCachePdf(dbHelper, tertiaryDB, pdfPath, bookID, pageIndex, mergePdfBodyPath.getAbsolutePath(), cacheDirPath, coverPath, fileName);
        if (openError == 0) {
            return true;
        } else if (openError == 70104 || openError == 70107) {
            mergePdfBody(tertiaryDB, true, bookID, pageIndex, pdfAuthPath, bodyBeginPos, authEndPos, mergePdfBodyPath, pdfBodyPath, isRealPY);
            openError = openAndCachePdf(dbHelper, tertiaryDB, pdfPath, bookID, pageIndex, mergePdfBodyPath.getAbsolutePath(), cacheDirPath, coverPath, fileName);
            return openError == 0;
        } else
            return false;
    }

    public Bitmap renderPageBitmap(
            MainDatabaseHelper dbHelper, TertiaryDatabaseHelper tertiaryDB,
            int bookID, int pageIndex, String pdfPath, String cacheDirPath, int dpW, int dpH, int dragX, int dragY, int width, int height, String key
    ) {
        if (dragX < 0 || dragY < 0 || width < 1 || height < 1) return null;

        boolean needRender;
        try {
            int errorCode = openPdf(dbHelper, tertiaryDB, bookID, pageIndex, pdfPath, cacheDirPath, key);
            needRender = (errorCode == 0);
        } catch (Exception e) {
            document.enforcementClear();
            document.free();
            e.printStackTrace();
            return null;
        }

        if (needRender) {
            float pageW = document.getPageWidth(1);
            float pageH = document.getPageHeight(1);

            //窗口宽高比
            float wPercentage = dpW / pageW;
            float hPercentage = dpH / pageH;
            float ratio = (wPercentage < hPercentage) ? wPercentage : hPercentage;

            float ratiodrawW = ratio * pageW;
            float ratiodrawH = ratio * pageH;

            int dragX2 = (int) ((ratiodrawW * dragX) / dpW);
            int dragY2 = (int) ((ratiodrawH * dragY) / dpH);

            int drawW = (int) ((ratiodrawW * width) / dpW);
            int drawH = (int) ((ratiodrawH * height) / dpH);

            // 打开pdf页
            document.openPage(1);
            // 根据拖动偏移以及缩放值，重新绘制新的pdf页面
            Bitmap bitmap = Bitmap.createBitmap(drawW, drawH, Bitmap.Config.ARGB_4444);
            document.drawPage(1, ratio, -dragX2, -dragY2, bitmap);
            document.enforcementClear();
            document.free();

            if (bitmap != null) {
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
    public void indexPage(MainDatabaseHelper dbHelper, TertiaryDatabaseHelper tertiaryDB, Book book, int bookId, int pageIndex, String pdfPath, String cacheDirPath, String fileName) {
        try {
            int errorCode = openPdfForBook(dbHelper, tertiaryDB, book, pageIndex, pdfPath, cacheDirPath, fileName);
            if (errorCode == 0) {
                document.openPage(1);
                indexPageText(bookId, book.identifier, pageIndex);
            }
        } catch (Exception e) {
            LogHelper.logError(e);
        } finally {
            document.enforcementClear();
            document.free();
        }
    }

    public boolean loadPdfPage(MainDatabaseHelper dbHelper,
                               TertiaryDatabaseHelper tertiaryDB,
                               String pdfPath,
                               int bookID, int pageIndex,
                               File pdfAuthPath, int bodyBeginPos, int authEndPos, File pdfBodyPath, File mergePdfBodyPath,
                               File coverPath, String cacheDirPath, boolean isRealPY, String fileName) throws IOException, AppException, net.lingala.zip4j.exception.ZipException {
        if (mergePdfBodyPath.exists()) {
            boolean result = openOrMergePdf(dbHelper, tertiaryDB, pdfPath, bookID, pageIndex, pdfAuthPath, bodyBeginPos, authEndPos, pdfBodyPath, mergePdfBodyPath,
                    coverPath, cacheDirPath, isRealPY, fileName);
            return result;
        } else {
            boolean exists = pdfAuthPath.exists() && pdfBodyPath.exists();
            if (exists) {
                boolean result = mergePdfBody(tertiaryDB, true, bookID, pageIndex, pdfAuthPath, bodyBeginPos, authEndPos, mergePdfBodyPath, pdfBodyPath, isRealPY);
                if (result) {
                    result = openOrMergePdf(dbHelper, tertiaryDB, pdfPath, bookID, pageIndex, pdfAuthPath, bodyBeginPos, authEndPos, pdfBodyPath, mergePdfBodyPath,
                            coverPath, cacheDirPath, isRealPY, fileName);
                    return result;
                } else {
                    throw new IOException("fail to merge pdf  bookId=" + bookID + "  pageNo=" + pageIndex);
                }
            } else {
                throw new IOException("pdf auth file or body file not exist  bookId=" + bookID + "  pageNo=" + pageIndex + " authExists=" + pdfAuthPath.exists());
            }
        }
    }
}
