package com.bravano.vvportal.download;

import static com.bravano.vvportal.download.DownloadTestSupport.served;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.download.model.DownloadEntry;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ServerSession;
import com.bravano.vvportal.net.ServerSession.Broadcasts;
import com.ebookportal.stub.StubServerRule;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.concurrent.CopyOnWriteArrayList;

/** A course's lessons downloaded, with the local broadcasts and events the course's playlist listens to. */
@RunWith(RobolectricTestRunner.class)
public class LessonDownloadTest {

    @Rule
    public final StubServerRule server = new StubServerRule();

    public static class PlaylistSpy {
        final List<DownloadEntry> done = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(DownloadEntry entry) {
            done.add(entry);
        }
    }

    @Before
    public void setUp() throws Exception {
        DownloadTestSupport.readerOnWifi();
        // "Listening Lab" (103) becomes the reader's through its activation code
        ServerSession.Reply r = new ServerSession.Reply();
        ApiClient.requestActive("ACT-103-0001", r);
        r.await();
    }

    /** The course's lesson files as the engine recorded them: lesson no -> {url, downloaded}. */
    private static Map<Integer, Object[]> lessonFiles() {
        Map<Integer, Object[]> files = new TreeMap<>();
        TertiaryDatabase tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        Cursor c = tdb.query("file_info", new String[]{"file_page_no", "file_url", "file_download_status"},
                "file_book_id = 103 AND file_type = 21", null, null, null, null);
        try {
            while (c != null && c.moveToNext()) files.put(c.getInt(0), new Object[]{c.getString(1), c.getInt(2) == 1});
        } finally {
            tdb.closeCursor(c);
            TertiaryDatabaseManager.getInstance().release();
        }
        return files;
    }

    // the course page's download button: each lesson tells the playlist it started, how far it is, and that it is done
    @Test
    public void eachLessonTellsThePlaylistItsStartProgressAndEnd() throws Exception {
        Section course = DownloadTestSupport.shelve(103, "b103lab");
        Broadcasts b = Broadcasts.listen("lesson_download_start", "lesson_download_update_progress",
                "lesson_download_stop", "lesson_download_error");
        PlaylistSpy playlist = new PlaylistSpy();
        EventBus.getDefault().register(playlist);
        DownloadDispatcher.runTaskAsync(course);

        DownloadTestSupport.awaitStatus(103, 3);
        Map<Integer, Object[]> lessons = lessonFiles();
        assertEquals(2, lessons.size());
        assertTrue(StubServerRule.await(() -> playlist.done.size() == 2, 5000));
        for (Map.Entry<Integer, Object[]> lesson : lessons.entrySet()) {
            int no = lesson.getKey();
            String url = (String) lesson.getValue()[0];
            assertTrue((Boolean) lesson.getValue()[1]);
            assertArrayEquals(served(url), Files.readAllBytes(CacheFileUtils.getBookFileByName(103, url).toPath()));
            assertTrue(playlist.done.stream().anyMatch(e -> e.bookId == 103 && e.lessonNo == no));
            List<Intent> told = b.all().stream().filter(i -> i.getIntExtra("KEY_PARAM_LESSON_NO", -1) == no)
                    .collect(Collectors.toList());
            assertEquals("lesson_download_start", told.get(0).getAction());
            assertEquals(103, told.get(0).getIntExtra("KEY_PARAM_COURSE_ID", -1));
            int percent = 0;
            for (Intent i : told.subList(1, told.size())) {
                assertEquals("lesson_download_update_progress", i.getAction());
                assertTrue(i.getIntExtra("KEY_PARAM_LESSON_PROGRESS", -1) >= percent);
                percent = i.getIntExtra("KEY_PARAM_LESSON_PROGRESS", -1);
            }
            assertEquals(100, percent);
        }
        b.stop();
        EventBus.getDefault().unregister(playlist);
    }
}
