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
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An encrypted lesson video (file type 26) fetched by the worker through VideoDownloader and the Aliyun downloader. */
@RunWith(RobolectricTestRunner.class)
public class EncryptedVideoDownloadTest {

    private static final String VIDEO = "files/c8001demo/media/b106video/video/v106a_hd.mp4";

    @Rule
    public final StubServerRule server = new StubServerRule();

    public static class PlaylistSpy {
        final List<DownloadEntry> done = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(DownloadEntry entry) {
            done.add(entry);
        }
    }

    private static boolean downloaded() {
        TertiaryDatabase tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        Cursor c = tdb.query("file_info", new String[]{"file_download_status"}, "file_book_id = 106 AND file_type = 26",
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
        long size = DownloadTestSupport.served(VIDEO).length;
        // lesson 1 of "Video Lab" (an e-video of service 5) as ContentDao2.saveCourseFiles keeps it; its streams come
        // from the stand-in's VOD OpenAPI (GetPlayInfo over TLS)
        ArrayList<VideoInfo> transcodes = new ArrayList<>();
        transcodes.add(new VideoInfo(5, 106, "v106a", false, 1, size, 4, 95000L, 1280, 720, 0, 1));
        MediaPlayInfo lesson = new MediaPlayInfo(106, 26, 1, 0, size, "", 0, 0, 0, "v106a", 5, transcodes);
        TertiaryDatabase tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        try {
            ContentValues v = new ContentValues();
            v.put("file_book_id", 106);
            v.put("file_type", 26);
            v.put("file_page_no", 1);
            v.put("file_media_id", 0);
            v.put("file_size", size);
            v.put("file_url", "");
            v.put("file_download_status", 0);
            v.put("e_video_id", "v106a");
            v.put("e_video_service_id", 5);
            tdb.insert("file_info", "file_book_id", v);
        } finally {
            TertiaryDatabaseManager.getInstance().release();
        }
        DownloadInfo course = new DownloadInfo(106, 4, VVPApplication.instance.member.id, 0, 0, 0, 1, true, false,
                "b106video", "c8001demo", 8001);
        Broadcasts b = Broadcasts.listen("lesson_download_start", "lesson_download_update_progress");
        PlaylistSpy playlist = new PlaylistSpy();
        EventBus.getDefault().register(playlist);

        // the worker alone, as AnnotationManager.startLoad starts it (no other book is being loaded)
        AnnotationManager.getInstance().paused = true;
        new PdfDownloadThread(course, null, lesson, new HistoryBuffer(), new PdfRenderState(), 0).start();

        assertTrue(StubServerRule.await(() -> !playlist.done.isEmpty(), 20000));
        VideoItem video = playlist.done.get(0).mediaSource;
        assertNotNull(video);
        assertEquals(1, playlist.done.get(0).lessonNo);
        assertTrue(downloaded());
        tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        try {
            VideoItem kept = EncryptMediaDao.getInstance().queryEncryptMedia(tdb, 106, "v106a", 1, 4);
            assertNotNull(kept);
            assertEquals(video.localSavePath, kept.localSavePath);
        } finally {
            TertiaryDatabaseManager.getInstance().release();
        }
        File saved = new File(video.localSavePath);
        assertTrue(saved.getAbsolutePath().contains(File.separator + "106" + File.separator));
        assertArrayEquals(DownloadTestSupport.served(VIDEO), Files.readAllBytes(saved.toPath()));
        List<Intent> told = b.all();
        assertEquals("lesson_download_start", told.get(0).getAction());
        assertEquals(100, told.get(told.size() - 1).getIntExtra("KEY_PARAM_LESSON_PROGRESS", -1));
        b.stop();
        EventBus.getDefault().unregister(playlist);
    }
}
