/*
 * Keeps the unpacked font folders in the book cache directory consistent with their zip archives.
 * getFontDir checks the "basefont" or "epubBook" folder by its file count and, when that looks
 * wrong, wipes it and re-extracts a zip freshly copied from app assets. loadFontPackage does the
 * same for a downloaded package, using an entry count read from the end of its zip. Before
 * extracting, it checks the zip's MD5 against the name embedded in md5. A missing, invalid or
 * mismatched zip is deleted, the book status is updated and FontNotPreparedException is thrown.
 * writeEpubStyle removes one cached folder.
 */
package com.bravano.vvportal.util;

import com.bravano.vvportal.database.ContentDao2;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.error.FontNotPreparedException;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.helper.Md5Utils;
import com.bravano.vvportal.helper.ZipUtil;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.exception.ZipException;

public class FontResources {

    /**
     * Exact, case-sensitive match on four names; anything else, e.g. "simkai.woff2", gives 0. A
     * null name throws NullPointerException.
     */
    public static int getFontIndex(String fontName) {
        if (fontName.equals("SIMKAI.woff2"))
            return 3;
        else if (fontName.equals("SSJT.woff2"))
            return 2;
        else if (fontName.equals("SIMYOU.woff2"))
            return 1;
        else
            return 0;
    }

    /**
     * Accepts the folder only when, in full mode, it has exactly 18 entries that are all regular
     * files, or, in partial mode, exactly 3 entries of any kind. A missing folder, a
     * non-directory, an empty or unreadable listing, or a wrong count triggers a rebuild from the
     * asset zip. The absolute path is returned either way.
     */
    private static String ensureFontDir(File bookDir, String folderName, boolean requireFull)
            throws IOException, ZipException {
        String zipName = folderName + ".zip";
        File zipFile = new File(bookDir, zipName);
        File fontDir = new File(bookDir, folderName);
        if (!fontDir.exists() || !fontDir.isDirectory()) {
            resetAndUnzip(bookDir, zipName, zipFile, fontDir);
        } else {
            File[] files = fontDir.listFiles();
            if (files == null || files.length == 0) {
                resetAndUnzip(bookDir, zipName, zipFile, fontDir);
            } else if (requireFull) {
                if (files.length != 18) {
                    resetAndUnzip(bookDir, zipName, zipFile, fontDir);
                } else {
                    boolean ok = files[0].isFile();
                    if (ok) {
                        for (File f : files) {
                            if (!f.isFile()) { ok = false; break; }
                        }
                    }
                    if (!ok) resetAndUnzip(bookDir, zipName, zipFile, fontDir);
                }
            } else {
                if (files.length != 3) {
                    resetAndUnzip(bookDir, zipName, zipFile, fontDir);
                }
            }
        }
        return fontDir.getAbsolutePath();
    }

    public static String getFontDir(boolean requireFull) throws IOException, ZipException {
        // The flag picks both the folder and the expected entry count (18 for "basefont", 3 for
        // "epubBook").
        String folderName = requireFull ? "basefont" : "epubBook";
        File bookDir = CacheFileUtils.getBookDir();
        return ensureFontDir(bookDir, folderName, requireFull);
    }

