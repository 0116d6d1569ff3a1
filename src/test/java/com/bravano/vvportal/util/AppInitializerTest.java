package com.bravano.vvportal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.LocalDataDao;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.model.Member;
import com.bravano.vvportal.net.ServerSession;
import com.bravano.vvportal.net.ServerSession.Broadcasts;
import com.bravano.vvportal.preference.AppPrefs;
import com.ebookportal.stub.StubServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {

    @Rule
    public final StubServerRule server = new StubServerRule();

    @Before
    public void setUp() throws Exception {
        ServerSession.freshApp();
    }

    @Test
    public void startUpRegistersTheAppTakesAGuestAndLoadsTheConfiguration() throws Exception {
        VVPApplication app = VVPApplication.instance;
        Broadcasts b = Broadcasts.listen("app_init_token_success_1", "app_init_member_success_1", "app_get_app_info_success_1",
                "app_init_server_fail_1", "app_init_net_fail_1", "app_get_app_info_fail_1");
        MainDatabase md = MainDatabaseManager.getInstance().getMainDatabase();
        try {
            // first start: no identity kept yet, so the app registers (setToken) and is told its company
            assertFalse(AppInitializer.initWithDemoKey(md, "start", System.currentTimeMillis(), "_1"));
            assertEquals("app_init_token_success_1", b.next(15000).getAction());
            assertEquals("0", DemoTool.socialELeBlanc(app, false)[2]);
            assertEquals(8001, app.appInfo.companyId);
            // next start: the kept identity and the client settings from the database
            assertTrue(AppInitializer.initWithDemoKey(md, "start", System.currentTimeMillis(), "_1"));
            assertEquals(DemoTool.socialELeBlanc(app, false)[1], app.appInfo.token);
            assertEquals("c8001demo", app.appInfo.companyIdentifier);

            assertFalse(AppInitializer.bindAppEntity(md, "start", "_1"));
            assertEquals("app_init_member_success_1", b.next(15000).getAction());
            Member guest = LocalDataDao.getInstance().getMembers(md)[1];
            assertNotNull(guest);
            assertEquals(2, guest.type);
            assertEquals(guest.id, app.member.id);

            AppInitializer.initAppInfo("info", "_1");
            assertEquals("app_get_app_info_success_1", b.next(15000).getAction());
            assertEquals("http://api.ebookportal.example/oss", app.appInfo.fileBaseUrl);
            assertEquals("Search the store", app.appInfo.searchText);
            assertTrue(AppPrefs.getAppInfoTime() > 0);

            // the configuration is fetched at most once an hour
            int calls = server.portal().calls("getAppInfo");
            AppInitializer.initAppInfo("info", "_1");
            assertEquals("app_get_app_info_fail_1", b.next(5000).getAction());
            assertEquals(calls, server.portal().calls("getAppInfo"));
        } finally {
            MainDatabaseManager.getInstance().release();
            b.stop();
        }
    }
}
