package com.bravano.vvportal.database;

import static com.bravano.vvportal.database.ContentTestData.book;
import static com.bravano.vvportal.database.ContentTestData.goods;
import static com.bravano.vvportal.database.ContentTestData.series;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.model.AlipayOrder;
import com.bravano.vvportal.model.DownloadTask;
import com.bravano.vvportal.model.Member;
import com.bravano.vvportal.model.PeriodGoods;
import com.bravano.vvportal.model.Section;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PurchaseDaoTest {

    private static final int MEMBER = 8;
    private static final long NOW = System.currentTimeMillis() / 1000;
    private MainDatabase db;
    private TertiaryDatabase tdb;
    private final PurchaseDao dao = PurchaseDao.getInstance();

    @Before
    public void open() {
        VVPApplication.instance.member = new Member(MEMBER, 1, 0, 0L, 0, "u8", "t", "n", "a", "", "", "", 0, 1, 0L);
        VVPApplication.instance.appInfo.companyId = 7;
        db = MainDatabaseManager.getInstance().getMainDatabase();
        tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        for (String table : new String[]{"book", "series", "period_goods", "buy_record", "alipay"}) {
            db.delete(table, null, null);
        }
    }

    @After
    public void close() {
        TertiaryDatabaseManager.getInstance().release();
        MainDatabaseManager.getInstance().release();
    }

    // a buy record as the server's consumption record gives it (type 1 book, 2 series)
    private static DownloadTask order(int id, int type, PeriodGoods pg, long start, long end) {
        return new DownloadTask(id, "it" + id, 7, "acme", 7, type, MEMBER, 0, "Item " + id, 9.9, "http://cover/" + id,
                "Ann", "Music", 0, null, start, start, end, pg, true);
    }

    @Test
    public void boughtBookIsListedWithItsPeriodAndOpens() {
        PeriodGoods days = goods(61, 301, 1, 1);
        ContentDao.getInstance().saveBook(db, tdb, book(301, "First", 0, days));
        dao.replacePeriodGoods(db, Arrays.asList(days));
        assertFalse(ContentDao.getInstance().loadBookWithDetail(db, tdb, 301).hidden);

        dao.saveBuyOrders(db, new ArrayList<>(Arrays.asList(order(301, 1, days, NOW - 10, NOW + 3600))));

        ArrayList<DownloadTask> orders = dao.listBuyOrders(db, tdb);
        assertEquals(1, orders.size());
        DownloadTask bought = orders.get(0);
        assertEquals(301, bought.taskId);
        assertEquals(1, bought.retryCount);
        assertEquals("First", bought.parent.cover);
        assertEquals(61, bought.channelRef.id);
        assertEquals(2, bought.channelRef.buyState);
        assertTrue(bought.paused);
        assertTrue(ContentDao.getInstance().loadBookWithDetail(db, tdb, 301).hidden);
    }

    @Test
    public void boughtSeriesOpenTheirBooksOnlyWithinTheirPeriod() {
        PeriodGoods unlimited = goods(70, 300, 2, 0);
        PeriodGoods expired = goods(71, 400, 2, 1);
        PeriodGoods running = goods(72, 500, 2, 2);
        PeriodGoods notYet = goods(73, 600, 2, 2);
        ContentDao.getInstance().saveSeries(db, Arrays.asList(series(300, "A", "301,302", new ArrayList<>()),
                series(400, "B", "401", new ArrayList<>()), series(500, "C", "501", new ArrayList<>()),
                series(600, "D", "601", new ArrayList<>())));
        dao.replacePeriodGoods(db, Arrays.asList(unlimited));
        dao.replacePeriodGoods(db, Arrays.asList(expired));
        dao.replacePeriodGoods(db, Arrays.asList(running));
        dao.replacePeriodGoods(db, Arrays.asList(notYet));
        dao.saveBuyOrders(db, new ArrayList<>(Arrays.asList(order(300, 2, unlimited, -1, -1),
                order(400, 2, expired, NOW - 7200, NOW - 3600), order(500, 2, running, NOW - 60, NOW + 3600),
                order(600, 2, notYet, NOW + 3600, NOW + 7200))));

        ArrayList<String> open = dao.listSeriesBookIds(db);
        assertEquals(Arrays.asList("301", "302", "501"), sorted(open));

        ContentDao.getInstance().saveBook(db, tdb, book(301, "In series", 0));
        ContentDao.getInstance().saveBook(db, tdb, book(601, "Not yet", 0));
        assertTrue(ContentDao.getInstance().loadBookWithDetail(db, tdb, 301).hidden);
        assertFalse(ContentDao.getInstance().loadBookWithDetail(db, tdb, 601).hidden);
    }

    private static ArrayList<String> sorted(ArrayList<String> list) {
        ArrayList<String> copy = new ArrayList<>(list);
        java.util.Collections.sort(copy);
        return copy;
    }

    @Test
    public void pendingPaymentOrderIsKeptUntilItBecomesABuyRecord() {
        PeriodGoods days = goods(61, 301, 1, 1);
        AlipayOrder order = new AlipayOrder(301, "bk301", 7, 1, "First", 0, days, "http://cover/301", "Ann", "Music",
                "acme", 1, 0, 9.9, "NO-1", NOW, NOW, NOW + 3600, 2, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
        dao.saveAlipayOrder(db, order);
        assertTrue(dao.hasPaidAlipayOrder(db, MEMBER));

        dao.updateAlipayStatus(db, order, 1);
        assertFalse(dao.hasPaidAlipayOrder(db, MEMBER));

        dao.saveBuyRecordForMember(db, order);
        assertEquals(NOW + 3600, dao.getBuyRecordLong(db, 1, 301, MEMBER, 61, "expiration_time"));
        assertEquals(2, dao.getPeriodGoodsStatus(db, 61));
        assertEquals(1, dao.getPeriodGoodsStatus(db, 62));
    }
}
