package com.bravano.vvportal.fragment;

import static com.ebookportal.stub.StubServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.net.ServerSession;
import com.ebookportal.stub.StubServer;
import com.qianhuaz.axvNOY2.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A category's books a page at a time (MoreBookFragment, opened by a category row's tap): the stand-in server
 * holds 25 books of category 14, 20 a page; the first page replaces the list, the next is appended, and an
 * empty page ends the paging.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreBookPagingTest {

    private static final String[] PROXY = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = startWith(data -> {
            JSONArray books = data.getJSONArray("books");
            JSONObject model = books.getJSONObject(0);
            for (int i = 0; i < 25; i++) {
                JSONObject b = new JSONObject(model.toString());
                b.put("book_id", 1400 + i).put("book_identifier", "b" + (1400 + i)).put("book_name", "Atlas " + i)
                        .put("category_id", 14).put("category_text", "Atlases");
                books.put(b);
            }
        });
        ServerSession.freshApp();
    }

    interface DataEdit {
        void edit(JSONObject data) throws Exception;
    }

    /** The stand-in server on a copy of its data changed by the test, made the JVM's proxy. */
    static StubServer startWith(DataEdit edit) throws Exception {
        File dir = Files.createTempDirectory("portal").toFile();
        JSONObject data = new JSONObject(new String(Files.readAllBytes(
                new File(StubServer.DEFAULT_DATA, "portal.json").toPath()), StandardCharsets.UTF_8));
        edit.edit(data);
        Files.write(new File(dir, "portal.json").toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        StubServer server = new StubServer(0, dir);
        for (int i = 0; i < PROXY.length; i += 2) {
            System.setProperty(PROXY[i], "127.0.0.1");
            System.setProperty(PROXY[i + 1], String.valueOf(server.port()));
        }
        return server;
    }

    static void stop(StubServer server) throws Exception {
        StoreDetailScreensTest.closeAll();
        for (String p : PROXY) System.clearProperty(p);
        server.close();
    }

    @After
    public void tearDown() throws Exception {
        stop(server);
    }

    @Test
    public void theFirstPageReplacesTheNextIsAppendedAndAnEmptyOneEndsThePaging() throws Exception {
        BookStoreActivity activity = StoreDetailScreensTest.launch();
        activity.onItemOpened(14, "Atlases", 2, "c14", -1, null, null);
        assertTrue("page 1", await(() -> StoreDetailScreensTest.shown(activity, MoreBookFragment.class) != null
                && StoreDetailScreensTest.shown(activity, MoreBookFragment.class).getPage() == 1, 60000));
        MoreBookFragment more = StoreDetailScreensTest.shown(activity, MoreBookFragment.class);
        assertEquals(20, more.getAdapter().getItemCount());
        assertEquals("Atlas 0", more.getAdapter().getBooks().get(0).cover);

        more.loadMore();
        assertTrue("page 2", await(() -> more.getPage() == 2, 60000));
        assertEquals(25, more.getAdapter().getItemCount());
        assertEquals("Atlas 24", more.getAdapter().getBooks().get(24).cover);

        more.loadMore();
        assertTrue("page 3", await(() -> more.getPage() == 3, 60000));
        assertEquals(25, more.getAdapter().getItemCount());
        more.loadMore();
        await(() -> false, 300);
        assertEquals(3, server.portal().calls("getCategoryBook"));
        assertEquals(android.view.View.GONE, more.getView().findViewById(R.id.tv_more_book_none).getVisibility());
    }
}
