package com.bravano.vvportal.fragment;

import static com.ebookportal.stub.StubServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.activity.LoginActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshLayout;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.loading.ViewerLoadingActivity;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.net.ServerSession;
import com.bravano.vvportal.recyclerview.adapter.base.ChannelAdapter;
import com.ebookportal.stub.StubServer;
import com.qianhuaz.axvNOY2.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Taps on the store's main screen that open a screen, as a user makes them from the launcher: a big cover's buy,
 * read, trial and log-in, a book label, a catalog sub-category, a series on the shelf. The stand-in server's data is
 * changed by each test where the store needs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTapsTest {

    private static final long WAIT = 60000;

    private StubServer server;

    @After
    public void tearDown() throws Exception {
        MoreBookPagingTest.stop(server);
    }

    // the launcher's store, after the member (account, password) if given logged in as the app logs in
    private BookStoreActivity start(MoreBookPagingTest.DataEdit edit, String... member) throws Exception {
        server = MoreBookPagingTest.startWith(edit);
        ServerSession.freshApp();
        if (member.length > 0) {
            ServerSession.startUp();
            assertEquals(1, ServerSession.login(member[0], member[1]));
        }
        BookStoreActivity activity = StoreDetailScreensTest.launch();
        assertTrue("home", await(() -> homeList(activity).getAdapter().getItemCount() == 3, WAIT));
        return activity;
    }

    // the stand-in data's book with that id
    private static JSONObject book(JSONObject data, int id) throws JSONException {
        for (int i = 0; ; i++) {
            if (data.getJSONArray("books").getJSONObject(i).getInt("book_id") == id) return data.getJSONArray("books").getJSONObject(i);
        }
    }

    private static RecyclerView homeList(BookStoreActivity activity) {
        return (RecyclerView) ((PullRefreshLayout) activity.getTabFragment(0).getView().findViewById(R.id.ptr_rv_home)).getRefreshView();
    }

    // a user's tap: the app takes no second tap within a second of the last one (ScreenHelper)
    private static void tap(View view) throws InterruptedException {
        await(() -> false, 1100);
        assertTrue(view.performClick());
        await(() -> false, 50);
    }

    private static void tapTab(BookStoreActivity activity, int tab) throws InterruptedException {
        tap(((ViewGroup) activity.findViewById(R.id.ll_book_store_tabs)).getChildAt(tab));
        assertTrue(await(() -> activity.getTabFragment(tab) != null && activity.getTabFragment(tab).getView() != null, WAIT));
    }

    // the row of a list that shows the text
    private static View row(RecyclerView list, String text) throws InterruptedException {
        View[] found = new View[1];
        assertTrue(text, await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                ArrayList<View> views = new ArrayList<>();
                list.getChildAt(i).findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
                if (!views.isEmpty()) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        }, WAIT));
        return found[0];
    }

    // the big cover card of the book, in the home page's big-cover row
    private static View card(BookStoreActivity activity, int bookId) throws InterruptedException {
        assertTrue("card " + bookId, await(() -> shownCard(activity, bookId) != null, WAIT));
        return shownCard(activity, bookId);
    }

    private static View shownCard(BookStoreActivity activity, int bookId) {
        RecyclerView rv = homeList(activity);
        ChannelAdapter adapter = (ChannelAdapter) rv.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItems().get(i).type != 5 || rv.findViewHolderForAdapterPosition(i) == null) continue;
            ViewPager pager = rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.vp_channel);
            for (int p = 0; p < pager.getChildCount(); p++) {
                View cover = pager.getChildAt(p).findViewById(R.id.iv_big_cover);
                if (((Section) cover.getTag(R.id.book_set_goods_obj)).type == bookId) return pager.getChildAt(p);
            }
        }
        return null;
    }

    // what the card's button does when shown: 0 read, 1 log in, 2 buy (BookViewUtils.setActionButton)
    private static int action(BookStoreActivity activity, int bookId) {
        View card = shownCard(activity, bookId);
        return card == null ? -1 : (int) card.findViewById(R.id.btn_big_cover_action).getTag(R.id.book_set_action_free_type);
    }

    // the home page's "Featured series" as big covers of its books: 102 paid with 3 trial pages, 105 for members
    private static void bigCovers(JSONObject data) throws JSONException {
        data.getJSONObject("pages").getJSONObject("3").getJSONArray("channel").getJSONObject(0).put("channel_type_id", 5);
        book(data, 105).put("book_charge", 2);
    }

    // the book the tap opened the loading screen for
    private static int opened(BookStoreActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewerLoadingActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getIntExtra("KEY_BOOK_ID", -1);
    }

    private static AlertDialog dialog(BookStoreActivity activity, String tag) throws InterruptedException {
        assertTrue(tag, await(() -> activity.getFragmentManager().findFragmentByTag(tag) != null, WAIT));
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void aBigCoverBuysAtTheBooksPriceUnpaidOpensTheTrialAndAsksAGuestToLogInForAMembersBook() throws Exception {
        BookStoreActivity activity = start(StoreTapsTest::bigCovers);
        int guest = VVPApplication.instance.member.id;

        tap(card(activity, 102).findViewById(R.id.btn_big_cover_action));
        AlertDialog pay = dialog(activity, "FRAG_PAY");
        assertEquals(activity.getString(R.string.pay_period_days, "6.00", 30), pay.getListView().getAdapter().getItem(0));
        assertTrue(pay.getListView().getAdapter().getItem(1).toString().startsWith("6.00 "));

        tap(pay.getButton(DialogInterface.BUTTON_POSITIVE));
        String notPaid = activity.getString(R.string.pay_not_paid);
        assertTrue("unpaid", await(() -> notPaid.equals(ShadowToast.getTextOfLatestToast())
                && pay.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled(), WAIT));
        assertEquals(1, server.portal().orderNumbers().size());
        assertTrue(server.portal().purchasesOf(guest).isEmpty());
        tap(pay.getButton(DialogInterface.BUTTON_NEGATIVE));

        // the paid book's trial pages open from its cover, while its button (above) buys
        tap(card(activity, 102).findViewById(R.id.iv_big_cover));
        assertEquals(102, opened(activity));

        tap(card(activity, 105).findViewById(R.id.btn_big_cover_action));
        tap(dialog(activity, "FRAG_LOGIN_DIALOG").getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(await(() -> activity.getFragmentManager().findFragmentByTag("FRAG_LOGIN_DIALOG") == null, WAIT));
        tap(card(activity, 105).findViewById(R.id.iv_big_cover));
        dialog(activity, "FRAG_LOGIN_DIALOG");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // the reader (1001), who bought 102, logs in from the members' book's button, on the login page
    private static void readerLogsIn(BookStoreActivity activity) throws InterruptedException {
        tap(card(activity, 105).findViewById(R.id.btn_big_cover_action));
        tap(dialog(activity, "FRAG_LOGIN_DIALOG").getButton(DialogInterface.BUTTON_POSITIVE));
        LoginActivity login = ServerSession.logInOnPage(shadowOf(activity).getNextStartedActivity(), "reader@example.com", "secret1");
        assertTrue("logged in", await(login::isFinishing, WAIT));
    }

    @Test
    public void aBigCoverReadsForAMemberAMembersBookAndAPaidOneBought() throws Exception {
        BookStoreActivity activity = start(StoreTapsTest::bigCovers);
        readerLogsIn(activity);

        // back on the home page, with nothing else done, both covers read
        assertTrue("read", await(() -> action(activity, 102) == 0 && action(activity, 105) == 0, WAIT));
        tap(card(activity, 102).findViewById(R.id.btn_big_cover_action));
        assertEquals(102, opened(activity));
        tap(card(activity, 105).findViewById(R.id.btn_big_cover_action));
        assertEquals(105, opened(activity));
    }

    // the reader's purchases (102's period until 2100) came in after his login; logged out, the next buyer on the
    // device is offered each of 102's periods at the server's price
    @Test
    public void afterAMembersPurchasesCameInTheNextBuyerIsOfferedTheServersPrices() throws Exception {
        BookStoreActivity activity = start(StoreTapsTest::bigCovers);
        readerLogsIn(activity);
        assertTrue("bought", await(() -> action(activity, 102) == 0, WAIT));
        activity.showThirdMenu();
        assertTrue(await(() -> StoreDetailScreensTest.shown(activity, OptionFragment.class) != null, WAIT));
        tap(StoreDetailScreensTest.shown(activity, OptionFragment.class).getView().findViewById(R.id.tv_option_logout));
        assertTrue("guest", await(() -> action(activity, 102) == 2, WAIT));

        tap(card(activity, 102).findViewById(R.id.btn_big_cover_action));
        AlertDialog pay = dialog(activity, "FRAG_PAY");
        assertEquals(activity.getString(R.string.pay_period_days, "6.00", 30), pay.getListView().getAdapter().getItem(0));
        assertTrue(pay.getListView().getAdapter().getItem(1).toString().startsWith("6.00 "));
    }

    // a book's big cover on a phone's 720 px wide screen, for a member (type 1) who is sized big covers, stands
    // upright, as the 300x400dp cover, within the screen
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aBooksBigCoverIsUprightAndFitsAPhoneScreen() throws Exception {
        BookStoreActivity activity = start(StoreTapsTest::bigCovers, "reader@example.com", "secret1");
        ViewGroup.LayoutParams cover = card(activity, 102).findViewById(R.id.iv_big_cover).getLayoutParams();
        assertTrue(cover.width + "x" + cover.height, cover.height > cover.width && cover.width <= 720);
    }

    @Test
    public void aBigCoverHasNoButtonForAMemberInRole3Or5() throws Exception {
        // the teacher (1002) here in role 5 (isRole3Or5 takes 3 and 5 alike)
        BookStoreActivity activity = start(data -> {
            bigCovers(data);
            data.getJSONArray("members").getJSONObject(1).put("user_type", 5);
        }, "13800000002", "secret2");
        assertEquals(5, ServerSession.member().type);
        assertEquals(View.GONE, card(activity, 102).findViewById(R.id.btn_big_cover_action).getVisibility());
    }

    @Test
    public void aBookLabelSearchesTheStoreForIt() throws Exception {
        BookStoreActivity activity = start(data -> {
        });
        tapTab(activity, 3);
        View search = activity.getTabFragment(3).getView();
        ((EditText) search.findViewById(R.id.et_search_key)).setText("garden");
        tap(search.findViewById(R.id.btn_search_go));
        tap(row(search.findViewById(R.id.rv_search_result), "Garden"));
        assertTrue("detail", await(() -> StoreDetailScreensTest.shown(activity, BookDetailFragment.class) != null
                && StoreDetailScreensTest.shown(activity, BookDetailFragment.class).getCatalog() != null, WAIT));

        ViewGroup labels = StoreDetailScreensTest.shown(activity, BookDetailFragment.class).getView().findViewById(R.id.fl_book_detail_labels);
        assertEquals("Literature", ((TextView) labels.getChildAt(0)).getText().toString());
        tap(labels.getChildAt(0));
        assertTrue("found", await(() -> StoreDetailScreensTest.shown(activity, SearchFragment2.class) != null
                && StoreDetailScreensTest.shown(activity, SearchFragment2.class).getResults().size() == 2, WAIT));
        List<Integer> ids = new ArrayList<>();
        for (Section book : StoreDetailScreensTest.shown(activity, SearchFragment2.class).getResults()) ids.add(book.type);
        assertTrue(ids.containsAll(Arrays.asList(102, 105)));
    }

    @Test
    public void aSubCategoryOfTheCatalogOpensItsOwnBooks() throws Exception {
        // "Pocket Poems" in the sub-category "Poetry" (121) of "Literature" (12), "Night Garden" in Literature itself
        BookStoreActivity activity = start(data -> book(data, 105).put("category_id", 121));
        tapTab(activity, 2);
        View catalog = activity.getTabFragment(2).getView();
        tap(row(catalog.findViewById(R.id.rv_catalog_category), "Literature"));
        tap(row(catalog.findViewById(R.id.rv_catalog_child), "Poetry"));

        assertTrue("books", await(() -> StoreDetailScreensTest.shown(activity, MoreBookFragment.class) != null
                && StoreDetailScreensTest.shown(activity, MoreBookFragment.class).getAdapter().getItemCount() > 0, WAIT));
        MoreBookFragment poetry = StoreDetailScreensTest.shown(activity, MoreBookFragment.class);
        assertEquals(1, poetry.getAdapter().getItemCount());
        assertEquals(105, poetry.getAdapter().getBooks().get(0).type);
    }

    @Test
    public void aSeriesOnTheShelfOpensItsScreen() throws Exception {
        BookStoreActivity activity = start(data -> {
        });
        // the home page's series 201, put on the member's shelf as the app keeps a bought series
        MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
        try {
            ContentDao.getInstance().addBookAndRecord(db, VVPApplication.instance.member.id, 201, 2);
        } finally {
            MainDatabaseManager.getInstance().release();
        }
        BroadcastHelper.sendAddCollToBookshelf();

        tapTab(activity, 1);
        ShelfFragment shelf = (ShelfFragment) activity.getTabFragment(1);
        assertTrue("listed", await(() -> shelf.getAdapter().getItems().size() == 1, WAIT));
        // the tile after the header of recently read books
        RecyclerView tiles = shelf.getView().findViewById(R.id.rv_shelf);
        assertTrue("tile", await(() -> tiles.findViewHolderForAdapterPosition(1) != null, WAIT));
        tap(tiles.findViewHolderForAdapterPosition(1).itemView);

        assertTrue("series", await(() -> StoreDetailScreensTest.shown(activity, SeriesDetailFragment.class) != null
                && StoreDetailScreensTest.shown(activity, SeriesDetailFragment.class).getSeries() != null, WAIT));
        assertEquals(201, StoreDetailScreensTest.shown(activity, SeriesDetailFragment.class).getSeries().series.type);
    }
}
