package com.bravano.vvportal.microlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.microlib.dao.ItemDao;
import com.bravano.vvportal.microlib.dao.KeywordDao;
import com.bravano.vvportal.microlib.dao.PageApiDao;
import com.bravano.vvportal.microlib.db.ChannelRepository;
import com.bravano.vvportal.microlib.db.MicrolibDatabase;
import com.bravano.vvportal.microlib.db.MicrolibDbManager;
import com.bravano.vvportal.microlib.model.CacheEntry;
import com.bravano.vvportal.microlib.model.CacheKey;
import com.bravano.vvportal.microlib.model.ChannelInfo;
import com.bravano.vvportal.microlib.model.PageInfo;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Member;
import com.bravano.vvportal.net.ApiClient;

import net.sqlcipher.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MicrolibDbTest {

    private static final int LIB = 31;
    private static final String IDF = "lib31";

    @Before
    public void freshLibraries() throws Exception {
        MicroLibTestSupport.forgetOpenLibraries();
    }

    private static ChannelInfo item(int id, String name, int relOrder) {
        return new ChannelInfo(id, "i" + id, id, name, name + " leaf", LIB, 0, 1, 0, 0L, 0L, 8001, 91, 1, relOrder, 0, null);
    }

    private static Channel channel(int id, int type, String title, int order, int endValue, List<CacheEntry> groups,
                                   List<CacheKey> components) {
        return new Channel(id, 8001, "c8001", "a1530151114", type, title, 1, 1, order, "", "ch" + id, 0, 0, 0, 0, 0, 0, 0,
                "", 0, 0, 0, new ArrayList<>(), new ArrayList<>(), 0, 0, 0, endValue, 0, "", groups, components,
                1530151114, 1, new ArrayList<>());
    }

    private static CacheKey searchBox(int channelId) {
        return new CacheKey(channelId * 10 + 1, "c", "Search", "", "Search herbs", 1, 1, "0", "", 0L, 0L, LIB, 8001,
                channelId, 0, 0, "");
    }

    // ml.db is made per library under the library's passphrase; channels come back with their groups, the groups
    // with their items in their order, and the search channel first, as ChannelAdapter's type 9902
    @Test
    public void mlDbKeepsChannelsGroupsAndItems() {
        ChannelInfo mint = item(9001, "Mint", 2);
        ChannelInfo sage = item(9002, "Sage", 1);
        CacheEntry leaves = new CacheEntry(91, "g91", LIB, "Leaves", "Leafy herbs.", 1, 0, 0L, 0L, 0, "", "", "", "",
                8001, 901, 1, "", null, null, Arrays.asList(mint, sage));
        Channel herbs = channel(901, 1, "Herbs", 1, 1, Collections.singletonList(leaves), new ArrayList<>());
        Channel search = channel(900, 99, "Search", 5, 0, new ArrayList<>(), Collections.singletonList(searchBox(900)));

        ItemDao.getInstance().saveItemsSync(LIB, IDF, Arrays.asList(mint, sage));
        ChannelRepository.getInstance().replaceChannelsInDb(LIB, IDF, Arrays.asList(herbs, search), 1, 1530151114);

        assertTrue(CacheFileUtils.getMlDbFile(LIB).exists());
        List<Channel> channels = ChannelRepository.getInstance().getChannels(LIB, IDF);
        assertEquals(2, channels.size());
        assertEquals(9902, channels.get(0).type);
        assertEquals("Search herbs", channels.get(0).componentList.get(0).componentPlaceHolder);
        assertEquals("Herbs", channels.get(1).title);
        CacheEntry group = channels.get(1).groupList.get(0);
        assertEquals("Leaves", group.name);
        assertEquals(2, group.items.size());
        assertEquals("Sage", group.items.get(0).name);
        assertEquals("Mint leaf", group.items.get(1).description);
    }

    // a search channel marked to end the page (endValue 1) is shown alone, as type 9901
    @Test
    public void endingSearchChannelStandsAlone() {
        Channel herbs = channel(901, 1, "Herbs", 0, 0, new ArrayList<>(), new ArrayList<>());
        Channel search = channel(900, 99, "Search", 1, 1, new ArrayList<>(), Collections.singletonList(searchBox(900)));
        ChannelRepository.getInstance().replaceChannelsInDb(LIB, IDF, Arrays.asList(herbs, search), 1, 1530151114);

        List<Channel> channels = ChannelRepository.getInstance().getChannels(LIB, IDF);
        assertEquals(1, channels.size());
        assertEquals(9901, channels.get(0).type);
    }

    private static int countRows(String where) {
        MicrolibDbManager manager = ChannelRepository.getInstance().getCache(LIB);
        MicrolibDatabase db = manager.getMicrolibDatabase(DemoTool.getSearchData(LIB, IDF));
        try {
            Cursor c = db.rawQuery("SELECT count(*) FROM micro_lib_keyword WHERE " + where, null);
            c.moveToFirst();
            int n = c.getInt(0);
            db.closeCursor(c);
            return n;
        } finally {
            manager.release();
        }
    }

    // the member's history keeps its 30 newest words (a repeated word is updated in place); the hot words stay
    @Test
    public void historyKeepsTheNewest30() {
        VVPApplication.instance.member = new Member(42, 1, 0, 0L, 0, "u42", "tk", "reader", "reader", "", "", "", 0, 1, 0L);
        KeywordDao dao = KeywordDao.getInstance();
        dao.saveKeywords(Arrays.asList(new PageInfo(1, "mint", 12, 0L, LIB, 8001, -1, 1),
                new PageInfo(2, "basil", 7, 0L, LIB, 8001, -1, 2)), LIB, IDF);
        for (int i = 1; i <= 35; i++) {
            dao.upsertKeywords(Collections.singletonList(new PageInfo(0, "w" + i, 1, 1000L * i, LIB, 8001, 42, 0)), LIB, IDF);
        }
        dao.upsertKeywords(Collections.singletonList(new PageInfo(0, "w35", 2, 40000L, LIB, 8001, 42, 0)), LIB, IDF);

        List<PageInfo> history = dao.getKeywords(LIB, IDF, 42);
        assertEquals(30, history.size());
        assertEquals("w35", history.get(0).word);
        assertEquals(2, history.get(0).searchCount);
        assertEquals("w6", history.get(29).word);
        assertEquals(30, countRows("member_id = 42"));

        List<PageInfo> hot = dao.getKeywords(LIB, IDF, -1);
        assertEquals(Arrays.asList("basil", "mint"), Arrays.asList(hot.get(0).word, hot.get(1).word));
    }

    // a page call is answered from ml.db for an hour after it was made, per page and action
    @Test
    public void pageCallsStayFreshForAnHour() {
        assertTrue(ApiClient.isCacheExpired(null, 72947, 1, 0, LIB, IDF, true));
        PageApiDao.getInstance().saveApiTime(1, 0, LIB, IDF, 72947);
        assertFalse(ApiClient.isCacheExpired(null, 72947, 1, 0, LIB, IDF, true));
        assertTrue(ApiClient.isCacheExpired(null, 72948, 1, 0, LIB, IDF, true));
        assertTrue(ApiClient.isCacheExpired(null, 72947, 1, 5, LIB, IDF, true));

        MicrolibDbManager manager = ChannelRepository.getInstance().getCache(LIB);
        MicrolibDatabase db = manager.getMicrolibDatabase(DemoTool.getSearchData(LIB, IDF));
        ContentValues cv = new ContentValues();
        cv.put("time", System.currentTimeMillis() - 3600001L);
        db.update("micro_lib_page_api", cv, "api_id =?", new String[]{"72947"});
        manager.release();
        assertTrue(ApiClient.isCacheExpired(null, 72947, 1, 0, LIB, IDF, true));
    }
}
