package com.bravano.vvportal.statistic;

import android.text.TextUtils;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.StatisticStore;
import com.bravano.vvportal.db.core.databases.SecondaryDatabase;
import com.bravano.vvportal.db.core.databases.SecondaryDatabaseManager;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.helper.Md5Utils;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.preference.AppPrefs;
import com.bravano.vvportal.util.StatisticCacheUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Records what the user does into statistic.db (through StatisticStore, on the io executor): items added to the
 * shelf, detail screens, downloads, pages viewed and marked, media played, books opened and closed, the app waking
 * and sleeping. When the app sleeps the records are exported to .sta files, zipped and uploaded to the statistics
 * address the server gives (appInfo.speedUrl).
 */
public final class StatisticRecorder {

    // flow_log_type: a file downloaded from the file server, a video through the Aliyun VOD downloader
    private static final int FLOW_FILE = 1;
    private static final int FLOW_VIDEO = 2;

    // the run woke as the first one after an install or update: its wake and sleep go to first_wake_sleep_app
    private static boolean firstRun;
    // the app woke before the start-up had its member (a record without one is dropped): its wake waits for it
    private static boolean wakePending;

    private interface Insert {
        void into(StatisticStore store, SecondaryDatabase db);
    }

    private static void insert(final Insert insert) {
        VVPApplication.instance.ioExecutor.execute(() -> {
            SecondaryDatabaseManager manager = SecondaryDatabaseManager.getInstance();
            try {
                insert.into(StatisticStore.getInstance(), manager.getSecondaryDatabase());
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                manager.release();
            }
        });
    }

    /** an item (type 1 book, 2 series) was added to the bookshelf */
    public static void record(int targetId, int companyId, int targetTypeId) {
        insert((store, db) -> store.insertAddToShelf(db, companyId, targetId, targetTypeId));
    }

    /** a detail screen (1 book/special, 2 category) was shown */
    public static void recordDetailView(int targetId, int companyId, int targetTypeId) {
        insert((store, db) -> store.insertBrowseDetail(db, companyId, targetId, targetTypeId));
    }

    /** bytes of a book file downloaded */
    public static void record(int bookId, int companyId, int fileType, int mediaId, long size, int itemType) {
        insert((store, db) -> store.insertFlowDownload(db, companyId, bookId, fileType, size, mediaId, itemType, FLOW_FILE));
    }

    /** a video downloaded through the Aliyun VOD downloader */
    public static void recordVideoDownload(int bookId, int companyId, int fileType, int mediaId, long size, int itemType) {
        insert((store, db) -> store.insertFlowDownload(db, companyId, bookId, fileType, size, mediaId, itemType, FLOW_VIDEO));
    }

    /** a page was shown; serialNo is the time the book was opened */
    public static void recordPageView(int bookId, int companyId, int pageNo, long serialNo, int isPurchase) {
        insert((store, db) -> store.insertViewPage(db, companyId, bookId, serialNo, isPurchase, pageNo));
    }

    /** a page was unmarked (1) or marked (2) */
    public static void recordPageMark(int bookId, int companyId, int pageNo, long serialNo, int actionStatus) {
        insert((store, db) -> store.insertBookmark(db, companyId, bookId, serialNo, pageNo, actionStatus));
    }

    /** a video (mediaType 1) or an audio of a page was played */
    public static void recordMediaEvent(int bookId, int companyId, int pageNo, int itemType, int mediaId, int mediaType) {
        insert((store, db) -> {
            if (mediaType == 1) {
                store.insertClickVideo(db, companyId, bookId, 0, pageNo, mediaId, itemType);
            } else {
                store.insertClickAudio(db, companyId, bookId, 0, pageNo, mediaId, itemType);
            }
        });
    }

    /** a book was opened (1) or closed (0); serialNo is the time it was opened */
    public static void recordOpenCloseBook(int bookId, int companyId, int pageNo, long serialNo, int isPurchase, int openOrClose) {
        insert((store, db) -> store.insertOpenCloseBook(db, companyId, bookId, pageNo, serialNo, isPurchase, openOrClose));
    }

    /** the app came to the foreground (1) or went to the background (0); on going to the background the records are uploaded */
    public static void recordAppWakeSleep(int openOrClose) {
        wakePending = openOrClose == 1 && VVPApplication.instance.member == null;
        if (wakePending) return;
        long time = System.currentTimeMillis() / 1000;
        if (openOrClose == 1) {
            String version = DemoTool.socialETeemo();
            String lastVersion = AppPrefs.getCurVersion();
            firstRun = !version.equals(lastVersion);
            if (firstRun) {
                VVPApplication.instance.appInfo.oldVersion = lastVersion == null ? "" : lastVersion;
                AppPrefs.setCurVersion(version);
            }
        }
        boolean first = firstRun;
        insert((store, db) -> {
            if (first) {
                store.insertFirstWakeSleepApp(db, openOrClose, time);
            } else {
                store.insertWakeSleepApp(db, openOrClose, time);
            }
        });
        if (openOrClose == 0) {
            upload();
        }
    }

    /** the start-up has its member: the wake that came before it */
    public static void recordPendingWake() {
        if (wakePending) recordAppWakeSleep(1);
    }

    /** exports the records to .sta files, zips them with an .md5 beside and uploads what the upload dir holds */
    private static void upload() {
        if (TextUtils.isEmpty(VVPApplication.instance.appInfo.speedUrl)) return;
        final String preUrl = VVPApplication.instance.appInfo.speedUrl + "/";
        insert((store, db) -> {
            try {
                File uploadDir = CacheFileUtils.getUploadDir();
                String pwd = VVPApplication.instance.appInfo.appKey;
                pack(StatisticCacheUtil.exportAllStats(db, store.queryFirstWakeSleepApps(db), store.queryWakeSleepApps(db),
                        store.queryAddToShelf(db), store.queryBrowseDetails(db), store.queryOpenCloseBooks(db),
                        store.queryViewPages(db), store.queryClickLinks(db), store.queryClickAudios(db),
                        store.queryClickVideos(db), store.queryShares(db), store.queryBookmarks(db)), uploadDir, pwd);
                pack(StatisticCacheUtil.exportUsedBandStats(db, store.queryFlowSummaries(db)), uploadDir, pwd);

                HashMap<String, File> zips = new HashMap<>();
                ArrayList<File> md5Files = new ArrayList<>();
                File[] files = uploadDir.listFiles();
                if (files == null) return;
                for (File file : files) {
                    String name = file.getName();
                    if (name.endsWith(".md5")) {
                        md5Files.add(file);
                    } else if (name.endsWith(".plgz")) {
                        zips.put(name.substring(0, name.length() - ".plgz".length()) + ".md5", file);
                    }
                }
                StatisticCacheUtil.uploadAndDelete(preUrl, zips, md5Files);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        });
    }

    private static void pack(File dir, File uploadDir, String pwd) throws Exception {
        File zip = new File(uploadDir, dir.getName() + ".plgz");
        StatisticCacheUtil.zipDirectory(dir, zip, pwd);
        if (zip.exists()) {
            StatisticCacheUtil.writeStringToFile(Md5Utils.md5File(zip), new File(uploadDir, dir.getName() + ".md5"));
        }
    }
}
