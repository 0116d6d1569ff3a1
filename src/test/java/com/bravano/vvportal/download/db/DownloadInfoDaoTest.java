package com.bravano.vvportal.download.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.database.ContentDao2;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.model.Member;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.viewer.pdf.model.DownloadInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DownloadInfoDaoTest {

    private static final int MEMBER = 8;
    private MainDatabase db;
    private TertiaryDatabase tdb;

    @Before
    public void open() {
        VVPApplication.instance.member = new Member(MEMBER, 1, 0, 0L, 0, "u8", "t", "n", "a", "", "", "", 0, 1, 0L);
        db = MainDatabaseManager.getInstance().getMainDatabase();
        tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        db.delete("book", null, null);
        tdb.delete("download_info", null, null);
        ContentDao.getInstance().saveBook(db, tdb, new Section(301, "bk301", 7, "acme", "First", "Ann", "", 1, "", 0, 0,
                "", 10, 0, 0, 0, 1L, 0L, 0L, 0, 0, 0, 1f, 0, new ArrayList<>(), false, "", "", new ArrayList<>(), 0, 0, 0));
    }

    @After
    public void close() {
        TertiaryDatabaseManager.getInstance().release();
        MainDatabaseManager.getInstance().release();
    }

    @Test
    public void downloadRecordOfAMemberIsCreatedOnceAndFollowsTheDownload() {
        DownloadInfoDao dao = DownloadInfoDao.getInstance();
        DownloadInfo created = dao.syncRecord(tdb, db, 301, 0, true, true);
        assertEquals("bk301", created.savePath);
        assertEquals("acme", created.fileUrl);
        assertEquals(7, created.version);

        ContentDao2.getInstance().updateDownloadPdfStatus(tdb, 301, MEMBER, 3);
        ContentDao2.getInstance().updateDownloadPdfProgress(tdb, 301, MEMBER, 100);
        DownloadInfo again = dao.syncRecord(tdb, db, 301, 0, false, false);
        assertEquals(3, again.progress);
        assertEquals(100, again.endPage);
        assertTrue(again.autoPlay);
        assertFalse(again.openFlag);
        assertEquals(3, dao.queryRecord(tdb, 301, MEMBER).progress);
        assertNull(dao.queryRecord(tdb, 301, MEMBER + 1));

        dao.deleteRecord(tdb, 301);
        assertNull(dao.queryRecord(tdb, 301, MEMBER));
    }
}
