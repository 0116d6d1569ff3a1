package com.bravano.vvportal.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.model.Member;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalDataDaoTest {

    private MainDatabase db;
    private final LocalDataDao dao = LocalDataDao.getInstance();

    @Before
    public void open() {
        db = MainDatabaseManager.getInstance().getMainDatabase();
        for (String table : new String[]{"member", "client_setting", "series_channel_api_time_new"}) {
            db.delete(table, null, null);
        }
    }

    @After
    public void close() {
        MainDatabaseManager.getInstance().release();
    }

    private static Member member(int id, int type, String nickname) {
        return new Member(id, type, 1, 0L, 3.5, "id" + id, "token" + id, nickname, "acc" + id, "138", "m@x", "logo", 11, 0, 100L);
    }

    @Test
    public void loggingInKeepsOneActiveMemberBesideTheVisitor() {
        dao.saveMember(db, member(1, 2, "visitor"));
        dao.saveMember(db, member(5, 1, "first"));
        dao.saveMember(db, member(6, 1, "second"));

        Member[] members = dao.getMembers(db);
        assertEquals(6, members[0].id);
        assertEquals("token6", members[0].token);
        assertEquals("138", members[0].phone);
        assertEquals(1, members[0].loginStatus);
        assertEquals(1, members[1].id);

        Member changed = member(6, 1, "renamed");
        changed.provinceId = 31;
        dao.updateMemberProfile(db, changed);
        assertEquals("renamed", dao.getMembers(db)[0].nickname);
        assertEquals(31, dao.getMembers(db)[0].provinceId);

        dao.logoutAllMembers(db);
        members = dao.getMembers(db);
        assertNull(members[0]);
        assertEquals(1, members[1].id);
    }

    @Test
    public void clientSettingIsSavedAndPushedIntoTheApp() {
        dao.saveClientSetting(db, 3, "vvp", 77, "acme", "coins", "http://speed", "http://share");
        dao.updateSpeedOssUrl(db, "http://oss");
        dao.loadClientSetting(db);

        VVPApplication.AppInfo info = VVPApplication.instance.appInfo;
        assertEquals(77, info.companyId);
        assertEquals("acme", info.companyIdentifier);
        assertEquals("vvp", info.appIdentifier);
        assertEquals("coins", info.coinName);
        assertEquals("http://share", info.shareUrl);
        assertEquals("http://oss", info.fileBaseUrl);
    }

    @Test
    public void syncTimesAreKeptPerApiAndPerPageOfEachApp() {
        assertEquals(0L, dao.getApiRequestTime(db, 3));
        dao.updateApiRequestTime(db, 3);
        assertTrue(dao.getApiRequestTime(db, 3) > 0);

        dao.saveSeriesChannelApiTime(db, 40, 1);
        dao.saveSeriesChannelApiTime(db, 40, 2);
        dao.saveSeriesChannelApiTime(db, 40, 1);
        assertTrue(dao.getSeriesChannelApiTime(db, 40, 1) > 0);
        assertTrue(dao.getSeriesChannelApiTime(db, 40, 2) > 0);
        assertEquals(0L, dao.getSeriesChannelApiTime(db, 41, 1));
    }
}
