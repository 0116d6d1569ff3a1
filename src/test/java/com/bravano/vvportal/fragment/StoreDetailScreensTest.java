package com.bravano.vvportal.fragment;

import static com.ebookportal.stub.StubServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshLayout;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Group;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.net.ServerSession;
import com.bravano.vvportal.recyclerview.adapter.base.ChannelAdapter;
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

import java.util.ArrayList;
import java.util.List;

/**
 * The store's detail screens, opened over the tabs the way the app opens them (a tap the channel rows, the
 * catalog or the search hand to the activity), showing what the stand-in server holds.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreDetailScreensTest {

    private static final long WAIT = 60000;

    @Rule
    public final StubServerRule server = new StubServerRule();

    @Before
    public void setUp() throws Exception {
        ServerSession.freshApp();
    }

    @After
    public void tearDown() {
        closeAll();
    }

    private static final List<ActivityController<BookStoreActivity>> started = new ArrayList<>();

    // the screens' receivers are kept by the process-wide LocalBroadcastManager: close what a test started
    static void closeAll() {
        for (ActivityController<BookStoreActivity> c : started) c.pause().stop().destroy();
        started.clear();
    }

    static BookStoreActivity launch() throws Exception {
        VVPApplication app = VVPApplication.instance;
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<BookStoreActivity> controller = Robolectric.buildActivity(BookStoreActivity.class, intent).setup();
        started.add(controller);
        BookStoreActivity activity = controller.get();
        assertTrue("tabs", await(() -> activity.getTabCount() > 0 && activity.getTabFragment(0) != null
                && activity.getTabFragment(0).getView() != null, WAIT));
        return activity;
    }

    static <T extends Fragment> T shown(Activity activity, Class<T> kind) {
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (kind.isInstance(f) && f.getView() != null) return kind.cast(f);
        }
        return null;
    }

    private static <T extends Fragment> T shown(Fragment parent, Class<T> kind) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (kind.isInstance(f) && f.getView() != null) return kind.cast(f);
        }
        return null;
    }

    private static List<Channel> homeChannels(BookStoreActivity activity) throws Exception {
        PullRefreshLayout ptr = (PullRefreshLayout) activity.getTabFragment(0).getView().findViewById(R.id.ptr_rv_home);
        ChannelAdapter adapter = (ChannelAdapter) ((RecyclerView) ptr.getRefreshView()).getAdapter();
        assertTrue("channels", await(() -> adapter.getItemCount() == 3, WAIT));
        return adapter.getItems();
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static List<Integer> ids(List<Section> books) {
        List<Integer> list = new ArrayList<>();
        for (Section b : books) list.add(b.type);
        return list;
    }

    @Test
    public void aSearchResultTapOpensTheBooksDetailFromTheServer() throws Exception {
        BookStoreActivity activity = launch();
        activity.showSearch("garden", -1);
        SearchFragment search = (SearchFragment) activity.getTabFragment(activity.getTabCount() - 1);
        assertTrue("found", await(() -> search.getResults().size() == 1, WAIT));

        search.onBookDownloaded(search.getResults().get(0));
        assertTrue("detail", await(() -> shown(activity, BookDetailFragment.class) != null
                && shown(activity, BookDetailFragment.class).getCatalog() != null, WAIT));
        BookDetailFragment detail = shown(activity, BookDetailFragment.class);
        assertEquals(102, detail.getCatalog().section.type);
        assertEquals("Night Garden", text(detail, R.id.tv_book_detail_name));
        assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.ll_book_detail_content).getVisibility());
        assertEquals(1, server.portal().calls("getBookInfo"));
        // the other book of its category, on a page of the related books (PackageFragment)
        assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.ll_book_detail_relevant).getVisibility());
        assertTrue("related", await(() -> shown(detail, PackageFragment.class) != null, WAIT));
        assertEquals(java.util.Collections.singletonList(105), ids(shown(detail, PackageFragment.class).getBooks()));

        // the return closes it
        activity.onRefresh();
        assertTrue(await(() -> shown(activity, BookDetailFragment.class) == null, WAIT));
    }

    @Test
    public void aSeriesTapOnTheHomePageOpensItsDetailWithItsBooks() throws Exception {
        BookStoreActivity activity = launch();
        Channel featured = null;
        for (Channel c : homeChannels(activity)) if ("Featured series".equals(c.title)) featured = c;
        assertNotNull(featured);
        Series series = featured.sections.get(0);

        activity.onPageOpened(featured, series, false, 0);
        assertTrue("series", await(() -> shown(activity, SeriesDetailFragment.class) != null
                && shown(activity, SeriesDetailFragment.class).getSeries() != null, WAIT));
        SeriesDetailFragment detail = shown(activity, SeriesDetailFragment.class);
        assertEquals("Poetry Shelf", detail.getSeries().series.cover);
        // the head and the two books of the series
        assertEquals(3, detail.getAdapter().getItemCount());
        assertEquals(1, server.portal().calls("getSeriesInfo"));
    }

    @Test
    public void aCategoryOfTheCatalogOpensItsBooks() throws Exception {
        BookStoreActivity activity = launch();
        activity.selectTab(2);
        CatalogFragment catalog = (CatalogFragment) activity.getTabFragment(2);
        assertTrue("categories", await(() -> catalog != null && catalog.getCategories().size() == 3, WAIT));
        Group geography = null;
        for (Group g : catalog.getCategories()) if ("Geography".equals(g.note)) geography = g;
        assertNotNull(geography);

        catalog.onAction(null, geography);
        assertTrue("books", await(() -> shown(activity, CategoryDetailFragment.class) != null
                && !shown(activity, CategoryDetailFragment.class).getBooks().isEmpty(), WAIT));
        // book 104 of the category is off line on the server
        assertEquals(java.util.Arrays.asList(101, 108), ids(shown(activity, CategoryDetailFragment.class).getBooks()));
    }

    @Test
    public void aSearchThatFindsNothingSaysSo() throws Exception {
        BookStoreActivity activity = launch();
        // the search of a channel's own page (SecondaryChannelFragment's title bar)
        activity.onSecondarySearch("zebra", 3);
        assertTrue("asked", await(() -> server.portal().calls("searchByKeyWord") == 1
                && shown(activity, SearchFragment2.class) != null
                && shown(activity, SearchFragment2.class).getView().findViewById(R.id.tv_search2_none).getVisibility() == View.VISIBLE, WAIT));
        SearchFragment2 search = shown(activity, SearchFragment2.class);
        assertTrue(search.getResults().isEmpty());
        assertEquals(activity.getString(R.string.detail_search_none, "zebra"), text(search, R.id.tv_search2_none));
    }

    @Test
    public void aBookOfASpecialColumnOpensTheColumnsDetail() throws Exception {
        BookStoreActivity activity = launch();
        Channel featured = homeChannels(activity).get(0);
        Section course = new Section();
        course.type = 103;
        course.columns = 4;
        // what SpecialColumnImgHolder / SpecialColumnListHolder post on a tap
        org.greenrobot.eventbus.EventBus.getDefault().post(new com.bravano.vvportal.transfer.ChannelBook(featured, course));

        assertTrue("column", await(() -> shown(activity, SpecialDetailFragment.class) != null
                && shown(activity, SpecialDetailFragment.class).getColumn() != null, WAIT));
        assertEquals("Listening Lab", shown(activity, SpecialDetailFragment.class).getColumn().cover);
    }
}
