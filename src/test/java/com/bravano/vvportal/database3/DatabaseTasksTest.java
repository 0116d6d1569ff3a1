package com.bravano.vvportal.database3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.BookShelfDao;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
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

@RunWith(RobolectricTestRunner.class)
public class DatabaseTasksTest {

    private static final int MEMBER = 8;
    private MainDatabase db;
    private TertiaryDatabase tdb;

    @Before
    public void open() {
        VVPApplication.instance.member = new Member(MEMBER, 1, 0, 0L, 0, "u8", "t", "n", "a", "", "", "", 0, 1, 0L);
        db = MainDatabaseManager.getInstance().getMainDatabase();
        tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        for (String table : new String[]{"book_shelf", "book", "series"}) {
            db.delete(table, null, null);
        }
        ContentDao.getInstance().saveBook(db, tdb, new Section(301, "bk301", 7, "acme", "First", "", "", 1, "", 0, 0, "",
                10, 0, 0, 0, 1L, 0L, 0L, 0, 0, 0, 1f, 0, new ArrayList<>(), false, "", "", new ArrayList<>(), 0, 0, 0));
        ContentDao.getInstance().saveSeries(db, Arrays.asList(new Series(300, "se300", 7, "acme", "Magazine", 0, "", "", 1,
                0, 0, "", "", "301,302", new ArrayList<>(), 0, null, 0, 0, 1L, "", 0, new ArrayList<>(), new ArrayList<>(),
                false, "", 1530151114)));
    }

    @After
    public void close() {
        TertiaryDatabaseManager.getInstance().release();
        MainDatabaseManager.getInstance().release();
    }

    @Test
    public void addingToTheShelfSignalsItemsNotFullyStoredHere() {
        long stored = DatabaseTasks.insertWithSync(db, MEMBER, 301, 1, 7, "acme", "bk301", null, false);
        assertTrue(stored > 0);
        assertEquals(-1L, DatabaseTasks.insertWithSync(db, MEMBER, 301, 1, 7, "acme", "bk301", null, false));

        // the series is stored but one of its books is not, so the caller must fetch it
        assertEquals(-66666L, DatabaseTasks.insertWithSync(db, MEMBER, 300, 2, 7, "acme", "se300", null, false));
        assertEquals(-66666L, DatabaseTasks.insertWithSync(db, MEMBER, 999, 1, 7, "acme", "bk999", null, false));
        assertEquals(1, BookShelfDao.getInstance().existsInShelf(db, 999, 1, MEMBER));
    }
}
