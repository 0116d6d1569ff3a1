package com.bravano.vvportal.recyclerview.adapter.base;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.loading.ViewerLoadingActivity;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.recyclerview.viewholder.BigCoverHolder;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.bravano.vvportal.recyclerview.adapter.base.ChannelRows.book;
import static com.bravano.vvportal.recyclerview.adapter.base.ChannelRows.channel;
import static com.bravano.vvportal.recyclerview.adapter.base.ChannelRows.series;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The big cover row's button: buy a paid book not bought yet, log in for a members' book when only a guest
 * (member type 2), read otherwise; a cover with trial pages opens for the trial. Roles 3 and 5 get no button.
 */
@RunWith(RobolectricTestRunner.class)
public class BigCoverGateTest {

    private static final int PAID = 0, BOUGHT = 1, MEMBERS = 2, TRIAL = 3;

    @Before
    public void quickTaps() {
        VVPApplication.instance.longClickInterval = 0;
    }

    private ChannelRows coverRow(int memberType) throws Exception {
        ChannelRows rows = new ChannelRows(memberType);
        JSONArray books = new JSONArray().put(book(300, "Paid", 3, false)).put(book(301, "Bought", 3, true))
                .put(book(302, "Members", 2, false)).put(book(303, "Trial", 3, false).put("book_trial", 5));
        rows.showFromDatabase(channel(305, 5, "Big covers", series(205, "S5", books, null)));
        assertEquals(BigCoverHolder.class, rows.holder(0).getClass());
        return rows;
    }

    // the card of that book, brought to the front
    private View card(ChannelRows rows, int index) {
        ViewPager pager = rows.row(0).findViewById(R.id.vp_channel);
        pager.setCurrentItem(index, false);
        rows.layout();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            Section book = (Section) page.findViewById(R.id.iv_big_cover).getTag(R.id.book_set_goods_obj);
            if (book.type == 300 + index) return page;
        }
        throw new AssertionError("no card for book " + (300 + index));
    }

    private Intent opened(ChannelRows rows) {
        return shadowOf(rows.activity).getNextStartedActivity();
    }

    @Test
    public void aMemberBuysPaidBooksAndReadsBoughtAndMembersBooks() throws Exception {
        ChannelRows rows = coverRow(1);

        card(rows, PAID).findViewById(R.id.btn_big_cover_action).performClick();
        assertEquals("[buy 300 goods 1]", rows.calls.toString());
        assertNull(opened(rows));

        card(rows, BOUGHT).findViewById(R.id.btn_big_cover_action).performClick();
        Intent read = opened(rows);
        assertEquals(ViewerLoadingActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(301, read.getIntExtra("KEY_BOOK_ID", -1));

        card(rows, MEMBERS).findViewById(R.id.btn_big_cover_action).performClick();
        assertEquals(302, opened(rows).getIntExtra("KEY_BOOK_ID", -1));
        assertEquals(1, rows.calls.size());
    }

    @Test
    public void aGuestLogsInForMembersBooksAndTrialPagesOpenFromTheCover() throws Exception {
        ChannelRows rows = coverRow(2);

        View members = card(rows, MEMBERS);
        members.findViewById(R.id.btn_big_cover_action).performClick();
        members.findViewById(R.id.iv_big_cover).performClick();
        assertEquals("[login, login]", rows.calls.toString());
        assertNull(opened(rows));

        // a paid book with trial pages: the cover opens the trial, the button still buys
        View trial = card(rows, TRIAL);
        trial.findViewById(R.id.iv_big_cover).performClick();
        assertEquals(303, opened(rows).getIntExtra("KEY_BOOK_ID", -1));
        trial.findViewById(R.id.btn_big_cover_action).performClick();
        assertTrue(rows.calls.contains("buy 303 goods 1"));
    }

    @Test
    public void roles3And5GetNoActionButton() throws Exception {
        for (int role : new int[]{3, 5}) {
            ChannelRows rows = coverRow(role);
            assertEquals(View.GONE, card(rows, PAID).findViewById(R.id.btn_big_cover_action).getVisibility());
        }
    }
}
