package com.bravano.vvportal.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.StatisticStore;
import com.bravano.vvportal.db.core.databases.SecondaryDatabase;
import com.bravano.vvportal.db.core.databases.SecondaryDatabaseManager;
import com.bravano.vvportal.epubx.EpubXTestSupport;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.helper.Md5Utils;
import com.bravano.vvportal.model.Member;
import com.bravano.vvportal.preference.AppPrefs;
import com.bravano.vvportal.statistic.entity.FirstWakeSleepAppRecord;
import com.bravano.vvportal.statistic.entity.OpenCloseBookRecord;
import com.bravano.vvportal.util.StatisticCacheUtil;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.activity.EpubActivityTest;
import com.ebookportal.stub.Portal;
import com.ebookportal.stub.StubServerRule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import net.lingala.zip4j.core.ZipFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StatisticRecorderTest {

    @Rule
    public final StubServerRule stub = new StubServerRule();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private interface DbWork<T> {
        T run(StatisticStore store, SecondaryDatabase db) throws Exception;
    }

    private static <T> T withDb(DbWork<T> work) throws Exception {
        VVPApplication.instance.ioExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        SecondaryDatabaseManager manager = SecondaryDatabaseManager.getInstance();
        try {
            return work.run(StatisticStore.getInstance(), manager.getSecondaryDatabase());
        } finally {
            manager.release();
        }
    }

    @Before
    public void logIn() throws Exception {
        VVPApplication app = VVPApplication.instance;
        app.member = new Member(42, 1, 0, 0L, 0, "u42", "tk", "reader", "reader", "", "", "", 0, 1, 0L);
        app.appInfo.appIdentifier = "vvp";
        app.appInfo.companyId = 7;
        app.appInfo.type = 3;
        app.appInfo.token = "app-token";
        // rows left by an earlier test
        withDb((store, db) -> {
            for (String table : new String[]{"open_close_book", "first_wake_sleep_app", "wake_sleep_app", "click_video",
                    "click_audio", "view_page", "flow_download"}) {
                db.delete(table, null, null);
            }
            return null;
        });
    }

    @Test
    public void openingAndClosingABookWritesItsRecords() throws Exception {
        StatisticRecorder.recordOpenCloseBook(1001, 7, 3, 1700000000L, 1, 1);
        StatisticRecorder.recordOpenCloseBook(1001, 7, 9, 1700000000L, 1, 0);

        ArrayList<OpenCloseBookRecord> rows = withDb((store, db) -> store.queryOpenCloseBooks(db));
        assertEquals(2, rows.size());
        OpenCloseBookRecord open = rows.get(0);
        assertEquals("1530151114", open.action);
        assertEquals(42, open.type);
        assertEquals(7, open.sequence);
        assertEquals(1001, open.code);
        assertEquals(1700000000L, open.duration);
        assertEquals(3, open.pageCount);
        assertEquals(1, open.openOrClose);
        assertEquals(0, rows.get(1).openOrClose);
        assertEquals(9, rows.get(1).pageCount);
    }

    @Test
    public void exportWritesTheRecordsWithTheAppAndDeviceHeaderAndDropsThemFromTheDatabase() throws Exception {
        StatisticRecorder.recordOpenCloseBook(1001, 7, 3, 1700000000L, 1, 1);

        File dir = withDb((store, db) -> StatisticCacheUtil.exportAllStats(db, store.queryFirstWakeSleepApps(db),
                store.queryWakeSleepApps(db), store.queryAddToShelf(db), store.queryBrowseDetails(db),
                store.queryOpenCloseBooks(db), store.queryViewPages(db), store.queryClickLinks(db),
                store.queryClickAudios(db), store.queryClickVideos(db), store.queryShares(db), store.queryBookmarks(db)));

        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("openCloseBook_and\\d+\\.sta"));
        JSONObject o = new JSONArray(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8)).getJSONObject(0);
        assertEquals("vvp", o.getString("AC"));
        assertEquals(1530151114, o.getInt("AI"));
        assertEquals(3, o.getInt("AM"));
        assertEquals(7, o.getInt("AR"));
        assertEquals(42, o.getInt("UI"));
        assertEquals("app-token", o.getString("DT"));
        assertEquals(902, o.getInt("DO"));
        assertEquals(Build.MODEL, o.getString("DV"));
        assertEquals(911, o.getInt("DI"));
        assertEquals("1530151114", o.getString("OI"));
        assertEquals("1", o.getString("MK")); // the build's market channel, as the app's start gives it
        assertEquals(1001, o.getInt("BI"));
        assertEquals(1, o.getInt("OO"));
        assertTrue(withDb((store, db) -> store.queryOpenCloseBooks(db)).isEmpty());
    }

    @Test
    public void theFirstRunAfterAnUpdateIsRecordedWithThePreviousVersion() throws Exception {
        AppPrefs.setCurVersion("0.9");
        StatisticRecorder.recordAppWakeSleep(1);
        StatisticRecorder.recordAppWakeSleep(0);
        StatisticRecorder.recordAppWakeSleep(1);

        ArrayList<FirstWakeSleepAppRecord> first = withDb((store, db) -> store.queryFirstWakeSleepApps(db));
        assertEquals(2, first.size());
        assertEquals("0.9", first.get(0).code);
        assertEquals(1, first.get(0).sequence);
        assertEquals(0, first.get(1).sequence);
        assertEquals(1, withDb((store, db) -> store.queryWakeSleepApps(db)).size());
    }

    @Test
    public void nothingIsRecordedWithoutAMember() throws Exception {
        VVPApplication.instance.member = null;
        StatisticRecorder.recordPageView(1001, 7, 4, 1700000000L, 1);
        assertTrue(withDb((store, db) -> store.queryViewPages(db)).isEmpty());
    }

    @Test
    public void mediaEventsGoToTheVideoOrTheAudioTable() throws Exception {
        StatisticRecorder.recordMediaEvent(1001, 7, 4, 2, 55, 1);
        StatisticRecorder.recordMediaEvent(1001, 7, 5, 2, 56, 0);

        assertEquals(55, withDb((store, db) -> store.queryClickVideos(db)).get(0).pageIndex);
        assertEquals(56, withDb((store, db) -> store.queryClickAudios(db)).get(0).pageIndex);
    }

    @Test
    public void downloadsOfABookAreSummedOnceTheirSecondIsOver() throws Exception {
        StatisticRecorder.record(1001, 7, 1, 0, 300L, 2);
        StatisticRecorder.record(1001, 7, 1, 0, 200L, 2);
        StatisticRecorder.recordVideoDownload(1001, 7, 26, 9, 1000L, 2);
        assertTrue(withDb((store, db) -> store.queryFlowSummaries(db)).isEmpty());

        Thread.sleep(1100);
        File dir = withDb((store, db) -> StatisticCacheUtil.exportUsedBandStats(db, store.queryFlowSummaries(db)));
        JSONArray rows = new JSONArray(new String(Files.readAllBytes(dir.listFiles()[0].toPath()), StandardCharsets.UTF_8));
        assertEquals(2, rows.length());
        long files = 0;
        long videos = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject o = rows.getJSONObject(i);
            if (o.getInt("ET") == 1) files = o.getLong("SZ");
            else videos = o.getLong("SZ");
        }
        assertEquals(500L, files);
        assertEquals(1000L, videos);
    }

    // a book opened in its reader and closed: the app goes to the background and uploads its open and close
    @Test
    public void aBookOpenedAndClosedInItsReaderIsUploadedZippedWithItsMd5AndTheUploadDirEmptied() throws Exception {
        VVPApplication.instance.appInfo.speedUrl = "http://api.ebookportal.example/oss";
        VVPApplication.instance.appInfo.appKey = "zip-key";
        long from = System.currentTimeMillis() / 1000;
        ActivityController<EpubActivity> reader = Robolectric.buildActivity(EpubActivity.class,
                new Intent(VVPApplication.instance, EpubActivity.class).putExtra("KEY_EPUB_STATE_DATA",
                        EpubActivityTest.state(tmp.getRoot()))).setup();
        EpubXTestSupport.waitFor(() -> reader.get().viewerActive);
        shadowOf(Looper.getMainLooper()).idle();
        reader.get().onBackPressed();
        assertTrue(reader.get().isFinishing());
        reader.pause().stop().destroy();
        withDb((store, db) -> null);
        long to = System.currentTimeMillis() / 1000;

        assertEquals(0, CacheFileUtils.getUploadDir().listFiles().length);
        Portal.Response md5 = null;
        Portal.Response zip = null;
        for (long t = from; t <= to && (md5 == null || md5.code != 200); t++) {
            md5 = stub.portal().handle("GET", "api.ebookportal.example", "/oss/1530151114_and" + t + ".md5", null, null);
            zip = stub.portal().handle("GET", "api.ebookportal.example", "/oss/1530151114_and" + t + ".plgz", null, null);
        }
        assertEquals(200, md5.code);
        assertEquals(200, zip.code);
        File zipFile = File.createTempFile("stats", ".plgz");
        Files.write(zipFile.toPath(), zip.body);
        assertEquals(Md5Utils.md5File(zipFile), new String(md5.body, StandardCharsets.UTF_8));

        ZipFile zipped = new ZipFile(zipFile);
        assertTrue(zipped.isEncrypted());
        zipped.setPassword("zip-key");
        File out = Files.createTempDirectory("stats").toFile();
        zipped.extractAll(out.getAbsolutePath());
        File[] sta = out.listFiles((d, name) -> name.startsWith("openCloseBook_and"));
        assertEquals(1, sta.length);
        JSONArray rows = new JSONArray(new String(Files.readAllBytes(sta[0].toPath()), StandardCharsets.UTF_8));
        assertEquals(2, rows.length());
        for (int i = 0; i < 2; i++) {
            JSONObject o = rows.getJSONObject(i);
            assertEquals(88, o.getInt("BI"));
            assertEquals(reader.get().epubState.startTime, o.getLong("BV"));
            assertEquals(1, o.getInt("AP"));
            assertEquals(1, o.getInt("IP"));
            assertEquals(1 - i, o.getInt("OO"));
        }
    }
}
