package com.bravano.vvportal.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.model.AlipayOrder;
import com.bravano.vvportal.model.PeriodGoods;
import com.bravano.vvportal.net.ServerSession;
import com.bravano.vvportal.net.ServerSession.Broadcasts;
import com.ebookportal.stub.StubServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PayFlowTest {

    @Rule
    public final StubServerRule server = new StubServerRule();

    @Before
    public void setUp() throws Exception {
        ServerSession.freshApp();
        ServerSession.startUp();
        ServerSession.login("reader@example.com", "secret1");
    }

    // "Pocket Poems" (105), 90-day period 9105, not bought
    private static PeriodGoods period() {
        return new PeriodGoods(9105, 105, 1, 1, 90, 0L, 0L, 1, -1L, -1L, -1.0, 3.0, 3.0, 1, -1L, -1L, -1L, false);
    }

    private void order(PeriodGoods period) {
        // the arguments in PayFlow's order: pay method 1, item 105 of type 1, then what the order is saved with
        PayFlow.requestPurchase("pay", 1, 105, 1, period, "b105poems", 8001, 1, "Pocket Poems", 3,
                "covers/105.png", "Lea Orr", "Literature", "", 1);
    }

    @Test
    public void anOrderStaysUnpaidUntilPaidAndThenCountsAsBought() throws Exception {
        Broadcasts b = Broadcasts.listen("PAY_BC_GET_ORDER_INFO_SUCCESS", "PAY_BC_GET_ORDER_INFO_FAIL", "PAY_BC_PAY_SUCCESS");
        PeriodGoods period = period();
        order(period);
        Intent got = b.next(15000);
        assertEquals("PAY_BC_GET_ORDER_INFO_SUCCESS", got.getAction());
        AlipayOrder unpaid = (AlipayOrder) got.getSerializableExtra("KEY_PAY_ENTITY");
        assertEquals(0, unpaid.payStatus);
        assertEquals(server.portal().orderNumbers().get(0), unpaid.orderNo);
        // the reader's earlier 90 days of it ran out: nothing of 105 is in force
        assertTrue(server.portal().purchasesOf(1001).stream()
                .noneMatch(p -> p.optInt("item_id") == 105 && p.optLong("end") > System.currentTimeMillis() / 1000L));

        server.portal().payOrder(unpaid.orderNo);   // the payment itself, made by this test
        order(period);
        assertEquals("PAY_BC_PAY_SUCCESS", b.next(15000).getAction());

        PayFlow.syncOrderState(VVPApplication.instance.member.id);
        assertTrue(StubServerRule.await(() -> {
            PeriodGoods bought = period();
            bought.buyState = 2;
            MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                return PayFlow.hasValidOrder(db, new ArrayList<>(Collections.singletonList(bought)));
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        }, 15000));
        b.stop();
    }
}
