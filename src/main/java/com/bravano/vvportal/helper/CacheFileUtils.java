/*
 * Resolves where the app keeps its files and performs a few file operations on them. Most
 * directory getters prefer a named subfolder of the app's external files dir when external storage
 * is mounted, creating it on demand, and fall back to the app cache dir otherwise; getExternalDir
 * itself falls back to internal files. Per-book files live under book/<bookId>/, often with
 * MD5-hashed names built through md5Name so any URL or label maps to a flat file name. Other
 * helpers save a bitmap as JPEG, read a length-prefixed string from a file's tail, and delete
 * trees after renaming them.
 */
package com.bravano.vvportal.helper;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.error.SdCardNotMountedException;
import com.bravano.vvportal.logs.ErrorLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CacheFileUtils {

    /**
     * Reads a 16-bit value whose low byte comes first: bytes 0x2C then 0x01 give 300. Needs two
     * bytes from offset onward.
     */
    private static short readShortLittleEndian(byte[] a, int offset) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put(a[offset]);
        buffer.put(a[offset + 1]);

        return buffer.getShort(0);
    }

    public static void saveBitmapAsJpeg(Bitmap b, File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file.getAbsolutePath());
            // Quality 80 out of 100; close in finally runs whether or not writing failed, and
            // errors are logged rather than thrown, so the caller cannot tell whether the file was
            // written.
            b.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
        } catch (IOException e) {
            ErrorLogger.logError(e);
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                ErrorLogger.logError(e);

            }
        }
    }

    /**
     * Returns the UTF-8 text stored just before the two-byte length trailer. For a 100-byte file
     * ending in 0x05, 0x00 it reads bytes 93 to 97. Any failure, such as a file shorter than two
     * bytes or shorter than the stored length, returns null.
     */
    public static String readTrailingString(File file) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");

            long length = raf.length();

            byte[] arrayByteLength = new byte[2];

            // 末尾两个字节为内容长度（小端）
            long startPos = length - arrayByteLength.length;

            raf.seek(startPos);

            raf.readFully(arrayByteLength);

            short lengthValue = readShortLittleEndian(arrayByteLength, 0);

            // A stored length above 32767 reads back negative, so this allocation throws and null
            // is returned; a length of zero yields an empty string.
            byte[] arrayContent = new byte[lengthValue];

            // 移动指针
            startPos = length - arrayByteLength.length - arrayContent.length;
            raf.seek(startPos);

            // 从当前指针开始读取
            raf.readFully(arrayContent);

            return new String(arrayContent, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (raf != null)
                    raf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static File getExternalDir() {

        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // files dir is used instead.
        File f = VVPApplication.instance.getExternalFilesDir(null);

        if (f != null) {
            if (!f.exists())
                f.mkdirs();
            return f;
        }

        return getInternalFilesDir();
    }

    public static File getInternalFilesDir() {
        File fl = VVPApplication.instance.getFilesDir();
        if (!fl.exists())
            fl.mkdirs();
        return fl;
    }

    public static boolean isSdCardMounted() {
        // Logged as an error each time, so every getter below that checks it logs once per call
        // while storage is missing.
        boolean isExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (!isExist) {
            ErrorLogger.logError(new IllegalStateException("device sd card is not mounted"));
        }
        return isExist;
    }

    /**
     * Returns 1 on success or when the path does not exist, and 0 as soon as any entry cannot be
     * removed, leaving the remaining entries in place. Children are handled first because
     * File.delete fails on a non-empty directory.
     */
    public static int deleteRecursively(File directory) {
        if (directory.exists()) {
            if (directory.isDirectory()) {
                for (String child : directory.list()) {
                    if (deleteRecursively(new File(directory, child)) == 0) {
                        return 0;
                    }
                }
            }

            // The directory is now empty so delete it
            File file = new File(directory.getAbsolutePath() + System.currentTimeMillis());
            // Each entry is renamed to its path plus the current milliseconds before deletion; if
            // the rename fails, nothing is deleted and 0 is returned.
            if (directory.renameTo(file)) {
                if (file.delete()) {
                    return 1;
                }
            }

            return 0;
        } else
            return 1;
    }

    public static void renameAndDelete(File cdir) {
        if (cdir.exists()) {
            // Renaming first frees the original path at once, so a new tree can be created there
            // even if deleting the renamed copy fails partway; the results of both calls are
            // ignored.
            File file = new File(cdir + "_rename_" + System.currentTimeMillis());
            cdir.renameTo(file);

            deleteRecursively(file);
        }
    }

    /**
     * Example: bid 7 and a URL ending in a.pdf give book/7/<md5 of the URL>.pdf. Returns null when
     * the URL has no dot, or only one at index 0.
     */
    public static File getFileWithSameExt(int bid, String pdfUrl) {
        int idx = pdfUrl.lastIndexOf(".");

        if (idx > 0) {
            String ext = pdfUrl.substring(idx);
            File f1 = getBookFileByName(bid, pdfUrl);
            return new File(f1.getAbsolutePath() + ext);
        } else {
            return null;
        }

    }

    /**
     * Hex MD5 of the UTF-8 name; if hashing fails a random UUID comes back, and the same name then
     * maps to a different file on each call.
     */
    public static String md5Name(String name) {
        return Md5Utils.md5String(name);

    }

    public static File getBookFileByName(int bookId, String pdfUrl) {
        return getBookFile(bookId, md5Name(pdfUrl));
    }

    public static File getBookFile(int bookId, String filename) {
        // Only the parent folder is created; the file itself is left for the caller to write.
        File file = new File(getBookDir(), bookId + File.separator + filename);

        if (!file.exists()) {
            ensureParentDir(file.getAbsolutePath());
        }

        return file;
    }

    public static File getSystemLogDir() {
        File fl = null;
        if (isSdCardMounted()) {
            fl = new File(getExternalDir(), "systemlog");
            if (!fl.exists())
                fl.mkdirs();
        }

        if (fl == null)
            fl = VVPApplication.instance.getCacheDir();

        return fl;
    }

    /**
     * Unlike most getters, this neither checks the mount state nor creates the folder.
     */
    public static File getBlisDir() {
        return new File(getExternalDir(), "blis");
    }

    public static File getStatisticDir() {
        File fl = null;
        if (isSdCardMounted()) {
            fl = new File(getExternalDir(), "statistic");
            if (!fl.exists())
                fl.mkdirs();
        }

        if (fl == null)
            fl = VVPApplication.instance.getCacheDir();

        return fl;
    }

    public static void clearSearchXml(int bookId) {
        // Removes book/<bookId>/searchXml with everything in it; a missing folder counts as
        // success.
        File fl = new File(getBookDir(), bookId + File.separator + "searchXml");
        deleteRecursively(fl);
    }

    public static File getSearchJsonFile(int bookId, int pid) {
        File file = new File(getBookDir(), bookId + File.separator + "searchJSON" + File.separator + pid);
        if (!file.exists())
            ensureParentDir(file.getAbsolutePath());
        return file;
    }

    public static File getAboutDir() {
        File fl = null;
        if (isSdCardMounted()) {
            fl = new File(getExternalDir(), "about");
            if (!fl.exists())
                fl.mkdirs();
        }

        if (fl == null)
            fl = VVPApplication.instance.getCacheDir();

        return fl;
    }

    public static File getLogDir() {
        File fl = null;
        if (isSdCardMounted()) {
            fl = new File(getExternalDir(), "logtmp/log");
            if (!fl.exists())
                fl.mkdirs();
        }

        if (fl == null)
            fl = VVPApplication.instance.getCacheDir();

        return fl;
    }

    public static File getLogZipDir() {
        File fl = null;
        if (isSdCardMounted()) {
            fl = new File(getExternalDir(), "logtmp/zip");
            if (!fl.exists())
                fl.mkdirs();
        }

        if (fl == null)
            fl = VVPApplication.instance.getCacheDir();

        return fl;
    }

    // zipped statistics waiting for upload
    public static File getUploadDir() {
        // Nested in the statistic dir, so when storage is unmounted it becomes an upload folder
        // inside the cache dir.
        File fl = new File(getStatisticDir(), "upload");
        if (!fl.exists())
            fl.mkdirs();
        return fl;
    }

    public static File getImgCacheDir() {
        File fl = null;
        if (isSdCardMounted()) {
            fl = new File(getExternalDir(), "imgcache");
            if (!fl.exists())
                fl.mkdirs();
        }

        if (fl == null)
            fl = VVPApplication.instance.getCacheDir();

        return fl;
    }

    public static File getZipFile(int bookId, String filename) {
        return getBookFile(bookId, md5Name(filename) + ".zip");
    }

    public static File getTempDir() {
        File fl = new File(getExternalDir(), "temp");
        if (!fl.exists())
            fl.mkdirs();
        return fl;
    }

    public static File getBookDir() {
        File fl = null;
        // All per-book paths build on this; when storage is unmounted the book id folders sit
        // directly inside the cache dir.
        if (isSdCardMounted()) {
            fl = new File(getExternalDir(), "book");
            if (!fl.exists())
                fl.mkdirs();
        }

        if (fl == null)
            fl = VVPApplication.instance.getCacheDir();

        return fl;
    }

    /**
     * Resolves the same book folder as getBookDir.
     */
    public static File getMlBookDir() {
        File fl = null;
        if (isSdCardMounted()) {
            fl = new File(getExternalDir(), "book");
            if (!fl.exists())
                fl.mkdirs();
        }

        if (fl == null)
            fl = VVPApplication.instance.getCacheDir();

        return fl;
    }

    public static File getBlidDir() {
        File file = new File(getExternalDir(), "blid");
        if (!file.exists()) file.mkdirs();
        return file;
    }

    private static void ensureParentDir(String absolutePath) {
        // Cuts at the last '/', the Android path separator, so for book/7/x the folder book/7 is
        // created along with any missing ancestors.
        File file = new File(absolutePath.substring(0, absolutePath.lastIndexOf("/")));
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public static File getHdImgFile(int bookId, int pid) {
        File file = new File(getBookDir(), bookId + File.separator + "hdImg" + File.separator + "g_" + pid + ".hd");
        if (!file.exists())
            ensureParentDir(file.getAbsolutePath());
        return file;
    }

    public static String getHdImgPattern(int bookId) {
        // Returns a format pattern rather than a file: formatting it with page id 12 gives
        // .../hdImg/g_12.hd, the same path getHdImgFile builds.
        File file = new File(getBookDir(), bookId + File.separator + "hdImg" + File.separator + "g_%d.hd");
        if (!file.exists())
            ensureParentDir(file.getAbsolutePath());
        return file.getAbsolutePath();
    }

    public static File getSearchContentDb(int bookId) {
        File file = new File(getBookDir(), bookId + File.separator + "searchJSON" + File.separator + "content.db");
        if (!file.exists())
            ensureParentDir(file.getAbsolutePath());
        return file;
    }

    public static File getMlDbFile(int bookId) {
        File file = new File(getMlBookDir(), bookId + File.separator + "ml.db");
        if (!file.exists())
            ensureParentDir(file.getAbsolutePath());
        return file;
    }

    public static File getFontCacheFile(String fontName) {
        String name = md5Name(fontName);
        return new File(getEpubFontDir(), name);
    }

    public static File getEpubFontDir() {
        File file = new File(getBookDir(), "epubFont");
        if (!file.exists()) file.mkdirs();
        return file;
    }

    public static File getMergeFile(int bookId, int pid, String unzipDirName) {
        // The name is the MD5 of <unzipDirName>_<pid>_merge, so each page of each unzip folder
        // maps to its own merge file.
        return getBookFile(bookId, md5Name(unzipDirName + "_" + pid + "_" + "merge"));
    }

    public static File getTempHeadImgFile() {
        File fl = getHeadImgDir();
        return new File(fl, "temp_head_img");
    }

    public static File getCropHeadImgFile() {
        File fl = getHeadImgDir();
        return new File(fl, "crop_head_img");
    }

    public static File getHeadImgFile() {
        File fl = getHeadImgDir();
        // With no signed-in member the id stays -1, giving the name head_img-1.
        int uid = -1;
        if (VVPApplication.instance.member != null)
            uid = VVPApplication.instance.member.id;
        File infoFile = new File(fl, "head_img" + uid);
        return infoFile;
    }

    public static File getMediaCacheDir(int bookId) {
        File mediaCacheDir;
        try {
            File bookDir = getBookDir();
            // The folder name is the MD5 of the full intended path, so it changes whenever
            // getBookDir switches between external storage and the cache dir.
            String mediaDirName = Md5Utils.md5String(bookDir.getAbsolutePath() + File.separator + bookId + File.separator + "mediaCache");
            mediaCacheDir = new File(bookDir, bookId + File.separator + mediaDirName);
        } catch (Exception e) {
            // Any failure while building the path falls back to the app cache dir; mkdirs below
            // still runs on whichever folder was chosen.
            mediaCacheDir = VVPApplication.instance.getCacheDir();
        }

        if (!mediaCacheDir.exists()) mediaCacheDir.mkdirs();

        return mediaCacheDir;
    }

    public static File getMediaCacheDirFallback() {
        File mediaCacheDir;
        try {
            File bookDir = getSystemLogDir();
            // Same naming scheme as getMediaCacheDir, but without a book id and under the system
            // log folder.
            String mediaDirName = Md5Utils.md5String(bookDir.getAbsolutePath() + File.separator + "mediaCache");
            mediaCacheDir = new File(bookDir, mediaDirName);
        } catch (Exception e) {
            mediaCacheDir = VVPApplication.instance.getCacheDir();
        }

        if (!mediaCacheDir.exists()) mediaCacheDir.mkdirs();

        return mediaCacheDir;
    }

    public static File getHeadImgDir() {
        File fl = null;

        if (isSdCardMounted()) {
            fl = new File(getExternalDir(), "headimg");
            if (!fl.exists())
                fl.mkdirs();
        }

        if (fl == null)
            fl = VVPApplication.instance.getCacheDir();

        return fl;
    }

    public static File getTempDownloadDir() {
        File fl = getStatisticDir();
        // Seconds, so two calls within the same second return the same folder, named
        // <appId>_and<seconds>.
        long time = System.currentTimeMillis() / 1000;
        fl = new File(fl, VVPApplication.instance.appInfo.appId + "_and" + time);
        if (!fl.exists())
            fl.mkdirs();
        return fl;
    }

    public static File getSystemInfoFile() throws SdCardNotMountedException {
        // Unlike the directory getters, this throws SdCardNotMountedException instead of falling
        // back to the cache dir.
        if (isSdCardMounted()) {
            File dir = new File(getExternalDir(), "system");
            if (!dir.exists())
                dir.mkdirs();
            File infoFile = new File(dir, "systeminfo");
            return infoFile;
        } else {
            throw new SdCardNotMountedException();
        }
    }

    public static File getExternalSystemInfoFile() throws SdCardNotMountedException {
        if (isSdCardMounted()) {
            // Uses a folder at the root of shared external storage, not the app's own files dir.
            File dir = new File(Environment.getExternalStorageDirectory(), "Android/system");
            if (!dir.exists())
                dir.mkdirs();
            File infoFile = new File(dir, "systeminfo");
            return infoFile;
        } else {
            throw new SdCardNotMountedException();
        }
    }

    public static String getMarketChannel(int marketId) {
        // Takes the second entry of the market data. A value containing an underscore yields the
        // part after the first one, so store_42_x gives 42; a value without one, or an empty one,
        // is returned unchanged.
        String[] values = DemoTool.getMarketData(marketId, VVPApplication.instance);
        String marketInfo = values[1];
        if (!TextUtils.isEmpty(marketInfo)) {
            String[] marketSplit = marketInfo.split("_");
            if (marketSplit.length >= 2) {
                marketInfo = marketSplit[1];
            }
        }

        return marketInfo;
    }
}
