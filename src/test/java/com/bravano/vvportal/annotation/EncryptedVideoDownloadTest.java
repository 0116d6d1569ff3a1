package com.bravano.vvportal.annotation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.media.EncryptMediaDao;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.download.DownloadTestSupport;
import com.bravano.vvportal.download.model.DownloadEntry;
import com.bravano.vvportal.download2.HistoryBuffer;
import com.bravano.vvportal.download2.PdfRenderState;
import com.bravano.vvportal.multimedia.video.model.VideoInfo;
import com.bravano.vvportal.multimedia.video.model.VideoItem;
import com.bravano.vvportal.net.ServerSession.Broadcasts;
import com.bravano.vvportal.viewer.pdf.model.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.model.MediaPlayInfo;
import com.ebookportal.stub.StubServerRule;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.SecureCacheResponse;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** An encrypted lesson video (file type 26) fetched by the worker through VideoDownloader and the Aliyun downloader. */
@RunWith(RobolectricTestRunner.class)
public class EncryptedVideoDownloadTest {

    private static final String VIDEO = "files/c8001demo/media/b103lab/video/v103a_hd.mp4";

    @Rule
    public final StubServerRule server = new StubServerRule();

    // the VOD OpenAPI (GetPlayInfo, https) in place of Aliyun: its one stream lies on the stand-in file server
    private static class VodApi extends ResponseCache {
        @Override
        public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
            if (!uri.getHost().endsWith(".aliyuncs.com")) return null;
            String body = "{\"RequestId\":\"req-103\",\"VideoBase\":{\"VideoId\":\"v103a\",\"Title\":\"Greetings\"},"
                    + "\"PlayInfoList\":{\"PlayInfo\":[{\"PlayURL\":\"http://api.ebookportal.example/oss/" + VIDEO + "\","
                    + "\"Definition\":\"HD\",\"Format\":\"mp4\",\"Duration\":\"95.0\"}]}}";
            return new SecureCacheResponse() {
                public String getCipherSuite() { return "TLS_AES_128_GCM_SHA256"; }
                public List<Certificate> getLocalCertificateChain() { return null; }
                public List<Certificate> getServerCertificateChain() { return Collections.emptyList(); }
                public Principal getPeerPrincipal() { return null; }
                public Principal getLocalPrincipal() { return null; }
                public Map<String, List<String>> getHeaders() {
                    Map<String, List<String>> h = new HashMap<>();
                    h.put(null, Collections.singletonList("HTTP/1.1 200 OK"));
                    h.put("Content-Type", Collections.singletonList("application/json"));
                    return h;
                }
                public InputStream getBody() { return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)); }
            };
        }

        @Override
        public CacheRequest put(URI uri, URLConnection conn) {
            return null;
        }
    }

    public static class PlaylistSpy {
        final List<DownloadEntry> done = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(DownloadEntry entry) {
            done.add(entry);
        }
    }

    @After
    public void noCache() {
        ResponseCache.setDefault(null);
    }

    private static boolean downloaded() {
        TertiaryDatabase tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        Cursor c = tdb.query("file_info", new String[]{"file_download_status"}, "file_book_id = 103 AND file_type = 26",
                null, null, null, null);
        try {
            return c != null && c.moveToNext() && c.getInt(0) == 1;
        } finally {
            tdb.closeCursor(c);
            TertiaryDatabaseManager.getInstance().release();
        }
    }

    @Test
    public void anEncryptedLessonVideoComesDownIntoTheCourseAndIsRecorded() throws Exception {
        DownloadTestSupport.readerOnWifi();
        ResponseCache.setDefault(new VodApi());
        long size = DownloadTestSupport.served(VIDEO).length;
        // lesson 1 of "Listening Lab" as an e-video of service 5, as ContentDao2.saveCourseFiles keeps it
        ArrayList<VideoInfo> transcodes = new ArrayList<>();
        transcodes.add(new VideoInfo(5, 103, "v103a", false, 1, size, 4, 95000L, 1280, 720, 0, 1));
        MediaPlayInfo lesson = new MediaPlayInfo(103, 26, 1, 0, size, "", 0, 0, 0, "v103a", 5, transcodes);
        TertiaryDatabase tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        try {
            ContentValues v = new ContentValues();
            v.put("file_book_id", 103);
            v.put("file_type", 26);
            v.put("file_page_no", 1);
            v.put("file_media_id", 0);
            v.put("file_size", size);
            v.put("file_url", "");
            v.put("file_download_status", 0);
            v.put("e_video_id", "v103a");
            v.put("e_video_service_id", 5);
            tdb.insert("file_info", "file_book_id", v);
        } finally {
            TertiaryDatabaseManager.getInstance().release();
        }
        DownloadInfo course = new DownloadInfo(103, 4, VVPApplication.instance.member.id, 0, 0, 0, 1, true, false,
                "b103lab", "c8001demo", 8001);
        Broadcasts b = Broadcasts.listen("lesson_download_start", "lesson_download_update_progress");
        PlaylistSpy playlist = new PlaylistSpy();
        EventBus.getDefault().register(playlist);

        // the worker alone, as AnnotationManager.startLoad starts it (no other book is being loaded)
        AnnotationManager.getInstance().paused = true;
        new PdfDownloadThread(course, null, lesson, new HistoryBuffer(), new PdfRenderState(), 0).start();

        assertTrue(StubServerRule.await(() -> !playlist.done.isEmpty(), 20000));
        VideoItem video = playlist.done.get(0).mediaSource;
        assertNotNull(video);
        assertEquals(1, playlist.done.get(0).memberId);
        assertTrue(downloaded());
        tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        try {
            VideoItem kept = EncryptMediaDao.getInstance().queryEncryptMedia(tdb, 103, "v103a", 1, 4);
            assertNotNull(kept);
            assertEquals(video.localSavePath, kept.localSavePath);
        } finally {
            TertiaryDatabaseManager.getInstance().release();
        }
        File saved = new File(video.localSavePath);
        assertTrue(saved.getAbsolutePath().contains(File.separator + "103" + File.separator));
        assertArrayEquals(DownloadTestSupport.served(VIDEO), Files.readAllBytes(saved.toPath()));
        List<Intent> told = b.all();
        assertEquals("lesson_download_start", told.get(0).getAction());
        assertEquals(100, told.get(told.size() - 1).getIntExtra("KEY_PARAM_LESSON_PROGRESS", -1));
        b.stop();
        EventBus.getDefault().unregister(playlist);
    }
}
