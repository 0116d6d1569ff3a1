package com.bravano.vvportal.fragment.dialog;

import static com.ebookportal.stub.StubServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.AccessChecker;
import com.bravano.vvportal.helper2.BookDataHelper;
import com.bravano.vvportal.helper2.DialogHelper;
import com.bravano.vvportal.model.Catalog;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.net.ResponseCallback;
import com.bravano.vvportal.util.BookViewUtils;
import com.bravano.vvportal.model.PeriodGoods;
import com.bravano.vvportal.net.ServerSession;
import com.bravano.vvportal.net.ServerSession.Broadcasts;
import com.ebookportal.stub.StubServerRule;
import com.qianhuaz.axvNOY2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Buying "Pocket Poems" (105, 90-day period 9105) through the pay dialog: Alipay's stand-in never pays. */
@RunWith(RobolectricTestRunner.class)
public class PayDialogFragmentTest {

    private static final long WAIT = 15000;

    @Rule
    public final StubServerRule server = new StubServerRule();

    private Activity activity;
    private final List<PeriodGoods> chosen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ServerSession.freshApp();
        ServerSession.startUp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private AlertDialog show(PeriodGoods period) {
        ArrayList<PeriodGoods> goods = new ArrayList<>(Collections.singletonList(period));
        DialogHelper.showPayDialog(activity.getFragmentManager(), 1, 1, 105, "Pocket Poems", -1, null, "covers/105.png", null,
                new PayDialogFragment.PayDialogListener() {
                    @Override
                    public void onPayConfirm(int fromType, int bookId, int groupId, PeriodGoods periodGoods) {
                        chosen.add(periodGoods);
                    }

                    @Override
                    public void onPayCancel() {
                    }
                }, false, goods, period, "Lea Orr", null);
        activity.getFragmentManager().executePendingTransactions();
        PayDialogFragment f = (PayDialogFragment) activity.getFragmentManager().findFragmentByTag("FRAG_PAY");
        assertNotNull(f);
        return (AlertDialog) f.getDialog();
    }

    @Test
    public void anUnpaidOrderStaysUnpaidAndAPaidOneAnnouncesTheBook() throws Exception {
        assertEquals(1, ServerSession.login("reader@example.com", "secret1"));
        PeriodGoods period = new PeriodGoods(9105, 105, 1, 1, 90, 0L, 0L, 1, -1L, -1L, -1.0, 3.0, 3.0, 1, -1L, -1L, -1L, false);
        AlertDialog dialog = show(period);
        assertEquals(activity.getString(R.string.pay_period_days, "3.00", 90), dialog.getListView().getAdapter().getItem(0));

        Broadcasts b = Broadcasts.listen("PAY_BC_GET_ORDER_INFO_SUCCESS", "PAY_BC_PAY_FAIL", "PAY_BC_PAY_SUCCESS", "book_pay_success");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, chosen.size());
        assertEquals(9105, chosen.get(0).id);
        assertEquals("PAY_BC_GET_ORDER_INFO_SUCCESS", b.next(WAIT).getAction());
        assertEquals("PAY_BC_PAY_FAIL", b.next(WAIT).getAction());
        assertTrue(await(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled(), WAIT));
        assertEquals(activity.getString(R.string.pay_not_paid), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        String orderNo = server.portal().orderNumbers().get(0);
        assertTrue(server.portal().purchasesOf(1001).stream().noneMatch(p -> p.optInt("item_id") == 105
                && p.optLong("end") > System.currentTimeMillis() / 1000L));

        // the payment itself, made by this test on the server: paying again finds the book bought
        server.portal().payOrder(orderNo);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("PAY_BC_PAY_SUCCESS", b.next(WAIT).getAction());
        Intent paid = b.next(WAIT);
        assertEquals("book_pay_success", paid.getAction());
        assertTrue("closed", await(() -> activity.getFragmentManager().findFragmentByTag("FRAG_PAY") == null, WAIT));
        b.stop();
    }

    // the book as the store's detail page loads it: a paid book (charge 3) stays locked, the action is "buy"
    private Section loadBook(int id) throws Exception {
        Broadcasts b = Broadcasts.listen("detail_successgate");
        BookDataHelper.requestAsyncAlt(false, 8001, "c8001demo", "", id, "gate", new ResponseCallback() {
            @Override
            public void onSuccess(String json, Map<String, String> params) {
                BookDataHelper.loadBookAsync("gate", 1, json, VVPApplication.instance.member.id, true);
            }

            @Override
            public void onError(Throwable error) {
            }
        });
        Catalog catalog = (Catalog) b.next(WAIT).getSerializableExtra("KEY_WORKER_DATA");
        b.stop();
        return catalog.section;
    }

    @Test
    public void aPaidBookStaysLockedForAGuestAndForAMemberWhoDidNotBuyIt() throws Exception {
        Section guestBook = loadBook(105);
        assertEquals(3, guestBook.categoryId);
        assertTrue(AccessChecker.isRestricted(guestBook.hidden, guestBook.categoryId));
        assertEquals(0, BookViewUtils.getGridType(BookViewUtils.getItemViewType(guestBook.categoryId, guestBook.hidden), guestBook.rows));

        assertEquals(1, ServerSession.login("reader@example.com", "secret1"));
        Section memberBook = loadBook(105);
        assertTrue(AccessChecker.isRestricted(memberBook.hidden, memberBook.categoryId));
    }
}
