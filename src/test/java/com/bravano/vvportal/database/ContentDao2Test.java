package com.bravano.vvportal.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.model.Member;
import com.bravano.vvportal.multimedia.media.Course;
import com.bravano.vvportal.multimedia.media.MultimediaItem;
import com.bravano.vvportal.multimedia.media.TrackItem;
import com.bravano.vvportal.viewer.epub.model.EpubBookmark;
import com.bravano.vvportal.viewer.epub.model.EpubPageData;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItem;
import com.bravano.vvportal.viewer.pdf.model.BgmInfo;
import com.bravano.vvportal.viewer.pdf.model.BookInfo;
import com.bravano.vvportal.viewer.pdf.model.BookMenuItem;
import com.bravano.vvportal.viewer.pdf.model.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.model.MediaPlayInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ContentDao2Test {

    private static final int MEMBER = 8;
    private TertiaryDatabase db;
    private final ContentDao2 dao = ContentDao2.getInstance();

    @Before
    public void open() {
        VVPApplication.instance.member = new Member(MEMBER, 1, 0, 0L, 0, "u8", "t", "n", "a", "", "", "", 0, 1, 0L);
        db = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        dao.deleteAllBookTables(db);
        db.delete("epubx_font_info", null, null);
    }

    @After
    public void close() {
        TertiaryDatabaseManager.getInstance().release();
    }

    private static BookInfo book(int id, int pages) {
        return new BookInfo(id, pages, 1, 1000L, 600, 800, 0, "", "", 0, 0, 1, 1, "", "/files/" + id, 0, 5L,
                "/zip", "/big.pdf", "/first.pdf", "/map", "/auth", "/authmap", 0, 0, 0, 0, 0, 0L, 16);
    }

    @Test
    public void downloadedBookListsItsPageFilesUntilEachIsMarkedDone() {
        BookInfo info = book(70, 2);
        dao.updateBookFull(db, info);
        dao.saveBookSession(db, new DownloadInfo(70, 0, MEMBER, 1, 2, 0, 0, false, false, "", "", 1), info);

        assertEquals("/big.pdf", dao.queryBookBigPdfUrl(db, 70));
        assertEquals(2, dao.queryBookInfo(db, 70).bookPage);
        ArrayList<MediaPlayInfo> page2 = dao.queryPageFiles(db, 70, 2);
        assertEquals(1, page2.size());
        assertFalse(dao.isPageFilesDownloaded(db, 70));

        dao.markFileDownloaded(db, dao.queryPageFiles(db, 70, 1).get(0));
        dao.markFileDownloaded(db, page2.get(0));
        assertTrue(dao.isPageFilesDownloaded(db, 70));
        assertFalse(dao.isZipDownloaded(db, 70));

        dao.deleteBookAllData(db, 70);
        assertNull(dao.queryBookInfo(db, 70));
        assertTrue(dao.queryBookFiles(db, 70, true).isEmpty());
    }

    @Test
    public void menusAndPageMusicBelongToTheirBookOnly() {
        dao.saveBookMenus(db, new ArrayList<>(Arrays.asList(new BookMenuItem(70, 1, 9, 2, "Chapter 2"),
                new BookMenuItem(70, 1, 1, 1, "Chapter 1"))));
        Pair<ArrayList<BookMenuItem>, HashMap<Integer, Integer>> menus = dao.queryBookMenus(db, 70);
        assertEquals("Chapter 1", menus.first.get(0).value);
        assertEquals(Integer.valueOf(1), menus.second.get(9));

        // the other book's music row has the first book's id as its bgm id
        dao.saveBookPageBgms(db, new ArrayList<>(Arrays.asList(new BgmInfo(500, 70, 33, "1.5", "20", 2),
                new BgmInfo(70, 71, 34, "0", "10", 1))));
        MediaItem music = dao.queryPageBgm(db, 70, 2);
        assertEquals(9, music.mediaId);
        assertEquals("33", music.tags.get(0).get("KEY_MEDIA_ID"));
        assertEquals("1.5", music.tags.get(0).get("KEY_START_TIME"));
        // the media key the reader's link views open the same book files with
        assertEquals("cy1pym1cerycy1pym1cery", music.tags.get(0).get("KEY_MEDIA_PWD"));

        dao.deleteBookAllData(db, 70);
        assertNull(dao.queryPageBgm(db, 70, 2));
        assertNotNull(dao.queryPageBgm(db, 71, 1));
        assertTrue(dao.queryBookMenus(db, 70).first.isEmpty());
    }

    private static MultimediaItem lesson(int id, int courseId, int no, String name) {
        return new MultimediaItem(id, courseId, 2, no, name, "http://files/" + no, "", 0, 60, 1000L, 0, 0, 0, 0, 0, 0,
                0, "", null, null, "", 1700000000L, -1, -1, -1, "", "", 0, 0);
    }

    @Test
    public void courseComesBackWithLessonsMenuAndTheLessonLastPlayed() {
        dao.saveCourse(db, new Course(90, 4, "Piano", "Ann", "/cover", "/media", 3000L, 1, 3, 0L, null, null, 1, 0));
        dao.replaceCourseLessons(db, 90, Arrays.asList(lesson(903, 90, 3, "Third"), lesson(901, 90, 1, "First"),
                lesson(902, 90, 2, "Second")));
        dao.saveCourseMenuNodes(db, new ArrayList<>(Arrays.asList(new TrackItem(90, 0, 1, "Part 1", 1, 1, 1, 0, 0),
                new TrackItem(90, 1, 2, "Lesson 1", 2, 1, 2, 901, 1))));
        dao.saveCourseReadRecord(db, 90, MEMBER, 2, 15, 100L);
        dao.updateLessonStatus(db, 3, 90, 3);

        Course course = dao.queryCourseDetail(db, 90, 4);
        assertEquals("Piano", course.courseName);
        assertEquals(3, course.mediaItems.size());
        assertEquals("First", course.mediaItems.get(0).path);
        assertEquals(3, course.mediaItems.get(2).height);
        assertEquals(15, course.mediaItems.get(1).fileType);
        assertEquals(2, course.currentRank);
        assertEquals(1, course.currentIndex);
        assertEquals(2, course.nodes.size());
        assertEquals("Lesson 1", course.nodes.get(1).title);

        dao.deleteBookAllDataWithAudio(db, 90);
        assertNull(dao.queryCourseDetail(db, 90, 4));
        assertTrue(dao.queryLessons(db, 90, 4, true).isEmpty());
    }

    @Test
    public void bookmarksAndEpubReadingStateArePerBookAndMember() {
        dao.saveBookmark(db, 70, 4, MEMBER);
        dao.saveBookmark(db, 70, 9, MEMBER);
        dao.saveBookmark(db, 70, 5, MEMBER + 1);
        dao.deleteBookmark(db, 70, 9, MEMBER);
        assertEquals(Arrays.asList(4), dao.queryBookmarks(db, 70, MEMBER));

        // page 2 of 4 in section 3, no offset: stored at (5*2-2)/(5*4) of the section
        dao.saveEpubBookmark(db, 70, new EpubBookmark(3, 40000, "text", 0, 100), MEMBER);
        assertEquals(1, dao.queryEpubBookmarks(db, 70, MEMBER).size());
        EpubPageData page = new EpubPageData();
        page.set(3, 2, 4);
        dao.deleteEpubBookmark(db, 70, page, MEMBER);
        assertTrue(dao.queryEpubBookmarks(db, 70, MEMBER).isEmpty());

        dao.saveReadRecord(db, 70, MEMBER, 6, 0.25f, 100L);
        Object[] record = dao.queryEpubReadRecord(db, 70, MEMBER);
        assertEquals(6, record[0]);
        assertEquals(0.25f, (float) record[1], 0.001f);
        dao.deleteEpubReadRecord(db, 70, MEMBER);
        assertEquals(0, dao.queryEpubReadRecord(db, 70, MEMBER)[0]);

        dao.saveComputeRecord(db, 70, 18, 1.5f, 2, true, "[1,2]", 100L);
        dao.updateComputeRecord(db, 70, 18, 1.5f, 2, true, "[1,2,3]", 200L);
        assertEquals("[1,2,3]", dao.queryComputeResult(db, 70, 18, 1.5f, 2, true));
        assertEquals("", dao.queryComputeResult(db, 70, 18, 1.5f, 2, false));

        dao.insertEpubFont(db, 1, "{\"fonts\":[]}");
        assertEquals("{\"fonts\":[]}", dao.queryEpubFontInfo(db, 1));
        dao.deleteEpubFont(db, 1);
        assertEquals("", dao.queryEpubFontInfo(db, 1));
    }
}
