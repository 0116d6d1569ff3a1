package com.bravano.vvportal.activity;

import static com.ebookportal.stub.StubServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.fragment.BookDetailFragment;
import com.bravano.vvportal.helper2.PageDataWorker;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ServerSession;
import com.ebookportal.stub.StubServerRule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The book-set screen lists the book sets (channels of page 5) the database keeps from the server, and a book of
 * a set opens its detail over the list.
 */
@RunWith(RobolectricTestRunner.class)
public class BookSetActivityTest {

    @Rule
    public final StubServerRule server = new StubServerRule();

    @Before
    public void setUp() throws Exception {
        ServerSession.freshApp();
        ServerSession.startUp();
    }

    @Test
    public void listsTheKeptBookSetsAndABookTapOpensItsDetail() throws Exception {
        // the server's store page kept as page 5, the way a page list fragment keeps a page
        ServerSession.Reply reply = new ServerSession.Reply();
        ApiClient.requestPageData("book_set", "3", VVPApplication.instance.appInfo.appId, reply);
        reply.await();
        ServerSession.Broadcasts done = ServerSession.Broadcasts.listen("page_data_success_book_set");
        PageDataWorker.getInstance().loadPageData(reply.body, -1, 5, VVPApplication.instance.appInfo.appId, "_book_set");
        done.next(15000);
        done.stop();

        ActivityController<BookSetActivity> controller = Robolectric.buildActivity(BookSetActivity.class).setup();
        BookSetActivity activity = controller.get();
        assertTrue("sets", await(() -> !activity.getAdapter().getItems().isEmpty(), 30000));
        Channel featured = null;
        for (Channel c : activity.getAdapter().getItems()) if ("Featured series".equals(c.title)) featured = c;
        assertNotNull(featured);

        // a book of the set's series, as its row hands it on
        Section book = new Section();
        book.type = Integer.parseInt(featured.sections.get(0).bookIds.get(0));
        activity.onBookClick(book);
        assertTrue("detail", await(() -> shownDetail(activity) != null && shownDetail(activity).getCatalog() != null, 30000));
        assertEquals(1, server.portal().calls("getBookInfo"));
        assertEquals(book.type, shownDetail(activity).getCatalog().section.type);
        controller.pause().stop().destroy();
    }

    private static BookDetailFragment shownDetail(BookSetActivity activity) {
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof BookDetailFragment) return (BookDetailFragment) f;
        }
        return null;
    }
}
