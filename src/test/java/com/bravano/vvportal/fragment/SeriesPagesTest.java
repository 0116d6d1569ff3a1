package com.bravano.vvportal.fragment;

import static com.ebookportal.stub.StubServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshLayout;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.net.ServerSession;
import com.bravano.vvportal.recyclerview.adapter.base.ChannelAdapter;
import com.ebookportal.stub.StubServer;
import com.qianhuaz.axvNOY2.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * A tap on the home page's series opens the screen its kind asks for: a series with a page of its own
 * (series_page_id) opens that page of channels, a series of web pages (type 11) its pages. The stand-in
 * server's series 201 is changed to each kind.
 */
@RunWith(RobolectricTestRunner.class)
public class SeriesPagesTest {

    private StubServer server;

    @After
    public void tearDown() throws Exception {
        MoreBookPagingTest.stop(server);
    }

    // the app with the changed series, and the home page's "Featured series" channel that holds it
    private Channel start(MoreBookPagingTest.DataEdit edit, BookStoreActivity[] out) throws Exception {
        server = MoreBookPagingTest.startWith(edit);
        ServerSession.freshApp();
        BookStoreActivity activity = StoreDetailScreensTest.launch();
        out[0] = activity;
        PullRefreshLayout ptr = (PullRefreshLayout) activity.getTabFragment(0).getView().findViewById(R.id.ptr_rv_home);
        ChannelAdapter home = (ChannelAdapter) ((RecyclerView) ptr.getRefreshView()).getAdapter();
        assertTrue("home", await(() -> home.getItems().size() == 3, 60000));
        Channel featured = null;
        for (Channel c : home.getItems()) if ("Featured series".equals(c.title)) featured = c;
        assertNotNull(featured);
        return featured;
    }

    @Test
    public void aSeriesWithAPageOfItsOwnOpensThatPage() throws Exception {
        BookStoreActivity[] a = new BookStoreActivity[1];
        Channel featured = start(data -> {
            data.getJSONArray("series").getJSONObject(0).put("series_page_id", 6);
            // page 6 ("School"): its channel "Courses" lists the series
            JSONObject courses = data.getJSONObject("pages").getJSONObject("6").getJSONArray("channel").getJSONObject(0);
            courses.put("series", new JSONArray().put(201)).put("series_all", "201");
        }, a);
        BookStoreActivity activity = a[0];
        assertEquals(6, featured.sections.get(0).bookCount);

        activity.onPageOpened(featured, featured.sections.get(0), false, 0);
        assertTrue("page", await(() -> StoreDetailScreensTest.shown(activity, SecondaryChannelFragment.class) != null
                && StoreDetailScreensTest.shown(activity, SecondaryChannelFragment.class).getAdapter().getItems().size() == 1, 60000));
        SecondaryChannelFragment page = StoreDetailScreensTest.shown(activity, SecondaryChannelFragment.class);
        assertEquals(6, page.getPageDataId());
        assertEquals("Courses", page.getAdapter().getItems().get(0).title);
        assertEquals(2, server.portal().calls("getPageData"));
    }

    @Test
    public void aSeriesOfWebPagesShowsItsPage() throws Exception {
        BookStoreActivity[] a = new BookStoreActivity[1];
        Channel featured = start(data -> data.getJSONArray("series").getJSONObject(0).put("series_type_id", 11), a);
        BookStoreActivity activity = a[0];

        activity.onPageOpened(featured, featured.sections.get(0), false, 0);
        assertTrue("web", await(() -> StoreDetailScreensTest.shown(activity, WebUrlDetailFragment.class) != null, 60000));
        WebUrlDetailFragment web = StoreDetailScreensTest.shown(activity, WebUrlDetailFragment.class);
        assertEquals(1, web.getAdapter().getItemCount());
        // a series of one page shows it at once
        assertEquals(View.VISIBLE, web.getWebView().getVisibility());
        assertEquals("http://api.ebookportal.example/oss/html/daily.html", Shadows.shadowOf(web.getWebView()).getLastLoadedUrl());
    }
}
