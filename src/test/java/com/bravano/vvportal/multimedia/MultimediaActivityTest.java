package com.bravano.vvportal.multimedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.ContentDao2;
import com.bravano.vvportal.download.DownloadTestSupport;
import com.bravano.vvportal.fragment.BookDetailFragment;
import com.bravano.vvportal.helper.FragmentNavigator;
import com.bravano.vvportal.loading.ViewerLoadingActivity;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.model.Member;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.multimedia.fragment.MultimediaCoverFragment;
import com.bravano.vvportal.multimedia.lrc.LrcData;
import com.bravano.vvportal.multimedia.lrc.LrcFragment;
import com.bravano.vvportal.multimedia.media.Course;
import com.bravano.vvportal.multimedia.media.MultimediaItem;
import com.bravano.vvportal.multimedia.media.TrackItem;
import com.bravano.vvportal.multimedia.playback.MultimediaService;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ServerSession;
import com.bravano.vvportal.pay.PayFlow;
import com.ebookportal.stub.StubServerRule;
import com.qianhuaz.axvNOY2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The stand-in server's course 103 opened from its book detail; course 9 "Everyday English" (folder "Unit 1" with
 * Greetings (lyrics) and Numbers, then Review; local audio files) handed to the player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class MultimediaActivityTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Rule
    public final StubServerRule server = new StubServerRule();

    private ServiceController<MultimediaService> serviceController;
    private Activity store;
    private final List<ActivityController<MultimediaActivity>> opened = new ArrayList<>();

    @Before
    public void memberAndPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        VVPApplication.instance.member = new Member(4242, 1, 0, 0L, 0, "m4242", "", "learner", "", "", "", "", 0, 1, 0L);
        startService();
    }

    @After
    public void close() {
        for (ActivityController<MultimediaActivity> c : opened) c.pause().stop().destroy();
        serviceController.destroy();
    }

    // Robolectric starts no service by itself: the one the activity binds to
    private void startService() {
        serviceController = Robolectric.buildService(MultimediaService.class).create();
        Intent intent = new Intent(VVPApplication.instance, MultimediaService.class);
        shadowOf(VVPApplication.instance).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(VVPApplication.instance, MultimediaService.class), serviceController.get().onBind(intent));
    }

    private MultimediaService service() {
        return serviceController.get();
    }

    private String file(String name, String content) throws Exception {
        File f = dir.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return f.getAbsolutePath();
    }

    private static MultimediaItem lesson(int id, int no, String name, String url, String lyrics) {
        return new MultimediaItem(id, 9, 2, no, name, url, lyrics, lyrics == null ? 0 : 1, 60000, 1000L, 0, 0, 0, 0,
                0, 0, -1, "", new ArrayList<>(), null, "", 0L, -1, -1, -1, "", "", 2024, 0);
    }

    private Course course(int trial) throws Exception {
        ArrayList<MultimediaItem> lessons = new ArrayList<>(Arrays.asList(
                lesson(31, 1, "Greetings", file("greetings.mp3", "ID3"),
                        file("greetings.lrc", "[00:00.00]Hello\n[00:10.00]Good morning\n[00:20.00]Goodbye")),
                lesson(32, 2, "Numbers", file("numbers.mp3", "ID3"), null),
                lesson(33, 3, "Review", file("review.mp3", "ID3"), null)));
        ArrayList<TrackItem> nodes = new ArrayList<>(Arrays.asList(
                new TrackItem(9, 0, 1, "Unit 1", 0, 1, 1, 0, 0),
                new TrackItem(9, 1, 2, "Greetings", 1, 1, 2, 31, 1),
                new TrackItem(9, 1, 3, "Numbers", 1, 2, 2, 32, 2),
                new TrackItem(9, 0, 4, "Review", 0, 3, 2, 33, 3)));
        return new Course(9, 4, "Everyday English", "Teacher", "", "", 0L, trial, 3, 0L, lessons, nodes, 1, 0);
    }

    // the course's book; hasAccess false with charge type 3 = not bought (restricted)
    private static Section book(boolean bought) {
        Section book = new Section();
        book.type = 9;
        book.title = "Everyday English";
        book.columns = 4;
        book.hidden = bought;
        book.categoryId = bought ? 1 : 3;
        return book;
    }

    private MultimediaActivity open(Section book, Course course) {
        Intent intent = new Intent(VVPApplication.instance, MultimediaActivity.class)
                .putExtra("KEY_BOOK_ID", 9).putExtra("KEY_BOOK_TYPE", 4).putExtra("KEY_BOOK_DATA", book);
        if (course != null) intent.putExtra("KEY_COURSE_DATA", course);
        return open(intent);
    }

    private MultimediaActivity open(Intent intent) {
        ActivityController<MultimediaActivity> c = Robolectric.buildActivity(MultimediaActivity.class, intent).setup();
        opened.add(c);
        idle();
        return c.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    private static String rows(RecyclerView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_course_menu_lesson_name);
            if (name == null) name = list.getChildAt(i).findViewById(R.id.tv_course_menu_folder_name);
            sb.append(sb.length() == 0 ? "" : ",").append(name.getText());
        }
        return sb.toString();
    }

    // a course of the stand-in server opened with its book detail's buttons (BookLauncher, the loading screen), first
    // downloaded or not; "Listening Lab" (103: folder "Unit 1" with Greetings and Numbers) is the reader's through its
    // activation code
    private MultimediaActivity fromBookDetail(int bookId, boolean downloadFirst) throws Exception {
        DownloadTestSupport.readerOnWifi();
        ServerSession.Reply active = new ServerSession.Reply();
        ApiClient.requestActive("ACT-103-0001", active);
        active.await();
        PayFlow.syncOrderState(VVPApplication.instance.member.id);
        serviceController.destroy();
        startService();

        store = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentNavigator.showBookDetail(store.getFragmentManager(), bookId, 0, null, null, android.R.id.content, null, null, null, null);
        assertTrue(StubServerRule.await(() -> detail(store) != null && detail(store).getCatalog() != null, 30000));
        assertEquals(2, detail(store).getAction());
        // (if asked) its download button shelves and downloads it; then the read action
        if (downloadFirst) {
            detail(store).getView().findViewById(R.id.btn_book_detail_download).performClick();
            DownloadTestSupport.awaitStatus(bookId, 3);
        }
        detail(store).getView().findViewById(R.id.tv_book_detail_action).performClick();
        Intent loading = shadowOf(store).getNextStartedActivity();
        assertEquals(ViewerLoadingActivity.class.getName(), loading.getComponent().getClassName());
        ViewerLoadingActivity loader = Robolectric.buildActivity(ViewerLoadingActivity.class, loading).setup().get();
        assertTrue(StubServerRule.await(() -> shadowOf(loader).peekNextStartedActivity() != null, 30000));
        return open(shadowOf(loader).getNextStartedActivity());
    }

    private static BookDetailFragment detail(Activity store) {
        for (Fragment f : store.getFragmentManager().getFragments()) if (f instanceof BookDetailFragment) return (BookDetailFragment) f;
        return null;
    }

    @Test
    public void aCourseOpensFromItsBookDetailAndPlaysFromItsLessonTree() throws Exception {
        MultimediaActivity activity = fromBookDetail(103, true);
        assertTrue(await(() -> service().isPlaying()));
        assertEquals("Greetings", service().getCurrentItem().path);
        assertEquals("Listening Lab", ((TextView) activity.findViewById(R.id.tv_multimedia_title)).getText());

        RecyclerView tree = activity.findViewById(R.id.rv_multimedia_playlist);
        assertTrue(await(() -> tree.getChildCount() == 3));
        assertEquals("Unit 1,Greetings,Numbers", rows(tree));
        tree.getChildAt(2).performClick();
        idle();
        assertEquals("Numbers", service().getCurrentItem().path);
        tree.getChildAt(0).performClick();
        assertTrue(await(() -> tree.getChildCount() == 1));
        assertEquals("Unit 1", rows(tree));

        activity.findViewById(R.id.btn_multimedia_play).performClick();
        assertFalse(service().isPlaying());
        activity.findViewById(R.id.btn_multimedia_previous).performClick();
        idle();
        assertEquals("Greetings", service().getCurrentItem().path);
        assertTrue(service().isPlaying());
        activity.findViewById(R.id.btn_multimedia_next).performClick();
        idle();
        assertEquals("Numbers", service().getCurrentItem().path);
    }

    @Test
    public void aCourseOpenedWithPlayBeforeDownloadDownloadsAndPlays() throws Exception {
        fromBookDetail(103, false);
        assertTrue(await(() -> service().isPlaying()));
        assertEquals("Greetings", service().getCurrentItem().path);
        DownloadTestSupport.awaitStatus(103, 3);
        // the detail's download button followed the engine
        TextView download = detail(store).getView().findViewById(R.id.btn_book_detail_download);
        assertTrue(await(() -> download.getText().toString().equals(store.getString(R.string.detail_downloaded))));
    }

    // "Video Lab" (106): its lesson is an Aliyun VOD video, played with the STS keys of getMediaTst from the stream
    // that the VOD OpenAPI (GetPlayInfo over TLS, signed with those keys) names; its Details tab shows the course's
    // name and introduction, as its book detail does
    @Test
    public void aVodLessonPlaysThroughTheOpenApiAnswer() throws Exception {
        MultimediaActivity activity = fromBookDetail(106, false);
        assertTrue(await(() -> service().isPlaying()));
        assertEquals("Welcome", service().getCurrentItem().path);
        assertTrue(server.portal().calls("GetPlayInfo") > 0);
        activity.findViewById(R.id.btn_multimedia_tab_detail).performClick();
        idle();
        assertEquals("Video Lab", ((TextView) activity.findViewById(R.id.tv_multimedia_detail_title)).getText().toString());
        assertEquals("A video lesson played from Aliyun VOD.", ((TextView) activity.findViewById(R.id.tv_multimedia_detail_intro)).getText().toString());
    }

    @Test
    public void lyricsFollowThePositionAndSeekOnTap() throws Exception {
        MultimediaActivity activity = open(book(true), course(1));
        Fragment main = activity.getFragmentManager().findFragmentByTag("FRAG_MULTIMEDIA_MAIN");
        assertTrue(main instanceof LrcFragment);
        assertTrue(await(() -> activity.getLrcData() != null));
        LrcData lyrics = activity.getLrcData();

        activity.seekTo(12500);
        idle();
        assertTrue(lyrics.lines.get(1).highlighted);
        assertFalse(lyrics.lines.get(0).highlighted);

        RecyclerView lines = activity.findViewById(R.id.rv_multimedia_lrc);
        assertTrue(await(() -> lines.getChildCount() == 3));
        lines.getChildAt(2).performClick();
        idle();
        assertEquals(20000, service().getCurrentPosition(), 1000);
        assertTrue(lyrics.lines.get(2).highlighted);
    }

    @Test
    public void restrictedCourseStartsFromTheCover() throws Exception {
        MultimediaActivity activity = open(book(false), course(1));
        Fragment main = activity.getFragmentManager().findFragmentByTag("FRAG_MULTIMEDIA_MAIN");
        assertTrue(main instanceof MultimediaCoverFragment);
        assertTrue(service().getState().fromCover);
        assertFalse(service().isPlaying());
        assertEquals("Greetings", service().getCurrentItem().path);
        assertEquals("Next: Numbers",
                ((TextView) activity.findViewById(R.id.tv_multimedia_next_track)).getText().toString());
    }

    @Test
    public void lessonsPastTheTrialDoNotPlayUnbought() throws Exception {
        MultimediaActivity activity = open(book(false), course(1));
        activity.findViewById(R.id.btn_multimedia_play).performClick();
        idle();
        assertTrue(service().isPlaying());

        activity.findViewById(R.id.btn_multimedia_next).performClick();
        idle();
        assertEquals("Greetings", service().getCurrentItem().path);
        assertEquals(activity.getString(R.string.multimedia_lesson_locked_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(service().isPlaying());
    }

    @Test
    public void reopenedCourseResumesTheSavedLessonAndPosition() throws Exception {
        Course saved = course(3);
        TertiaryDatabase db = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        try {
            ContentDao2.getInstance().saveCourse(db, saved);
            ContentDao2.getInstance().replaceCourseLessons(db, saved.courseId, saved.mediaItems);
            ContentDao2.getInstance().saveCourseMenuNodes(db, saved.nodes);
        } finally {
            TertiaryDatabaseManager.getInstance().release();
        }

        MultimediaActivity activity = open(book(true), null);
        assertTrue(await(() -> service().isPlaying()));
        activity.findViewById(R.id.btn_multimedia_next).performClick();
        idle();
        activity.seekTo(5000);
        idle();
        activity.findViewById(R.id.btn_multimedia_play).performClick();
        assertTrue(await(() -> {
            TertiaryDatabase tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                Course c = ContentDao2.getInstance().queryCourseDetail(tdb, 9, 4);
                return c.currentRank == 2 && c.mediaItems.get(1).fileType == 5000;
            } finally {
                TertiaryDatabaseManager.getInstance().release();
            }
        }));

        close();
        opened.clear();
        startService();
        open(book(true), null);
        assertTrue(await(() -> service().isPlaying()));
        idle();
        assertEquals("Numbers", service().getCurrentItem().path);
        assertEquals(5000, service().getCurrentPosition(), 1000);
    }
}
