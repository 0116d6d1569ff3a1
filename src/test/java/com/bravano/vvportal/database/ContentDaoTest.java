package com.bravano.vvportal.database;

import static com.bravano.vvportal.database.ContentTestData.book;
import static com.bravano.vvportal.database.ContentTestData.channel;
import static com.bravano.vvportal.database.ContentTestData.series;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.model.BookData;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Component;
import com.bravano.vvportal.model.Group;
import com.bravano.vvportal.model.Member;
import com.bravano.vvportal.model.Message2;
import com.bravano.vvportal.model.ResourceInfo2;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentDaoTest {

    private static final int MEMBER = 8;
    private MainDatabase db;
    private TertiaryDatabase tdb;
    private final ContentDao dao = ContentDao.getInstance();

    @Before
    public void open() {
        VVPApplication.instance.member = new Member(MEMBER, 1, 0, 0L, 0, "u8", "t", "n", "a", "", "", "", 0, 1, 0L);
        db = MainDatabaseManager.getInstance().getMainDatabase();
        tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        for (String table : new String[]{"channel", "channel_cover", "series", "book", "page_column", "message", "search",
                "search_record", "service", "web_url", "rel_web_url_series", "news_praise", "read_record", "category_new",
                "category_child_new", "period_goods", "buy_record"}) {
            db.delete(table, null, null);
        }
    }

    @After
    public void close() {
        TertiaryDatabaseManager.getInstance().release();
        MainDatabaseManager.getInstance().release();
    }

    @Test
    public void channelsOfAPageComeBackWithTheirSeriesBooksAndColumns() {
        Section first = book(301, "First", 0);
        first.sortMode = 4;
        Series magazine = series(300, "Magazine", "302,301", new ArrayList<>(Arrays.asList(first, book(302, "Second", 0))));
        dao.replaceChannels(db, tdb, Arrays.asList(channel(10, 20, "News stand", "300", Arrays.asList(magazine),
                new ArrayList<>(), 2, 77)), 2, 77);

        ArrayList<Channel> channels = dao.loadChannelsByLocationApp(db, tdb, 2, 77);
        assertEquals(1, channels.size());
        Channel channel = channels.get(0);
        assertEquals("News stand", channel.title);
        assertEquals("acme", channel.name);
        assertEquals(Arrays.asList("http://cover/c1"), channel.tags);
        Series loaded = channel.sections.get(0);
        assertEquals("Magazine", loaded.cover);
        assertEquals("http://cover/s300", loaded.summary);
        assertEquals("http://series/300", loaded.url2);
        assertEquals(Arrays.asList("302", "301"), loaded.bookIds);
        assertEquals(302, loaded.bookList.get(0).type);
        Section loadedFirst = loaded.bookList.get(1);
        assertEquals("First", loadedFirst.cover);
        assertEquals("http://cover/301", loadedFirst.summary);
        assertEquals(4, loadedFirst.sortMode);
        assertEquals(3, loaded.bookList.get(0).sortMode);
        assertTrue(dao.loadChannelsByLocationApp(db, tdb, 3, 77).isEmpty());
    }

    @Test
    public void categoriesOfAChannelKeepTheirChildren() {
        ArrayList<Component> children = new ArrayList<>(Arrays.asList(
                new Component(51, 1530151114, "vvp", 7, "acme", 50, "Novels", 12, 2, 3, 10)));
        dao.saveCategories(db, Arrays.asList(new Group(50, 1530151114, "vvp", 7, "acme", "Fiction", 0, children, 1, 0,
                "http://cover/g", 10), new Group(60, 1530151114, "vvp", 7, "acme", "Empty", 0, new ArrayList<>(), 2, 0, "", 10)), 10);

        List<Group> groups = dao.loadCategories(db, 10);
        assertEquals(1, groups.size());
        assertEquals("Fiction", groups.get(0).note);
        assertEquals("http://cover/g", groups.get(0).tag);
        Component child = groups.get(0).children.get(0);
        assertEquals("Novels", child.path);
        assertEquals("vvp", child.name);
        assertEquals(12, child.width);
        assertEquals(2, child.flag);
    }

    @Test
    public void messagesAreListedWhileTheirItemExistsAndCountUnread() {
        dao.saveBook(db, tdb, book(301, "First", 0));
        dao.saveMessages(db, new ArrayList<>(Arrays.asList(
                new Message2(1, "hello", "Hi", 100L, 0, "", "", null, 1, MEMBER, 1, null),
                new Message2(2, "a book", "Gift", 200L, 1, "301", "", null, 1, MEMBER, 1, null),
                new Message2(3, "gone", "Old", 300L, 1, "999", "", null, 1, MEMBER, 1, null))), MEMBER);

        ArrayList<Message2> messages = dao.loadMessages(db, tdb, MEMBER, 1);
        assertEquals(2, messages.size());
        assertEquals("Gift", messages.get(0).title);
        assertEquals(301, messages.get(0).item.type);
        assertEquals(3, dao.countUnreadMessages(db, MEMBER));

        dao.setMessageRead(db, 1, MEMBER);
        assertEquals(2, dao.countUnreadMessages(db, MEMBER));
    }

    @Test
    public void searchKeepsHotWordsAndTheTwentyLatestOwnWords() throws Exception {
        dao.saveSearchKeywords(db, new ArrayList<>(Arrays.asList("piano", "jazz")));
        assertEquals(Arrays.asList("piano", "jazz"), dao.loadSearchKeywords(db));

        for (int i = 0; i < 22; i++) {
            dao.saveSearchWord(db, "word" + i);
            Thread.sleep(2);
        }
        dao.saveSearchWord(db, "word0");
        ArrayList<String> history = dao.loadSearchHistory(db);
        assertEquals(20, history.size());
        assertEquals("word0", history.get(0));
        assertFalse(history.contains("word1"));

        dao.clearSearchRecords(db);
        assertTrue(dao.loadSearchHistory(db).isEmpty());
    }

    @Test
    public void servicesNewsAndPraiseAreKeptForTheMember() {
        dao.saveServices(db, new ArrayList<>(Arrays.asList(
                new ResourceInfo2(70, MEMBER, "Notice", 100L, "content", "http://service/70", -1, 6),
                new ResourceInfo2(71, MEMBER, "Read one", 200L, "content", "http://service/71", 1, 6))), MEMBER);
        ArrayList<ArrayList<ResourceInfo2>> services = dao.loadServices(db, MEMBER);
        assertEquals("Notice", services.get(0).get(0).name);
        assertEquals("http://service/70", services.get(0).get(0).path);
        assertEquals("Read one", services.get(1).get(0).name);

        dao.saveWebUrls(db, new ArrayList<>(Arrays.asList(new BookData(80, 300, "Story", "summary", 1, 6, 70, 1, 0, 0,
                "http://news/80", "", false, "press", 5, 0L, "", 0L, "", 1, 1, 1, 1, 0, 0, 0, "", 0L, -1, ""))), 300);
        dao.savePraise(db, 70, 6, 3);
        assertTrue(dao.isPraised(db, 70, 6));
        assertEquals(5, upCount(80));
        assertFalse(dao.isPraised(db, 71, 6));
        dao.savePraise(db, 70, 6, 9);
        assertEquals(9, upCount(80));
    }

    private int upCount(int webId) {
        android.database.Cursor c = db.query("web_url", new String[]{"up_count"}, "id =?", new String[]{String.valueOf(webId)}, null, null, null);
        c.moveToNext();
        int count = c.getInt(0);
        db.closeCursor(c);
        return count;
    }

    @Test
    public void lastReadPageOfABookIsKeptUntilDeleted() {
        dao.saveReadRecord(db, 301, 17);
        dao.saveReadRecord(db, 301, 18);
        assertEquals(18, dao.loadBookExtra(db, tdb, 301, 0)[0]);

        dao.deleteReadRecords(db, new ArrayList<>(Arrays.asList(301)));
        assertEquals(0, dao.loadBookExtra(db, tdb, 301, 0)[0]);
    }
}
