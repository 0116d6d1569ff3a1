package com.bravano.vvportal.activity;

import static com.ebookportal.stub.StubServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshLayout;
import com.bravano.vvportal.database.BookShelfDao;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.database.StatisticStore;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.SecondaryDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.fragment.CatalogFragment;
import com.bravano.vvportal.fragment.HomeFragment;
import com.bravano.vvportal.fragment.SearchFragment;
import com.bravano.vvportal.fragment.ShelfFragment;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Group;
import com.bravano.vvportal.model.ItemRecord;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ApiResponseParser;
import com.bravano.vvportal.net.ServerSession;
import com.bravano.vvportal.recyclerview.adapter.base.ChannelAdapter;
import com.bravano.vvportal.recyclerview.viewholder.BigHolder;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The main screen against the stand-in server: its store page 3 has the channels "Featured series", "Categories" and "Libraries". */
@RunWith(RobolectricTestRunner.class)
public class BookStoreActivityTest {

    private static final long WAIT = 20000;

    @Rule
    public final StubServerRule server = new StubServerRule();

    @Before
    public void setUp() throws Exception {
        ServerSession.freshApp();
    }

    private final List<ActivityController<BookStoreActivity>> started = new ArrayList<>();

    // the screens' receivers stay with the process-wide LocalBroadcastManager until they are destroyed
    @After
    public void closeActivities() {
        for (ActivityController<BookStoreActivity> c : started) c.pause().stop().destroy();
    }

