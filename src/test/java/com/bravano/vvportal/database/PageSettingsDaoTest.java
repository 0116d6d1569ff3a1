package com.bravano.vvportal.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.entity.BookPriceInfo;
import com.bravano.vvportal.model.Section;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PageSettingsDaoTest {

    private MainDatabase db;

    @Before
    public void open() {
        db = MainDatabaseManager.getInstance().getMainDatabase();
        db.delete("page_column", null, null);
        db.delete("series_channel_name", null, null);
    }

    @After
    public void close() {
        MainDatabaseManager.getInstance().release();
    }

    private static Section column(int bookId, int count, int isOver) {
        Section s = new Section();
        s.type = bookId;
        s.sortMode = count;
        s.layout = isOver;
        return s;
    }

    @Test
    public void pageColumnOfABookIsKeptPerChannelAndUpdated() {
        PageColumnDao dao = PageColumnDao.getInstance();
        dao.savePageColumns(db, Arrays.asList(column(7, 3, 1), column(8, 2, 0)), 20);
        dao.savePageColumns(db, Arrays.asList(column(7, 4, -1)), 20);

        BookPriceInfo info = dao.queryPageColumn(db, 20, 7);
        assertEquals(4, info.sortMode);
        assertEquals(1, info.layout);
        assertEquals(2, dao.queryPageColumn(db, 20, 8).sortMode);
        assertNull(dao.queryPageColumn(db, 21, 7));
        assertFalse(dao.existsPageColumn(db, 21, 7));
    }

    @Test
    public void seriesChannelNameIsKeptPerPageAndApp() {
        SeriesChannelNameDao.saveChannelName(db, 3, 1, "Journals");
        SeriesChannelNameDao.saveChannelName(db, 3, 2, "Other app");
        SeriesChannelNameDao.saveChannelName(db, 3, 1, "Magazines");

        assertEquals("Magazines", SeriesChannelNameDao.queryChannelName(db, 3, 1));
        assertEquals("Other app", SeriesChannelNameDao.queryChannelName(db, 3, 2));
        assertEquals("", SeriesChannelNameDao.queryChannelName(db, 4, 1));
    }
}
