package com.bravano.vvportal.database;

import static com.bravano.vvportal.database.ContentTestData.book;
import static com.bravano.vvportal.database.ContentTestData.series;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.model.ItemRecord;
import com.bravano.vvportal.model.Member;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class BookShelfTest {

    private static final int MEMBER = 8;
    private MainDatabase db;
    private TertiaryDatabase tdb;
    private final ContentDao dao = ContentDao.getInstance();
    private final BookShelfDao shelf = BookShelfDao.getInstance();

    @Before
    public void open() {
        VVPApplication.instance.member = new Member(MEMBER, 1, 0, 0L, 0, "u8", "t", "n", "a", "", "", "", 0, 1, 0L);
        db = MainDatabaseManager.getInstance().getMainDatabase();
        tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        for (String table : new String[]{"book_shelf", "book", "series", "read_record", "member", "buy_record", "alipay"}) {
            db.delete(table, null, null);
        }
        dao.saveBooks(db, tdb, new ArrayList<>(Arrays.asList(book(301, "First", 0), book(302, "Second", 0))));
    }

    @After
    public void close() {
        TertiaryDatabaseManager.getInstance().release();
        MainDatabaseManager.getInstance().release();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void bookOnTheShelfIsListedWithItsRecentReadingUntilRemoved() {
        assertNotEquals(-1L, dao.addBookAndRecord(db, MEMBER, 301, 1));
        assertEquals(-1L, dao.addBookAndRecord(db, MEMBER, 301, 1));
        dao.saveReadRecord(db, 301, 5);
        dao.saveReadRecord(db, 302, 7);

        HashMap<String, ArrayList> loaded = BookShelfLoader.getInstance().loadShelfAndRecords(db, tdb, MEMBER);
        ArrayList<ItemRecord> items = loaded.get("shelf");
        assertEquals(1, items.size());
        assertEquals(1, items.get(0).kind);
        assertEquals("First", items.get(0).owner.cover);
        ArrayList<Section> recent = loaded.get("record");
        assertEquals(1, recent.size());
        assertEquals(301, recent.get(0).type);

        dao.saveShelfEntry(db, MEMBER, 301, 1);
        assertEquals(0, shelf.existsInShelf(db, 301, 1, MEMBER));
        assertTrue(BookShelfLoader.getInstance().loadShelfAndRecords(db, tdb, MEMBER).get("shelf").isEmpty());
    }

    @Test
    public void seriesOnTheShelfCountsBooksAddedSinceResetsAndComesOff() {
        dao.saveSeriesSimple(db, series(300, "Magazine", "301", new ArrayList<>()), false);
        dao.addBookAndRecord(db, MEMBER, 300, 2);

        dao.saveSeriesSimple(db, series(300, "Magazine", "301,302,303", new ArrayList<>()), false);
        Series loaded = (Series) ((ItemRecord) BookShelfLoader.getInstance().loadShelfAndRecords(db, tdb, MEMBER).get("shelf").get(0)).owner;
        assertEquals(2, loaded.addBookCount);
        assertEquals("301,302,303", loaded.bookIdStr);

        shelf.resetItemAddBookCount(db, 300);
        loaded = (Series) ((ItemRecord) BookShelfLoader.getInstance().loadShelfAndRecords(db, tdb, MEMBER).get("shelf").get(0)).owner;
        assertEquals(0, loaded.addBookCount);

        // taking the series off the shelf removes its row, not a book's
        shelf.deleteShelfItems(db, BookShelfLoader.getInstance().loadShelfAndRecords(db, tdb, MEMBER).get("shelf"));
        assertEquals(0, shelf.existsInShelf(db, 300, 2, MEMBER));
    }

    @Test
    public void visitorShelfMovesToTheMemberWhoLogsIn() {
        LocalDataDao.getInstance().saveMember(db, new Member(5, 2, 0, 0L, 0, "v5", "t", "visitor", "", "", "", "", 0, 1, 0L));
        shelf.addToShelf(db, 5, 302, 1);
        shelf.addToShelf(db, MEMBER, 301, 1);

        PurchaseDao.getInstance().removeMemberBuyRecords(db, MEMBER);

        assertEquals(1, shelf.existsInShelf(db, 302, 1, MEMBER));
        assertEquals(1, shelf.existsInShelf(db, 301, 1, MEMBER));
    }
}