    // the launcher of the manifest, started as the system would, until its tabs are up
    private BookStoreActivity launch() throws Exception {
        VVPApplication app = VVPApplication.instance;
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(intent);
        assertEquals(BookStoreActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<BookStoreActivity> controller = Robolectric.buildActivity(BookStoreActivity.class, intent).setup();
        started.add(controller);
        BookStoreActivity activity = controller.get();
        assertTrue("tabs", await(() -> activity.getTabCount() > 0 && activity.getTabFragment(0) != null, WAIT));
        return activity;
    }

    private static ChannelAdapter homeAdapter(BookStoreActivity activity) {
        PullRefreshLayout ptr = (PullRefreshLayout) activity.getTabFragment(0).getView().findViewById(R.id.ptr_rv_home);
        return (ChannelAdapter) ((RecyclerView) ptr.getRefreshView()).getAdapter();
    }

    // the app's first wakes recorded for the member since from (statistic.db)
    private static long firstWakes(int memberId, long from) {
        SecondaryDatabaseManager manager = SecondaryDatabaseManager.getInstance();
        try {
            return StatisticStore.getInstance().queryFirstWakeSleepApps(manager.getSecondaryDatabase()).stream()
                    .filter(r -> r.type == memberId && r.sequence == 1 && r.timestamp >= from).count();
        } finally {
            manager.release();
        }
    }

    private static List<String> titles(List<Channel> channels) {
        List<String> list = new ArrayList<>();
        for (Channel c : channels) list.add(c.title);
        return list;
    }

    @Test
    public void startsFromTheManifestAndShowsTheServersChannels() throws Exception {
        long from = System.currentTimeMillis() / 1000;
        BookStoreActivity activity = launch();
        // start-up: identity, guest member, app configuration
        assertNotNull(VVPApplication.instance.member);
        // the fresh install's first wake, recorded once the start-up has its member
        int member = VVPApplication.instance.member.id;
        assertTrue("first wake", await(() -> firstWakes(member, from) > 0, WAIT));
        assertEquals(8001, VVPApplication.instance.appInfo.companyId);
        assertEquals(1, server.portal().calls("getPageData"));

        ChannelAdapter adapter = homeAdapter(activity);
        assertTrue("channels", await(() -> adapter.getItemCount() == 3, WAIT));
        assertTrue(titles(adapter.getItems()).contains("Featured series"));
        assertTrue(titles(adapter.getItems()).contains("Categories"));
        RecyclerView rv = (RecyclerView) ((PullRefreshLayout) activity.findViewById(R.id.ptr_rv_home)).getRefreshView();
        assertTrue(rv.getChildCount() > 0);

        // "Featured series" (type 1) as the home page loads it from the database: no books, its series as a big picture
        int position = titles(adapter.getItems()).indexOf("Featured series");
        assertEquals(1, adapter.getItems().get(position).type);
        List<Section> books = adapter.getItems().get(position).sections.get(0).bookList;
        assertTrue(books == null || books.isEmpty());
        assertTrue("row", await(() -> rv.findViewHolderForAdapterPosition(position) instanceof BigHolder
                && ((ViewPager) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.vp_channel)).getChildCount() > 0, WAIT));
        ViewPager pager = rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.vp_channel);
        assertEquals(1, pager.getAdapter().getCount());
        NetworkImageView picture = pager.getChildAt(0).findViewById(R.id.iv_normal_banner);
        java.lang.reflect.Field url = NetworkImageView.class.getDeclaredField("mUrl"); // Volley keeps the address private
        url.setAccessible(true);
        assertTrue(String.valueOf(url.get(picture)), String.valueOf(url.get(picture)).endsWith("covers/s201.png"));
    }

    @Test
    public void tabsSwitchAndTheCatalogListsTheServersCategories() throws Exception {
        BookStoreActivity activity = launch();
        assertEquals(4, activity.getTabCount());
        assertTrue(activity.getTabFragment(0) instanceof HomeFragment);
        Class<?>[] kinds = {ShelfFragment.class, CatalogFragment.class, SearchFragment.class};
        for (int i = 1; i <= 3; i++) {
            activity.selectTab(i);
            int tab = i;
            assertTrue(await(() -> kinds[tab - 1].isInstance(activity.getTabFragment(tab)), WAIT));
            assertTrue(activity.findViewById(R.id.ll_book_store_tabs) != null
                    && ((android.view.ViewGroup) activity.findViewById(R.id.ll_book_store_tabs)).getChildAt(tab).isSelected());
        }

        CatalogFragment catalog = (CatalogFragment) activity.getTabFragment(2);
        assertTrue("categories", await(() -> catalog.getCategories().size() == 3, WAIT));
        Group literature = null;
        for (Group g : catalog.getCategories()) if ("Literature".equals(g.note)) literature = g;
        assertNotNull(literature);
        catalog.onAction(null, literature);
        assertEquals("Poetry", catalog.getSelected().children.get(0).path);
        assertEquals(View.VISIBLE, catalog.getView().findViewById(R.id.rv_catalog_child).getVisibility());
    }

    @Test
    public void pullToRefreshAsksTheServerAgainButAStartWithinTheHourUsesTheKeptPage() throws Exception {
        BookStoreActivity activity = launch();
        ChannelAdapter adapter = homeAdapter(activity);
        assertTrue(await(() -> adapter.getItemCount() == 3, WAIT));
        assertEquals(1, server.portal().calls("getPageData"));

        ((HomeFragment) activity.getTabFragment(0)).onRefresh();
        assertTrue("reloaded", await(() -> server.portal().calls("getPageData") == 2 && !VVPApplication.instance.isRefreshing, WAIT));
        assertEquals(3, adapter.getItemCount());

        BookStoreActivity again = launch();
        assertTrue(await(() -> homeAdapter(again).getItemCount() == 3, WAIT));
        assertEquals(2, server.portal().calls("getPageData"));
    }

    @Test
    public void theShelfListsABookPutOnItAndRemovesIt() throws Exception {
        BookStoreActivity activity = launch();
        assertTrue(await(() -> homeAdapter(activity).getItemCount() == 3, WAIT));
        int member = VVPApplication.instance.member.id;
        // book 105 from the server, kept as a book list keeps it, then put on the shelf
        ServerSession.Reply reply = new ServerSession.Reply();
        ApiClient.requestBookInfo(false, 8001, "c8001demo", "b105poems", 105, "book", reply);
        String detail = reply.await().body;
        MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
        try {
            TertiaryDatabase tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            Section book105 = ApiResponseParser.loadBookDetail(db, tdb, detail, true).section;
            ContentDao.getInstance().saveBooks(db, tdb, new ArrayList<>(java.util.Collections.singletonList(book105)));
            ContentDao.getInstance().addBookAndRecord(db, member, 105, 1);
        } finally {
            MainDatabaseManager.getInstance().release();
            TertiaryDatabaseManager.getInstance().release();
        }
        BroadcastHelper.sendAddCollToBookshelf();

        activity.selectTab(1);
        ShelfFragment shelf = (ShelfFragment) activity.getTabFragment(1);
        assertTrue("listed", await(() -> shelf.getAdapter().getItems().size() == 1, WAIT));
        ItemRecord item = shelf.getAdapter().getItems().get(0);
        assertEquals(105, item.owner.type);
        assertEquals("Pocket Poems", item.owner.cover);

        // a long press on the book shows its Delete, a tap on it takes the book off
        RecyclerView list = shelf.getView().findViewById(R.id.rv_shelf);
        assertTrue(await(() -> list.getChildCount() > 0, WAIT));
        View tile = list.getChildAt(list.getChildCount() - 1);
        assertTrue(tile.performLongClick());
        TextView delete = tile.findViewById(R.id.iv_shelf_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertEquals("Delete", delete.getText().toString());
        delete.performClick();
        assertTrue(shelf.getAdapter().getItems().isEmpty());
        assertTrue("removed", await(() -> {
            MainDatabase d = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                return BookShelfDao.getInstance().existsInShelf(d, 105, 1, member) == 0;
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        }, WAIT));
    }

    @Test
    public void aSearchFindsBooksByKeywordAndKeepsTheKeyword() throws Exception {
        BookStoreActivity activity = launch();
        activity.showSearch("garden", -1);
        SearchFragment search = (SearchFragment) activity.getTabFragment(3);
        assertTrue("found", await(() -> search.getResults().size() == 1, WAIT));
        Section book = search.getResults().get(0);
        assertEquals(102, book.type);
        assertTrue("kept", await(() -> {
            MainDatabase d = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                return ContentDao.getInstance().loadSearchHistory(d).contains("garden");
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        }, WAIT));
    }

    @Test
    public void aPageThatCannotBeLoadedIsReported() throws Exception {
        BookStoreActivity activity = launch();
        assertTrue(await(() -> homeAdapter(activity).getItemCount() == 3, WAIT));
        server.server().close();

        ((HomeFragment) activity.getTabFragment(0)).onRefresh();
        String failed = activity.getString(R.string.bookstore_page_load_failed);
        assertTrue("reported", await(() -> failed.equals(ShadowToast.getTextOfLatestToast()), WAIT));
        assertFalse(VVPApplication.instance.isRefreshing);
        // what the database holds stays on screen
        assertEquals(3, homeAdapter(activity).getItemCount());
    }
}