    /**
     * Deletes epubBook/<MD5 of "epubStyle.js"> under the book directory recursively. Exceptions
     * are printed and swallowed, so callers never see a failure.
     */
    public static void writeEpubStyle() {
        try {
            String styleName = "epubStyle.js";
            String styleMd5 = Md5Utils.md5String(styleName);
            File bookDir = CacheFileUtils.getBookDir();
            String relPath = "epubBook" + File.separator + styleMd5;
            File toDel = new File(bookDir, relPath);
            CacheFileUtils.deleteRecursively(toDel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the given file, then writes newStatus (with 1 as the second argument) through
     * ContentDao2. It always ends by throwing FontNotPreparedException, so the return statements
     * after its call sites are never reached.
     */
    private static void redownloadFont(File bookDir, int newStatus) throws FontNotPreparedException {
        CacheFileUtils.deleteRecursively(bookDir);
        TertiaryDatabase db = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        try {
            ContentDao2.getInstance().updateBookStatus(db, newStatus, 1);
        } catch (Exception e) {
            TertiaryDatabaseManager.getInstance().release();
            e.printStackTrace();
        }
        throw new FontNotPreparedException("字体出错");
    }

    /**
     * Wipes and recreates targetDir before the zip is validated, so a failed validation leaves an
     * empty folder behind.
     */
    private static void resetAndLoad(File targetDir, File zipFile, String md5, int newStatus)
            throws FontNotPreparedException, ZipException {
        CacheFileUtils.deleteRecursively(targetDir);
        //noinspection ResultOfMethodCallIgnored
        targetDir.mkdirs();
        unzipFontIfValid(targetDir, zipFile, md5, newStatus);
    }

    private static void resetAndUnzip(File bookDir, String zipName, File zipFile, File targetDir)
            throws IOException, ZipException {
        CacheFileUtils.deleteRecursively(targetDir);
        //noinspection ResultOfMethodCallIgnored
        targetDir.mkdirs();
        copyAndUnzip(bookDir, zipName, zipFile, targetDir);
    }

    /**
     * dir is the folder path and the zip is the same path plus ".zip". The folder is rebuilt when
     * the folder or zip is missing or the zip is invalid. Otherwise the zip's trailing string is
     * read as the expected entry count, e.g. trailer "12" with 11 entries in the folder triggers a
     * rebuild.
     */
    public static void loadFontPackage(String dir, String md5, int newStatus)
            throws FontNotPreparedException, ZipException {
        File targetDir = new File(dir);
        File zipFile = new File(dir + ".zip");

        if (!targetDir.exists() || !targetDir.isDirectory() || !zipFile.exists() || !zipFile.isFile() || !
                ZipUtil.isZipValid(zipFile)) {
            resetAndLoad(targetDir, zipFile, md5, newStatus);
            return;
        }

        String text = CacheFileUtils.readTrailingString(zipFile);
        int count;

        try {
            count = Integer.parseInt(text);
        } catch (Exception e) {
            count = -1;
        }

        // A trailer that does not parse as a number means the folder is kept as it is, not treated
        // as an error.
        if (count == -1) {
            return;
        }

        String[] files = targetDir.list();

        if (files == null || files.length == 0 || files.length != count) {
            resetAndLoad(targetDir, zipFile, md5, newStatus);
        }
    }

    private static void unzipFontIfValid(File targetDir, File zipFile, String md5, int newStatus)
            throws FontNotPreparedException, ZipException {
        if (!zipFile.exists() || !zipFile.isFile() || !ZipUtil.isZipValid(zipFile)) {
            redownloadFont(zipFile, newStatus);
            return;
        }

        String tx = Md5Utils.md5File(zipFile);
        // Takes the text between the last "/" and the last ".font", e.g. "fonts/ab12.font" gives
        // "ab12", and compares it case-insensitively. An md5 without ".font" throws
        // StringIndexOutOfBoundsException.
        String end = md5.substring(md5.lastIndexOf("/") + 1, md5.lastIndexOf(".font"));

        if (!tx.equalsIgnoreCase(end)) {
            redownloadFont(zipFile, newStatus);
            return;
        }

        ZipUtil.extractZipAndReadDelete(zipFile, targetDir, false);
    }

    /**
     * Any existing zip is deleted and replaced by a fresh asset copy before extraction, so a stale
     * or partial file on disk is never unpacked.
     */
    private static void copyAndUnzip(File bookDir, String zipName, File zipFile, File targetDir)
            throws IOException, ZipException {
        if (zipFile.exists()) {
            CacheFileUtils.deleteRecursively(zipFile);
        }

        AssetFileCopier.copyAssetToFile(bookDir, zipName);
        ZipUtil.extractZipAndRead(zipFile, targetDir);
    }
}
