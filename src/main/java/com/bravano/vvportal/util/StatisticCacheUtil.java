/*
 * Turns locally stored usage records into JSON export files, manages cache and book folders on
 * disk, packs and uploads the export files, and writes crash logs. Each export writer builds one
 * JSON array from a record list, with a shared set of app and device fields in every object.
 * writeJsonFile then saves the array and has StatisticStore delete the matching records, so
 * exported data leaves the database only after it is on disk. Folders are usually cleared by
 * renaming them to a timestamped sibling and deleting that, and export files are zipped, uploaded
 * by HTTP PUT and deleted only when the server accepts them.
 */
package com.bravano.vvportal.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.awsomedemo.DemoTool;
import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.config.DisplayUtils;
import com.bravano.vvportal.database.StatisticStore;
import com.bravano.vvportal.db.core.databases.SecondaryDatabase;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.helper.Md5Utils;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.statistic.entity.AddToShelfRecord;
import com.bravano.vvportal.statistic.entity.BookmarkRecord;
import com.bravano.vvportal.statistic.entity.BrowseDetailRecord;
import com.bravano.vvportal.statistic.entity.ClickAudioRecord;
import com.bravano.vvportal.statistic.entity.ClickVideoRecord;
import com.bravano.vvportal.statistic.entity.FirstWakeSleepAppRecord;
import com.bravano.vvportal.statistic.entity.FlowDownloadRecord;
import com.bravano.vvportal.statistic.entity.OpenCloseBookRecord;
import com.bravano.vvportal.statistic.entity.ShareRecord;
import com.bravano.vvportal.statistic.entity.StatisticRecord;
import com.bravano.vvportal.statistic.entity.ViewPageRecord;
import com.bravano.vvportal.statistic.entity.WakeSleepAppRecord;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StatisticCacheUtil {

    /**
     * Sums file lengths recursively, including every nested folder. A missing folder gives 0. The
     * task's cancel flag is checked only when each folder is entered, so a cancel mid-walk still
     * counts files already listed at the current level while deeper folders add 0.
     */
    public static long getDirSize(File dir, AsyncTask task) {
        long result = 0;

        if (!dir.exists() || (task != null && task.isCancelled())) {
            return 0;
        }
        File[] files = dir.listFiles();

        int len = files.length;
        for (int i = 0; i < len; ++i) {
            File f = files[i];
            if (f.isDirectory()) {
                result += getDirSize(f, task);
            } else {
                result += f.length();
            }
        }
        return result;
    }

    /**
     * Writes only the flow-download export and returns the folder it went to, not the file. The
     * suffix "_and" plus the current milliseconds makes the name unique per call, e.g.
     * usedBand_and1700000000000.sta.
     */
    public static File exportUsedBandStats(SecondaryDatabase db, ArrayList<FlowDownloadRecord> list) throws IOException, JSONException {
        File dstDir = CacheFileUtils.getTempDownloadDir();
        String eTeemo = "_and" + System.currentTimeMillis();
        writeUsedBandStats(db, list, dstDir, eTeemo);
        return dstDir;
    }

    public static File exportAllStats(
            SecondaryDatabase db,
            ArrayList<FirstWakeSleepAppRecord> firstWakeSleepRecords,
            ArrayList<WakeSleepAppRecord> wakeSleepRecords,
            ArrayList<AddToShelfRecord> addToShelfRecords,
            ArrayList<BrowseDetailRecord> browseDetailRecords,
            ArrayList<OpenCloseBookRecord> openCloseBookRecords,
            ArrayList<ViewPageRecord> viewPageRecords,
            ArrayList<StatisticRecord> clickLinkRecords,
            ArrayList<ClickAudioRecord> clickAudioRecords,
            ArrayList<ClickVideoRecord> clickVideoRecords,
            ArrayList<ShareRecord> shareRecords,
            ArrayList<BookmarkRecord> bookmarkRecords) throws IOException, JSONException {
        // All files of one export share this single suffix, so one batch can be picked out by
        // name.
        File dstDir = CacheFileUtils.getTempDownloadDir();
        String eTeemo = "_and" + System.currentTimeMillis();

        // Each writer skips a null or empty list and deletes its records from the database once
        // their file is written. An IOException while writing is logged inside writeJsonFile and
        // the later writers still run, but a JSONException stops the rest of the chain.
        writeFirstWakeSleepStats(db, firstWakeSleepRecords, dstDir, eTeemo);
        writeWakeSleepStats(db, wakeSleepRecords, dstDir, eTeemo);
        writeAddToShelfStats(db, addToShelfRecords, dstDir, eTeemo);
        writeViewDetailStats(db, browseDetailRecords, dstDir, eTeemo);
        writeOpenCloseBookStats(db, openCloseBookRecords, dstDir, eTeemo);
        writeViewPageStats(db, viewPageRecords, dstDir, eTeemo);
        writeClickLinkStats(db, clickLinkRecords, dstDir, eTeemo);
        writeMediaMp3Stats(db, clickAudioRecords, dstDir, eTeemo);
        writeMediaMovStats(db, clickVideoRecords, dstDir, eTeemo);
        writeShareStats(db, shareRecords, dstDir, eTeemo);
        writeBookmarkStats(db, bookmarkRecords, dstDir, eTeemo);

        return dstDir;
    }

    /** 删除统计文件夹下的所有内容 **/
    private static void clearStatDir() {
        File dir = CacheFileUtils.getBlidDir();
        if (dir.exists()) {
            // Renaming first frees the original path at once, so the fresh empty folder can be
            // recreated before the slow recursive delete has finished.
            File tempDir = new File(dir.getAbsolutePath() + "_delete" + System.currentTimeMillis());
            dir.renameTo(tempDir);
            CacheFileUtils.deleteRecursively(tempDir);
            dir.mkdirs();
        }
    }

    /** 依次获取各缓存目录，失败时提示 **/
    public static void clearCaches() {
        try {
            // Nothing is deleted here. The method's only effect is calling each folder getter in
            // turn, and any exception is logged and reported with a long toast.
            CacheFileUtils.getBookDir();
            CacheFileUtils.getUploadDir();
            CacheFileUtils.getImgCacheDir();
            CacheFileUtils.getStatisticDir();
            CacheFileUtils.getLogDir();
            CacheFileUtils.getLogZipDir();
        } catch (Exception e) {
            ErrorLogger.logError(e);
            Toast.makeText(VVPApplication.instance, R.string.sts_14001, Toast.LENGTH_LONG).show();
        }
    }

    public static int clearBookCaches() {
        // The statistics folder is emptied first, then the whole book folder is renamed away and
        // deleted. Unlike clearUploadDir, this runs without an existence check and always
        // recreates the book folder.
        clearStatDir();
        File dir = CacheFileUtils.getBookDir();
        File tempDir = new File(dir.getAbsolutePath() + "_delete" + System.currentTimeMillis());
        dir.renameTo(tempDir);
        // The caller receives whatever count CacheFileUtils.deleteRecursively reports for the
        // renamed folder.
        int result = CacheFileUtils.deleteRecursively(tempDir);
        dir.mkdirs();
        return result;
    }

    public static void clearUploadDir() {
        File dir = CacheFileUtils.getUploadDir();
        // Only an existing upload folder is cleared; afterwards it is recreated empty.
        if (dir.exists()) {
            File tempDir = new File(dir.getAbsolutePath() + "_delete" + System.currentTimeMillis());
            dir.renameTo(tempDir);
            CacheFileUtils.deleteRecursively(tempDir);
            dir.mkdirs();
        }
    }

    public static void clearCacheDir() {
        File sdCardDir;
        // Uses the external storage folder when the SD card is mounted and the app's internal
        // cache folder otherwise. Every child is deleted, but the folder itself stays.
        if (CacheFileUtils.isSdCardMounted()) {
            sdCardDir = CacheFileUtils.getExternalDir();
        } else {
            sdCardDir = VVPApplication.instance.getCacheDir();
        }

        File[] files = sdCardDir.listFiles();
        if (files != null && files.length != 0) {
            for (File f : files) {
                CacheFileUtils.deleteRecursively(f);
            }
        }
    }

    public static void deleteCdhhFiles(int bookId) {
        File bookDir = new File(CacheFileUtils.getBookDir().getAbsolutePath(), String.valueOf(bookId));
        if (bookDir.exists()) {
            // Only top-level files ending in ".cdhh" are removed; subfolders and other files in
            // the book folder stay.
            File[] files = bookDir.listFiles(pathname -> pathname.getName().endsWith(".cdhh"));
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
        }
    }

    /** 删除指定的书籍内的内容 **/
    public static void clearBookFiles(int bookId) {
        // The statistics folder is always cleared, even when the book folder does not exist. The
        // book folder is not recreated afterwards, unlike in clearBookCaches.
        clearStatDir();
        File bookDir = new File(CacheFileUtils.getBookDir().getAbsolutePath(), String.valueOf(bookId));
        if (bookDir.exists()) {
            File tempDir = new File(bookDir.getAbsolutePath() + "_delete" + System.currentTimeMillis());
            bookDir.renameTo(tempDir);
            CacheFileUtils.deleteRecursively(tempDir);
        }
    }

    public static void saveBitmap(Bitmap bitmap) {
        CacheFileUtils.saveBitmapAsJpeg(bitmap, CacheFileUtils.getHeadImgFile());
    }


    /**
     * Despite the name, this sends nothing over the network. It maps a TYPE code to its action
     * name and asks StatisticStore to delete the records in the array. For example
     * TYPE.OPEN_CLOSE_BOOK (10) selects "open_close_book". Any value outside 0–11 leaves action
     * null, and it is still passed on.
     */
    private static void reportStatistic(SecondaryDatabase db, int type, JSONArray array) {
        String action = null;
        switch (type) {
            case 0:
                action = "first_wake_sleep_app";
                break;
            case 1:
                action = "wake_sleep_app";
                break;
            case 2:
                action = "add_to_shelf";
                break;
            case 3:
                action = "browse_detail";
                break;
            case 4:
                action = "view_page";
                break;
            case 5:
                action = "click_link";
                break;
            case 6:
                action = "click_audio";
                break;
            case 7:
                action = "click_video";
                break;
            case 8:
                action = "share";
                break;
            case 9:
                action = "bookmark";
                break;
            case 10:
                action = "open_close_book";
                break;
            case 11:
                action = "flow_download";
        }
        StatisticStore.getInstance().deleteRecords(db, action, array);
    }

    /**
     * Writes each bookmark record as one object, the common fields plus its own keys, into
     * bookmark<suffix>.sta. In this record the page index is stored under "AS".
     */
    private static void writeBookmarkStats(SecondaryDatabase db, ArrayList<BookmarkRecord> list, File dir, String eTeemo) throws IOException, JSONException {
        if (list != null && !list.isEmpty()) {
            JSONArray array = new JSONArray();
            for (BookmarkRecord r : list) {
                JSONObject o = new JSONObject();
                putCommonFields(o, r.action, r.type, r.timestamp);
                o.put("TC", r.sequence);
                o.put("BI", r.code);
                o.put("BV", r.duration);
                o.put("AP", r.pageCount);
                o.put("AS", r.pageIndex);
                array.put(o);
            }
            File file = new File(dir, "bookmark" + eTeemo + ".sta");
            writeJsonFile(db, array, file, TYPE.BOOKMARK);
        }
    }

    /**
     * Same layout as the bookmark export, except the page index goes under "SI"; the file is
     * share<suffix>.sta.
     */
    private static void writeShareStats(SecondaryDatabase db, ArrayList<ShareRecord> list, File dir, String eTeemo) throws IOException, JSONException {
        if (list != null && !list.isEmpty()) {
            JSONArray array = new JSONArray();
            for (ShareRecord r : list) {
                JSONObject o = new JSONObject();
                putCommonFields(o, r.action, r.type, r.timestamp);
                o.put("TC", r.sequence);
                o.put("BI", r.code);
                o.put("BV", r.duration);
                o.put("AP", r.pageCount);
                o.put("SI", r.pageIndex);
                array.put(o);
            }
            File file = new File(dir, "share" + eTeemo + ".sta");
            writeJsonFile(db, array, file, TYPE.SHARE);
        }
    }

    /**
     * Audio clicks keep their page index under "AMI" and also carry the item type as "IT". The
     * file is mediaMp3<suffix>.sta.
     */
    private static void writeMediaMp3Stats(SecondaryDatabase db, ArrayList<ClickAudioRecord> list, File dir, String eTeemo) throws IOException, JSONException {
        if (list != null && !list.isEmpty()) {
            JSONArray array = new JSONArray();
            for (ClickAudioRecord r : list) {
                JSONObject o = new JSONObject();
                putCommonFields(o, r.action, r.type, r.timestamp);
                o.put("TC", r.sequence);
                o.put("BI", r.code);
                o.put("BV", r.duration);
                o.put("AP", r.pageCount);
                o.put("AMI", r.pageIndex);
                o.put("IT", r.itemType);
                array.put(o);
            }
            File file = new File(dir, "mediaMp3" + eTeemo + ".sta");
            writeJsonFile(db, array, file, TYPE.CLICK_AUDIO);
        }
    }

    /**
     * Uses the same keys as the audio export, with video records written to mediaMov<suffix>.sta.
     */
    private static void writeMediaMovStats(SecondaryDatabase db, ArrayList<ClickVideoRecord> list, File dir, String eTeemo) throws IOException, JSONException {
        if (list != null && !list.isEmpty()) {
            JSONArray array = new JSONArray();
            for (ClickVideoRecord r : list) {
                JSONObject o = new JSONObject();
                putCommonFields(o, r.action, r.type, r.timestamp);
                o.put("TC", r.sequence);
                o.put("BI", r.code);
                o.put("BV", r.duration);
                o.put("AP", r.pageCount);
                o.put("AMI", r.pageIndex);
                o.put("IT", r.itemType);
                array.put(o);
            }
            File file = new File(dir, "mediaMov" + eTeemo + ".sta");
            writeJsonFile(db, array, file, TYPE.CLICK_VIDEO);
        }
    }

    /**
     * The map is keyed by a statistics file's name and holds the zip that goes with it. A
     * statistics file with no zip is deleted without upload. A matched pair is uploaded to preUrl
     * plus each file's name and deleted only when both uploads succeed, so failed pairs stay on
     * disk for a later call. Example: map {a.sta→a.zip, b.sta→b.zip} and list [a.sta, c.sta]
     * deletes c.sta, uploads a.sta then a.zip, and deletes b.zip as unmatched.
     */
    public static void uploadAndDelete(String preUrl, HashMap<String, File> mapPlgzMd5, ArrayList<File> listStat) throws IOException {
        // This working copy ends up holding only the zips that no listed file claimed. The
        // original map is left unchanged.
        HashMap<String, File> mapMd5 = new HashMap<>(mapPlgzMd5);
        for (File stat : listStat) {
            String name = stat.getName();
            File zip = mapPlgzMd5.get(name);
            if (zip == null) {
                stat.delete();
                continue;
            }

            // A claimed zip is removed from the copy so the cleanup loop below does not delete it
            // after a failed upload.
            mapMd5.remove(name);
            // The && short-circuits: the zip is sent only if the statistics file was accepted.
            if (uploadFile(preUrl + name, stat) && uploadFile(preUrl + zip.getName(), zip)) {
                stat.delete();
                zip.delete();
            }
        }

        // These zips had no statistics file in the list and are deleted.
        Set<String> keys = mapMd5.keySet();
        for (String key : keys) {
            File file = mapMd5.get(key);
            if (file != null) {
                file.delete();
            }
        }
    }

    /**
     * 上传文件并返回成功与否
     */
    private static boolean uploadFile(String url, File file) throws IOException {
        // Sends the raw file bytes as a PUT body with 30-second connect and read timeouts. The
        // result is true only for a 2xx status. Example: 204 becomes "204" and passes, while 304
        // fails.
        boolean success = true;
        // Errors from building the URL or opening the connection are thrown to the caller, not
        // turned into false.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod("PUT");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        try {
            try (BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream());
                 BufferedInputStream bfis = new BufferedInputStream(new FileInputStream(file))) {
                int i;
                // Reads one byte at a time, with both streams buffered so each read and write
                // rarely reaches the file or the socket directly.
                while ((i = bfis.read()) != -1) {
                    bos.write(i);
                }
                bos.flush();
            }
            // The status is read only after the try-with-resources has closed the request body,
            // which completes the upload.
            String responseCode = String.valueOf(conn.getResponseCode());
            success = responseCode.startsWith("2");
        } catch (Exception e) {
            success = false;
            ErrorLogger.logError(e);
        } finally {
            conn.disconnect();
        }

        return success;
    }

    /**
     * Zips at most the first three entries in listFiles order, which is not sorted, then deletes
     * every child of the folder while keeping the folder itself. Example: with five files, three
     * go into the zip and all five are deleted. A path that is not a folder is simply deleted.
     */
    public static void zipFirstFiles(File uploadDir, File dstDir, String pwd) throws net.lingala.zip4j.exception.ZipException {
        if (uploadDir.isDirectory()) {
            File[] firstFiles = uploadDir.listFiles();
            ArrayList<File> uploadList = new ArrayList<>();

            if (firstFiles != null) {
                for (int i = 0; i < firstFiles.length; i++) {
                    uploadList.add(firstFiles[i]);
                    // The break comes after the add, so indexes 0, 1 and 2 are all included.
                    if (i == 2) break;
                }

                if (!uploadList.isEmpty()) {
                    zipFileList(dstDir, pwd, uploadList);
                }
            }

            File[] files = uploadDir.listFiles();
            for (File file : files) {
                CacheFileUtils.deleteRecursively(file);
            }
        } else {
            uploadDir.delete();
        }
    }

    /**
     * 将文件夹下所有文件打包并删除文件夹
     */
    public static void zipDirectory(File uploadDir, File dstDir, String pwd) throws net.lingala.zip4j.exception.ZipException {
        // Unlike zipFirstFiles, every entry is zipped and the folder itself is deleted along with
        // its contents.
        if (uploadDir.isDirectory()) {
            File[] files = uploadDir.listFiles();
            ArrayList<File> uploadList = new ArrayList<>();
            if (files != null) {
                Collections.addAll(uploadList, files);
                if (!uploadList.isEmpty()) {
                    zipFileList(dstDir, pwd, uploadList);
                }
            }
            CacheFileUtils.deleteRecursively(uploadDir);
        } else {
            uploadDir.delete();
        }
    }

    /** 将文件添加到zip文件中 **/
    private static void zipFileList(File dstFile, String pwd, ArrayList<File> list) throws net.lingala.zip4j.exception.ZipException {
        // Compression method and level are passed as raw zip4j constants. Files are encrypted only
        // when a non-empty password is given.
        net.lingala.zip4j.model.ZipParameters param = new net.lingala.zip4j.model.ZipParameters();
        param.setCompressionMethod(8);
        param.setCompressionLevel(5);
        if (!TextUtils.isEmpty(pwd)) {
            param.setEncryptFiles(true);
            param.setEncryptionMethod(0);
            param.setPassword(pwd);
        }
        // Uses the zip4j core ZipFile API and adds the files to the archive at dstFile.
        new net.lingala.zip4j.core.ZipFile(dstFile).addFiles(list, param);
    }

    /**
     * Adds the app, device and event fields shared by every exported object. "UI" carries the
     * record's type and "OI" its action, while "DI" takes one of two values depending on whether
     * the device is a pad. appInfo must already be set, because it is read here without the null
     * fallback writeCrashLog uses.
     */
    private static void putCommonFields(JSONObject o, String action, int type, long timestamp) throws JSONException {
        o.put("AC", VVPApplication.instance.appInfo.appIdentifier);
        o.put("AI", 1530151114);
        o.put("AM", VVPApplication.instance.appInfo.type);
        o.put("AR", VVPApplication.instance.appInfo.companyId);
        o.put("UI", type);
        o.put("DT", VVPApplication.instance.appInfo.token);
        o.put("DO", 902);
        o.put("DV", VVPApplication.instance.appInfo.deviceModel);
        o.put("AT", timestamp);
        o.put("DI", DisplayUtils.isPad() ? 912 : 911);
        o.put("OI", action);
        o.put("MK", VVPApplication.instance.marketChannel);
    }

    /**
     * Overwrites the file with the whole string, and the writer is closed even when writing fails.
     */
    public static void writeStringToFile(String content, File file) throws IOException {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(file));
            bw.write(content);
            bw.flush();
        } finally {
            if (bw != null) bw.close();
        }
    }

    /**
     * Writes a plain-text log as one "key:value" line per field, then the two message lines and
     * one line per stack frame. Missing appInfo or member values fall back to -1. The caller owns
     * the writer and closes it, since this method only flushes.
     */
    private static void writeCrashLog(StackTraceElement[] elements, String te, String te1, FileWriter fw) throws IOException {
        long time = System.currentTimeMillis();
        // The date pattern has no spaces, for example 2024-01-05_13:07:09.
        String dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.CHINA).format(new Date(time));
        int userType = VVPApplication.instance.appInfo == null ? -1 : VVPApplication.instance.appInfo.type;
        String packageName = VVPApplication.instance.getPackageName();
        String appToken = VVPApplication.instance.appInfo == null ? "-1" : VVPApplication.instance.appInfo.token;
        String deviceToken = VVPApplication.instance.appInfo == null ? "-1" : VVPApplication.instance.appInfo.appKey;
        int userId = VVPApplication.instance.member == null ? -1 : VVPApplication.instance.member.id;


        fw.write("date:" + dateFormat + '\n');

        fw.write("app_name:" + VVPApplication.instance.getString(R.string.app_name) + '\n');
        fw.write("app_id:1530151114\n");
        fw.write("app_version:" + DemoTool.socialETeemo() + '\n');
        fw.write("app_package_name:" + packageName + '\n');
        fw.write("app_type:" + userType + '\n');
        fw.write("app_market:" + VVPApplication.instance.marketChannel + '\n');
        fw.write("app_token:" + appToken + '\n');
        fw.write("device_token:" + deviceToken + '\n');
        fw.write("user_id:" + userId + '\n');
        fw.write("os_version:" + Build.MODEL + "_" + Build.VERSION.RELEASE + '\n');
        fw.write("device_pad_type:" + DisplayUtils.isPad() + '\n');
        fw.write(te + '\n');
        fw.write(te1 + '\n');

        for (StackTraceElement element : elements) {
            fw.write(element.toString() + '\n');
        }

        fw.flush();
    }

    /**
     * Logs the throwable with no prefix text.
     */
    public static boolean recordException(Throwable throwable) {
        return writeExceptionLog(throwable, "");
    }

    /**
     * Returns false only for a null throwable. Every other call returns true, even when nothing
     * was written because the SD card is not mounted or the file write failed.
     */
    private static boolean writeExceptionLog(Throwable throwable, String preText) {
        if (throwable == null) {
            return false;
        }
        throwable.printStackTrace();
        StackTraceElement[] elements = throwable.getStackTrace();
        // The prefix and message are joined by "(-.-)". A null message becomes the text "null", so
        // an empty prefix gives "(-.-)null".
        String te = preText + "(-.-)" + throwable.getMessage();
        String te1 = throwable.getLocalizedMessage();

        if (CacheFileUtils.isSdCardMounted()) {
            // Hashing a random UUID gives each log its own file name, so earlier logs are never
            // overwritten.
            String name = Md5Utils.md5String(UUID.randomUUID().toString()) + ".slog";
            File dir = CacheFileUtils.getLogDir();
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File logFile = new File(dir, name);

            FileWriter fw = null;
            try {
                fw = new FileWriter(logFile);
                writeCrashLog(elements, te, te1, fw);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fw != null) {
                    try {
                        fw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return true;
    }

    /**
     * The whole array is written as a single JSON text, and only after a successful write and
     * flush are its records deleted from the database. If opening or writing fails, the error is
     * logged, nothing is thrown and the records stay in the database. An IOException from close
     * does reach the caller.
     */
    private static void writeJsonFile(SecondaryDatabase db, JSONArray array, File dstFile, int type) throws IOException {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(dstFile));
            bw.write(array.toString());
            bw.flush();
            reportStatistic(db, type, array);
        } catch (IOException e) {
            ErrorLogger.logError(e);
        } finally {
            if (bw != null) bw.close();
        }
    }

    /**
     * Objects for a first app wake or sleep carry only "OC" and "OV" beyond the common fields.
     */
    private static void writeFirstWakeSleepStats(SecondaryDatabase db, ArrayList<FirstWakeSleepAppRecord> list, File dir, String eTeemo) throws IOException, JSONException {
        if (list != null && !list.isEmpty()) {
            JSONArray array = new JSONArray();
            for (FirstWakeSleepAppRecord r : list) {
                JSONObject o = new JSONObject();
                putCommonFields(o, r.action, r.type, r.timestamp);
                o.put("OC", r.sequence);
                o.put("OV", r.code);
                array.put(o);
            }
            File file = new File(dir, "firstWakeSleepApp" + eTeemo + ".sta");
            writeJsonFile(db, array, file, TYPE.FIRST_WAKE_SLEEP);
        }
    }

    /**
     * Objects for a wake or sleep carry only the sequence, stored as "OO".
     */
    private static void writeWakeSleepStats(SecondaryDatabase db, ArrayList<WakeSleepAppRecord> list, File dir, String eTeemo) throws IOException, JSONException {
        if (list != null && !list.isEmpty()) {
            JSONArray array = new JSONArray();
            for (WakeSleepAppRecord r : list) {
                JSONObject o = new JSONObject();
                putCommonFields(o, r.action, r.type, r.timestamp);
                o.put("OO", r.sequence);
                array.put(o);
            }
            File file = new File(dir, "wakeSleepApp" + eTeemo + ".sta");
            writeJsonFile(db, array, file, TYPE.WAKE_SLEEP);
        }
    }

    /**
     * Shelf additions use "TC", "TI" and "TT", the same keys the detail-browse export uses.
     */
    private static void writeAddToShelfStats(SecondaryDatabase db, ArrayList<AddToShelfRecord> list, File dir, String eTeemo) throws IOException, JSONException {
        if (list != null && !list.isEmpty()) {
            JSONArray array = new JSONArray();
            for (AddToShelfRecord r : list) {
                JSONObject o = new JSONObject();
                putCommonFields(o, r.action, r.type, r.timestamp);
                o.put("TC", r.sequence);
                o.put("TI", r.code);
                o.put("TT", r.duration);
                array.put(o);
            }
            File file = new File(dir, "addToShelf" + eTeemo + ".sta");
            writeJsonFile(db, array, file, TYPE.ADD_TO_SHELF);
        }
    }

    /**
     * Same keys as the shelf export; the file is viewDetail<suffix>.sta.
     */
    private static void writeViewDetailStats(SecondaryDatabase db, ArrayList<BrowseDetailRecord> list, File dir, String eTeemo) throws IOException, JSONException {
        if (list != null && !list.isEmpty()) {
            JSONArray array = new JSONArray();
            for (BrowseDetailRecord r : list) {
                JSONObject o = new JSONObject();
                putCommonFields(o, r.action, r.type, r.timestamp);
                o.put("TC", r.sequence);
                o.put("TI", r.code);
                o.put("TT", r.duration);
                array.put(o);
            }
            File file = new File(dir, "viewDetail" + eTeemo + ".sta");
            writeJsonFile(db, array, file, TYPE.VIEW_DETAIL);
        }
    }

    /**
     * Open and close events put the page count under "AP" and the page index under "IP", and add
     * openOrClose as "OO".
     */
    private static void writeOpenCloseBookStats(SecondaryDatabase db, ArrayList<OpenCloseBookRecord> list, File dir, String eTeemo) throws IOException, JSONException {
        if (list != null && !list.isEmpty()) {
            JSONArray array = new JSONArray();
            for (OpenCloseBookRecord r : list) {
                JSONObject o = new JSONObject();
                putCommonFields(o, r.action, r.type, r.timestamp);
                o.put("TC", r.sequence);
                o.put("BI", r.code);
                o.put("AP", r.pageCount);
                o.put("BV", r.duration);
                o.put("IP", r.pageIndex);
                o.put("OO", r.openOrClose);
                array.put(o);
            }
            File file = new File(dir, "openCloseBook" + eTeemo + ".sta");
            writeJsonFile(db, array, file, TYPE.OPEN_CLOSE_BOOK);
        }
    }

    /**
     * Here the keys are swapped compared with the open/close export: the page count goes under
     * "IP" and the page index under "PN".
     */
    private static void writeViewPageStats(SecondaryDatabase db, ArrayList<ViewPageRecord> list, File dir, String eTeemo) throws IOException, JSONException {
        if (list != null && !list.isEmpty()) {
            JSONArray array = new JSONArray();
            for (ViewPageRecord r : list) {
                JSONObject o = new JSONObject();
                putCommonFields(o, r.action, r.type, r.timestamp);
                o.put("TC", r.sequence);
                o.put("BI", r.code);
                o.put("BV", r.duration);
                o.put("IP", r.pageCount);
                o.put("PN", r.pageIndex);
                array.put(o);
            }
            File file = new File(dir, "viewPage" + eTeemo + ".sta");
            writeJsonFile(db, array, file, TYPE.VIEW_PAGE);
        }
    }

    /**
     * Link clicks keep the page index under "AL". The list holds plain StatisticRecord items.
     */
    private static void writeClickLinkStats(SecondaryDatabase db, ArrayList<StatisticRecord> list, File dir, String eTeemo) throws IOException, JSONException {
        if (list != null && !list.isEmpty()) {
            JSONArray array = new JSONArray();
            for (StatisticRecord r : list) {
                JSONObject o = new JSONObject();
                putCommonFields(o, r.action, r.type, r.timestamp);
                o.put("TC", r.sequence);
                o.put("BI", r.code);
                o.put("BV", r.duration);
                o.put("AP", r.pageCount);
                o.put("AL", r.pageIndex);
                array.put(o);
            }
            File file = new File(dir, "clickLink" + eTeemo + ".sta");
            writeJsonFile(db, array, file, TYPE.CLICK_LINK);
        }
    }

    /**
     * Flow-download records reuse the shared record fields under their own keys: duration as "IT",
     * page count as "ET" and page index as "SZ".
     */
    private static void writeUsedBandStats(SecondaryDatabase db, ArrayList<FlowDownloadRecord> list, File dir, String eTeemo) throws IOException, JSONException {
        if (list != null && !list.isEmpty()) {
            JSONArray array = new JSONArray();
            for (FlowDownloadRecord r : list) {
                JSONObject o = new JSONObject();
                putCommonFields(o, r.action, r.type, r.timestamp);
                o.put("TC", r.sequence);
                o.put("BI", r.code);
                o.put("IT", r.duration);
                o.put("ET", r.pageCount);
                o.put("SZ", r.pageIndex);
                array.put(o);
            }
            File file = new File(dir, "usedBand" + eTeemo + ".sta");
            writeJsonFile(db, array, file, TYPE.FLOW_DOWNLOAD);
        }
    }

    /**
     * Codes passed to writeJsonFile and resolved to action names in reportStatistic. They are
     * declared out of numeric order but cover 0 to 11 with no gaps or repeats.
     */
    public interface TYPE {
        int FIRST_WAKE_SLEEP = 0;
        int WAKE_SLEEP = 1;
        int OPEN_CLOSE_BOOK = 10;
        int FLOW_DOWNLOAD = 11;
        int ADD_TO_SHELF = 2;
        int VIEW_PAGE = 4;
        int VIEW_DETAIL = 3;
        int CLICK_LINK = 5;
        int CLICK_AUDIO = 6;
        int CLICK_VIDEO = 7;
        int SHARE = 8;
        int BOOKMARK = 9;
    }
}
