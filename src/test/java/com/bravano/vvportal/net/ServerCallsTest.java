package com.bravano.vvportal.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.database.LocalDataDao;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.microlib.event.PageList;
import com.bravano.vvportal.model.Catalog;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Member;
import com.bravano.vvportal.model.Message2;
import com.bravano.vvportal.model.SeriesSlot;
import com.bravano.vvportal.net.ServerSession.Reply;
import com.ebookportal.stub.StubServerRule;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** One call of each family as the app joins it: ApiClient to the stand-in server, ApiResponseParser into the database. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

    @Rule
    public final StubServerRule server = new StubServerRule();

    private MainDatabase db;
    private TertiaryDatabase tdb;

    @Before
    public void setUp() throws Exception {
        ServerSession.freshApp();
        ServerSession.startUp();
        db = MainDatabaseManager.getInstance().getMainDatabase();
        tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
    }

    @After
    public void tearDown() {
        MainDatabaseManager.getInstance().release();
        TertiaryDatabaseManager.getInstance().release();
    }

    @Test
    public void pageDataGivesTheStoreChannelsAndMarksTheCache() throws Exception {
        // PageListFragment: page 3 of this app, series-channel cache (-2)
        Reply r = new Reply();
        ApiClient.requestPageData("page", "0,3", 1530151114, r);
        Pair<Integer, List<Channel>> page = ApiResponseParser.loadChannels(db, tdb, r.await().body, -2, 3, 1530151114, 0, "");
        assertEquals(1, (int) page.first);
        assertEquals(3, page.second.size());
        assertEquals(201, page.second.get(0).sections.get(0).type);
        assertEquals(3, page.second.get(1).details.size());
        assertFalse(ApiClient.isCacheExpired(db, -2, 3, 1530151114));
    }

    @Test
    public void bookDetailCarriesItsPeriodsAndTheBooksBesideIt() throws Exception {
        Reply r = new Reply();
        ApiClient.requestBookInfo(false, 8001, "c8001demo", "b102garden", 102, "book", r);
        Catalog catalog = ApiResponseParser.loadBookDetail(db, tdb, r.await().body, true);
        assertEquals(102, catalog.section.type);
        assertEquals("Night Garden", catalog.section.cover);
        assertEquals(2, catalog.section.items.size());
        assertFalse(catalog.section.hidden);
        assertEquals(105, catalog.children.get(0).type);
    }

    @Test
    public void seriesDetailListsItsBooks() throws Exception {
        Reply r = new Reply();
        ApiClient.requestSeriesInfo(false, 201, "s201poetry", 8001, "c8001demo", "series", r);
        SeriesSlot slot = ApiResponseParser.loadSeriesDetail(db, tdb, r.await().body, true);
        assertEquals(201, slot.series.type);
        assertEquals(2, slot.series.bookList.size());
        assertTrue(slot.series.bookIds.contains("102"));
        assertEquals(1, slot.series.volumes.size());
    }

    @Test
    public void messagesAreKeptAndTheirGiftCodeIsRedeemed() throws Exception {
        assertEquals(1, ServerSession.login("reader@example.com", "secret1"));
        int me = ServerSession.member().id;
        Reply r = new Reply();
        ApiClient.requestMessage("msg", me, 0L, r);
        ArrayList<Message2> list = ApiResponseParser.loadMessages(db, tdb, r.await().body, true, me, ServerSession.member().type);
        assertEquals(4, list.size());
        assertEquals(102, list.get(1).item.type);
        assertEquals(4, ContentDao.getInstance().countUnreadMessages(db, me));
        // message 503 carries the activation code GIFT-201-1001: the parser redeems it (active)
        assertTrue(StubServerRule.await(() -> {
            try {
                for (JSONObject p : server.portal().purchasesOf(me)) if (p.getInt("item_id") == 201) return true;
            } catch (Exception ignored) {
            }
            return false;
        }, 15000));
    }

    @Test
    public void hotKeywordsAreKept() throws Exception {
        Reply r = new Reply();
        ApiClient.requestKeyword("kw", ServerSession.member().id, r);
        assertEquals(4, ApiResponseParser.loadSearchKeywords(db, r.await().body).size());
        assertEquals("river", ContentDao.getInstance().loadSearchKeywords(db).get(0));
    }

    @Test
    public void signedServicesAreKept() throws Exception {
        ServerSession.login("reader@example.com", "secret1");
        int me = ServerSession.member().id;
        Reply r = new Reply();
        ApiClient.requestSignedList("svc", me, r);
        assertEquals(1, ApiResponseParser.parseBuyRecordsFor(db, r.await().body, me));
        // a signed service is kept as read (service_read_type 1): the second list
        assertEquals(601, ContentDao.getInstance().loadServices(db, me).get(1).get(0).id);
    }

    @Test
    public void loginKeepsTheMemberAndUserInfoRefreshesIt() throws Exception {
        assertEquals(1, ServerSession.login("reader@example.com", "secret1"));
        assertEquals(1001, ServerSession.member().id);
        // kept by DatabaseTasks on its executor
        assertTrue(StubServerRule.await(() -> {
            Member kept = LocalDataDao.getInstance().getMembers(db)[0];
            return kept != null && kept.id == 1001;
        }, 5000));

        server.portal().members().get(1001).put("user_nickname", "Ada R.");
        Reply r = new Reply();
        ApiClient.requestUserInfo("user", r);
        ApiResponseParser.refreshUser(db, r.await().body, r.params);
        assertEquals("Ada R.", VVPApplication.instance.member.nickname);
    }

    @Test
    public void microLibraryChannelsArePosted() throws Exception {
        PageLists subscriber = new PageLists();
        List<PageList> events = subscriber.events;
        EventBus.getDefault().register(subscriber);
        try {
            Reply r = new Reply();
            ApiClient.requestMicroLibPageData("lib", "1", "7", r);
            ApiResponseParser.loadLibChannels(r.await().body, 7, "lib7", 1, 1, 1);
            assertTrue(StubServerRule.await(() -> !events.isEmpty(), 15000));
            assertTrue(events.get(0).complete);
            Channel herbs = null;
            for (Channel c : events.get(0).pages) if (c.channelId == 701) herbs = c;
            assertEquals(1, herbs.groupList.size());
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    /** EventBus calls only public subscriber classes. */
    public static class PageLists {
        final List<PageList> events = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Subscribe
        public void on(PageList event) {
            events.add(event);
        }
    }
}
