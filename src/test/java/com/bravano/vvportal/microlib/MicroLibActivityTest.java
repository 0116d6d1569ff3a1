package com.bravano.vvportal.microlib;

import static com.bravano.vvportal.microlib.MicroLibTestSupport.shownTexts;
import static com.bravano.vvportal.microlib.MicroLibTestSupport.tap;
import static com.ebookportal.stub.StubServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshLayout;
import com.bravano.vvportal.fragment.BookDetailFragment;
import com.bravano.vvportal.fragment.SeriesDetailFragment;
import com.bravano.vvportal.microlib.dao.KeywordDao;
import com.bravano.vvportal.microlib.dao.PageApiDao;
import com.bravano.vvportal.microlib.model.PageInfo;
import com.bravano.vvportal.model.Member;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ResponseCallback;
import com.bravano.vvportal.net.ServerSession;
import com.bravano.vvportal.recyclerview.viewholder.MicroHolder;
import com.ebookportal.stub.StubServerRule;
import com.qianhuaz.axvNOY2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The micro library of the stand-in server (library 7: channel "Herbs", group "Leaves", items Mint/Basil/Sage), the
 * book "Herbal" (7, type 11) of the series in the home page's "Libraries" channel.
 */
@RunWith(RobolectricTestRunner.class)
public class MicroLibActivityTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private static final long WAIT = 15000;

    @Before
    public void deviceAndMember() throws Exception {
        ServerSession.freshApp();
        MicroLibTestSupport.forgetOpenLibraries();
        VVPApplication app = VVPApplication.instance;
        app.appInfo.token = "tk-microlib";
        app.member = new Member(4242, 2, 0, 0L, 0, "g4242", "", "guest", "", "", "", "", 0, 1, 0L);
        AtomicBoolean registered = new AtomicBoolean();
        ApiClient.requestSetToken(app.appInfo.token, "", null, new ResponseCallback() {
            @Override
            public void onSuccess(String result, Map<String, String> tag) {
                registered.set(true);
            }

            @Override
            public void onError(Throwable throwable) {
            }
        });
        assertTrue(await(registered::get, WAIT));
    }

    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @After
    public void closeActivities() {
        for (ActivityController<? extends Activity> c : opened) c.pause().stop().destroy();
    }

    // the intent BookLauncher.launchBook makes for an item of type 11
    private MicroLibActivity open() {
        Intent intent = new Intent(VVPApplication.instance, MicroLibActivity.class).putExtra("IS_PURE", false)
                .putExtra("KEY_MICRO_LIB_BOOK_ID", 7).putExtra("KEY_MICRO_LIB_BOOK_IDF", "lib7")
                .putExtra("KEY_MICRO_LIB_BOOK_CID", 8001).putExtra("KEY_MICRO_LIB_BOOK_CIDF", "c8001demo")
                .putExtra("KEY_MICRO_LIB_BOOK_NAME", "Herbal")
                .putExtra("KEY_BOOK_ID", 7).putExtra("KEY_BOOK_TYPE", 11);
        ActivityController<MicroLibActivity> controller = Robolectric.buildActivity(MicroLibActivity.class, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private static View page(MicroLibActivity activity, String tag) {
        Fragment f = activity.getFragmentManager().findFragmentByTag(tag);
        return f != null ? f.getView() : null;
    }

    private static boolean shows(View root, String text) {
        return root != null && shownTexts(root).contains(text);
    }

    // the home page's "Libraries" row (channel type 11, MicroHolder): the icon of its series "Herbal library"
    private static View libraryIcon(RecyclerView home) {
        for (int i = 0; i < home.getChildCount(); i++) {
            RecyclerView.ViewHolder h = home.getChildViewHolder(home.getChildAt(i));
            if (h instanceof MicroHolder) {
                ViewPager pager = h.itemView.findViewById(R.id.vp_channel);
                RecyclerView icons = pager.getChildCount() > 0 ? pager.getChildAt(0).findViewById(R.id.rv_banner_micro) : null;
                return icons != null && icons.getChildCount() > 0 ? icons.getChildAt(0) : null;
            }
        }
        return null;
    }

    private static <T extends Fragment> T shown(Activity activity, Class<T> kind) {
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (kind.isInstance(f) && f.getView() != null) return kind.cast(f);
        }
        return null;
    }

    // the library is the book "Herbal" (7, type 11) of that series: its detail's read action (BookLauncher) opens it
    @Test
    @Config(qualifiers = "w400dp-h2000dp")
    public void opensFromItsHomePageChannelAndShowsTheServersGroups() throws Exception {
        VVPApplication app = VVPApplication.instance;
        ActivityController<BookStoreActivity> home = Robolectric.buildActivity(BookStoreActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        opened.add(home);
        BookStoreActivity store = home.get();
        assertTrue("home", await(() -> store.findViewById(R.id.ptr_rv_home) != null, WAIT));
        RecyclerView rows = (RecyclerView) ((PullRefreshLayout) store.findViewById(R.id.ptr_rv_home)).getRefreshView();
        assertTrue("channel", await(() -> libraryIcon(rows) != null, WAIT));
        assertTrue(shows(libraryIcon(rows), "Herbal"));
        libraryIcon(rows).performClick();

        assertTrue("series", await(() -> shown(store, SeriesDetailFragment.class) != null
                && shown(store, SeriesDetailFragment.class).getAdapter().getItemCount() == 2, WAIT));
        RecyclerView books = shown(store, SeriesDetailFragment.class).getView().findViewById(R.id.rv_series_detail);
        assertTrue(await(() -> books.findViewHolderForAdapterPosition(1) != null, WAIT));
        books.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue("detail", await(() -> shown(store, BookDetailFragment.class) != null
                && shown(store, BookDetailFragment.class).getCatalog() != null, WAIT));
        shown(store, BookDetailFragment.class).getView().findViewById(R.id.tv_book_detail_action).performClick();

        assertTrue("started", await(() -> shadowOf(store).peekNextStartedActivity() != null, WAIT));
        Intent next = shadowOf(store).getNextStartedActivity();
        assertEquals(MicroLibActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MicroLibActivity> library = Robolectric.buildActivity(MicroLibActivity.class, next).setup();
        opened.add(library);
        View root = library.get().getWindow().getDecorView();
        assertTrue(await(() -> shows(root, "Herbs") && shows(root, "Leaves") && shows(root, "Search the herbs"), WAIT));
        assertTrue(shows(root, "Herbal"));

        // within the hour a second opening reads ml.db and leaves the server alone
        long called = PageApiDao.getInstance().getApiTime(0, 1, 7, "lib7", MicroLibActivity.API_PAGE_DATA);
        assertTrue(called > 0);
        View again = open().getWindow().getDecorView();
        assertTrue(await(() -> shows(again, "Leaves"), WAIT));
        await(() -> false, 1000);
        assertEquals(called, PageApiDao.getInstance().getApiTime(0, 1, 7, "lib7", MicroLibActivity.API_PAGE_DATA));
    }

    // the library channel "Herbs" is ChannelAdapter's row (MicroHolder); its group's icon opens the group's items
    @Test
    public void groupAndItemPagesShowTheServersItems() throws Exception {
        MicroLibActivity activity = open();
        View root = activity.getWindow().getDecorView();
        assertTrue(await(() -> shows(root, "Leaves"), WAIT));
        RecyclerView rows = activity.findViewById(R.id.rv_micro_lib);
        assertTrue(rows.findViewHolderForAdapterPosition(1) instanceof MicroHolder);

        assertTrue(tap(rows.findViewHolderForAdapterPosition(1).itemView, "Leaves"));
        assertTrue(await(() -> shows(page(activity, "GroupFragment"), "Sage"), WAIT));
        assertTrue(shows(page(activity, "GroupFragment"), "A cool leaf for tea."));

        assertTrue(tap(page(activity, "GroupFragment"), "Mint"));
        assertTrue(await(() -> shows(page(activity, "ItemFragment"), "Mint grows fast in shade."), WAIT));
        assertTrue(shows(page(activity, "ItemFragment"), "Description"));
    }

    @Test
    public void favouritesAreAddedListedAndRemoved() throws Exception {
        MicroLibActivity activity = open();
        View root = activity.getWindow().getDecorView();
        assertTrue(await(() -> shows(root, "Leaves"), WAIT));
        tap(root, "Leaves");
        assertTrue(await(() -> shows(page(activity, "GroupFragment"), "Basil"), WAIT));
        tap(page(activity, "GroupFragment"), "Basil");
        assertTrue(await(() -> shows(page(activity, "ItemFragment"), "Add to favourites"), WAIT));

        tap(page(activity, "ItemFragment"), "Add to favourites");
        assertTrue(await(() -> shows(page(activity, "ItemFragment"), "Remove from favourites"), WAIT));
        activity.findViewById(R.id.btn_micro_lib_favorite).performClick();
        assertTrue(await(() -> shows(page(activity, "FavoriteFragment"), "Basil"), WAIT));

        page(activity, "FavoriteFragment").findViewById(R.id.btn_micro_lib_favorite_back).performClick();
        await(() -> page(activity, "FavoriteFragment") == null, WAIT);
        tap(page(activity, "ItemFragment"), "Remove from favourites");
        assertTrue(await(() -> shows(page(activity, "ItemFragment"), "Add to favourites"), WAIT));
        activity.findViewById(R.id.btn_micro_lib_favorite).performClick();
        assertTrue(await(() -> shows(page(activity, "FavoriteFragment"), "No favourites yet"), WAIT));
        assertFalse(shows(page(activity, "FavoriteFragment"), "Basil"));
    }

    @Test
    public void searchFindsItemsAndRecordsTheKeyword() throws Exception {
        MicroLibActivity activity = open();
        View root = activity.getWindow().getDecorView();
        assertTrue(await(() -> shows(root, "Search the herbs"), WAIT));

        assertTrue(tap(root, "Search the herbs"));
        assertTrue(await(() -> shows(page(activity, "SearchFragment"), "mint") && shows(page(activity, "SearchFragment"), "basil"), WAIT));
        View search = page(activity, "SearchFragment");
        ((EditText) search.findViewById(R.id.et_micro_lib_search)).setText("sweet");
        search.findViewById(R.id.btn_micro_lib_search_go).performClick();

        assertTrue(await(() -> shows(search, "Basil"), WAIT));
        assertFalse(shows(search, "Mint"));
        assertTrue(await(() -> {
            List<PageInfo> history = KeywordDao.getInstance().getKeywords(7, "lib7", 4242);
            return !history.isEmpty() && "sweet".equals(history.get(0).word);
        }, WAIT));
        assertTrue(await(() -> shows(search.findViewById(R.id.fl_micro_lib_search_history), "sweet"), WAIT));
    }
}
