package com.bravano.vvportal.recyclerview.adapter.base;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.recyclerview.viewholder.BigBookHolder;
import com.bravano.vvportal.recyclerview.viewholder.BigHolder;
import com.bravano.vvportal.recyclerview.viewholder.ChannelNoneHolder;
import com.bravano.vvportal.recyclerview.viewholder.ChannelNormalHolder;
import com.bravano.vvportal.recyclerview.viewholder.ChannelSpecialColumnHolder;
import com.bravano.vvportal.recyclerview.viewholder.ImgListGridHolder;
import com.bravano.vvportal.recyclerview.viewholder.ImgListHolder;
import com.bravano.vvportal.recyclerview.viewholder.ImgListLeftHolder;
import com.bravano.vvportal.recyclerview.viewholder.ImgListRightHolder;
import com.bravano.vvportal.recyclerview.viewholder.JournalHolder;
import com.bravano.vvportal.recyclerview.viewholder.MicroHolder;
import com.bravano.vvportal.recyclerview.viewholder.NewsHolder;
import com.bravano.vvportal.recyclerview.viewholder.NormalSmallBookHolder;
import com.bravano.vvportal.recyclerview.viewholder.NormalSmallCoverHolder;
import com.bravano.vvportal.recyclerview.viewholder.RecEqualHolder;
import com.bravano.vvportal.recyclerview.viewholder.RecSeparateHolder;
import com.bravano.vvportal.recyclerview.viewholder.SliderHolder;
import com.bravano.vvportal.transfer.BookHolder;
import com.bravano.vvportal.transfer.ChannelBook;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.bravano.vvportal.recyclerview.adapter.base.ChannelRows.book;
import static com.bravano.vvportal.recyclerview.adapter.base.ChannelRows.books;
import static com.bravano.vvportal.recyclerview.adapter.base.ChannelRows.channel;
import static com.bravano.vvportal.recyclerview.adapter.base.ChannelRows.news;
import static com.bravano.vvportal.recyclerview.adapter.base.ChannelRows.series;
import static com.bravano.vvportal.recyclerview.adapter.base.ChannelRows.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Every kind of channel row, from the server's page data through ChannelAdapter to what it shows and hands on. */
@RunWith(RobolectricTestRunner.class)
public class ChannelRowsTest {

    private final List<Object> posted = new ArrayList<>();
    private ChannelRows rows;

    @Before
    public void page() {
        rows = new ChannelRows(1);
        // the taps here follow each other faster than a person taps
        VVPApplication.instance.longClickInterval = 0;
        EventBus.getDefault().register(this);
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(BookHolder event) {
        posted.add(event);
    }

    @Subscribe
    public void onEvent(ChannelBook event) {
        posted.add(event);
    }

    @Test
    public void pagedRowsShowTheFirstPageOfTheirSeriesAndKeepTheirPage() throws Exception {
        rows.showFromDatabase(channel(301, 1, "Big pictures", series(201, "S1", books("Atlas"), null), series(207, "S7", null, null),
                        series(208, "S8", null, null)),
                channel(302, 12, "Big books", series(202, "S2", books("Atlas", "Garden"), null)),
                channel(303, 6, "Grid", series(203, "S3", books("Atlas"), null)),
                channel(304, 7, "Small list", series(204, "S4", books("Atlas"), null)),
                channel(305, 8, "Left picture", series(205, "S5", books("Atlas"), null)),
                channel(306, 9, "Right picture", series(206, "S6", books("Atlas"), null)));

        Class<?>[] kinds = {BigHolder.class, BigBookHolder.class, ImgListGridHolder.class, ImgListHolder.class,
                ImgListLeftHolder.class, ImgListRightHolder.class};
        String[] titles = {"Big pictures", "Big books", "Grid", "Small list", "Left picture", "Right picture"};
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(kinds[i], rows.holder(i).getClass());
            List<String> shown = texts(rows.row(i));
            assertEquals(titles[i], shown.get(0));
            // the big-picture row shows the channel's series, not their books (the database loads none for it)
            assertEquals(titles[i] + " " + shown, i != 0, shown.contains("Atlas"));
        }
        // big pictures, two a line, one line a page: the third series is on the next page; a tap opens the series
        ViewPager pager = rows.row(0).findViewById(R.id.vp_channel);
        assertEquals(2, pager.getAdapter().getCount());
        View picture = shownImage(pager);
        assertEquals(rows.activity.getResources().getDimensionPixelSize(R.dimen.iv_big_img_h), picture.getHeight());
        picture.performClick();
        assertTrue(rows.calls.toString(), rows.calls.contains("series 201 at 0"));
        // the series' own picture stands on its side only
        assertEquals(View.VISIBLE, rows.row(4).findViewById(R.id.iv_channel_img_list_left).getVisibility());
        assertEquals(View.GONE, rows.row(4).findViewById(R.id.iv_channel_img_list_right).getVisibility());
        assertEquals(View.VISIBLE, rows.row(5).findViewById(R.id.iv_channel_img_list_right).getVisibility());
        rows.row(5).findViewById(R.id.iv_channel_img_list_right).performClick();
        assertTrue(rows.calls.contains("series 206 at 0"));

        assertTrue(ChannelRows.tap(rows.row(1), "Garden"));
        assertTrue(rows.calls.contains("book 101"));

        // the page a row shows is kept by the host and shown again when the row is bound again
        pager.setCurrentItem(1, false);
        assertEquals(1, rows.pagePositions.get(0));
        rows.adapter.notifyItemChanged(0);
        rows.layout();
        pager = rows.row(0).findViewById(R.id.vp_channel);
        assertEquals(1, pager.getCurrentItem());
        shownImage(pager).performClick();
        assertTrue(rows.calls.toString(), rows.calls.contains("series 208 at 2"));
    }

    @Test
    public void bannerCategoryMicroAndCardRowsHandOnWhatIsTapped() throws Exception {
        JSONObject categories = channel(310, 16, "Categories");
        categories.put("cat", new JSONObject().put("display_style", 1).put("category", new JSONArray()
                .put(new JSONObject().put("category_id", 11).put("category_text", "Geography").put("book_count", 1).put("open_book_count", 1)
                        .put("child", new JSONArray()))
                .put(new JSONObject().put("category_id", 12).put("category_text", "Literature").put("book_count", 2).put("open_book_count", 2)
                        .put("child", new JSONArray().put(new JSONObject().put("category_id", 121).put("category_text", "Poetry")
                                .put("book_count", 1).put("open_book_count", 1))))));
        JSONObject separate = channel(314, 14, "Picks", series(214, "S14", books("Atlas", "Garden", "Harbour"), null));
        JSONObject equal = channel(315, 14, "Equal picks", series(215, "S15", books("Atlas", "Garden"), null)).put("show_style", 2);
        separate.put("show_style", 0);
        rows.showFromDatabase(channel(311, 3, "Banners", series(211, "S11", null, null), series(212, "S12", null, null)),
                channel(316, 2, "Small banners", series(216, "S16", null, null)),
                categories,
                channel(317, 11, "Micro", series(217, "Herbs", null, null), series(218, "Spices", null, null)),
                separate, equal);

        assertEquals(ChannelNormalHolder.class, rows.holder(0).getClass());
        firstImage(rows.row(0)).performClick();
        assertTrue(rows.calls.toString(), rows.calls.contains("series 211 at 0"));
        assertEquals(NormalSmallBookHolder.class, rows.holder(1).getClass());

        // categories as pictures (what the server's category data sets), then as lines with their sub-categories
        assertEquals(NormalSmallCoverHolder.class, rows.holder(2).getClass());
        List<String> shown = texts(rows.row(2));
        assertTrue(shown.toString(), shown.contains("Geography") && shown.contains("Literature"));
        assertTrue(ChannelRows.tap(rows.row(2), "Geography"));
        assertTrue(rows.calls.toString(), rows.calls.contains("category Geography"));
        VVPApplication.instance.appInfo.categoryType = 1;
        rows.adapter.notifyItemChanged(2);
        rows.layout();
        assertTrue(texts(rows.row(2)).contains("Poetry"));
        assertTrue(ChannelRows.tap(rows.row(2), "Poetry"));
        assertTrue(rows.calls.toString(), rows.calls.contains("category Literature 121 Poetry"));

        assertEquals(MicroHolder.class, rows.holder(3).getClass());
        assertTrue(texts(rows.row(3)).containsAll(java.util.Arrays.asList("Herbs", "Spices")));
        assertTrue(ChannelRows.tap(rows.row(3), "Spices"));
        assertTrue(rows.calls.contains("series 218 at 1"));

        assertEquals(RecSeparateHolder.class, rows.holder(4).getClass());
        assertEquals(RecEqualHolder.class, rows.holder(5).getClass());
        rows.row(4).findViewById(R.id.iv_rec_right_bottom).performClick();
        assertTrue(rows.calls.contains("book 102"));
        // two books: the third equal card stays empty
        assertEquals(View.INVISIBLE, rows.row(5).findViewById(R.id.iv_rec_equal_third).getVisibility());
    }

    @Test
    public void sliderNewsJournalAndColumnRows() throws Exception {
        JSONArray webs = new JSONArray().put(news(501, "Fair opens", "The book fair opens.")).put(news(502, "New titles", "Ten new titles."));
        JSONObject column = channel(321, 21, "Column", series(221, "S21", new JSONArray()
                .put(book(100, "Atlas", 1, false)).put(book(101, "Garden", 1, false)), null));
        rows.showFromDatabase(channel(318, 4, "Slider", series(218, "S18", books("Atlas", "Garden"), null)),
                channel(319, 13, "News", series(219, "S19", null, webs)),
                channel(320, 15, "Journal", series(220, "S20", null, webs)),
                column,
                channel(322, 99, "Unknown", series(222, "S22", null, null)));

        assertEquals(SliderHolder.class, rows.holder(0).getClass());
        ((ViewGroup) rows.row(0)).getChildAt(0).performClick();
        assertTrue(rows.calls.toString(), rows.calls.contains("slide 100"));

        // one news a page (channel_show_num 1); the others are behind "More"
        assertEquals(NewsHolder.class, rows.holder(1).getClass());
        List<String> news = texts(rows.row(1));
        assertTrue(news.toString(), news.contains("Fair opens") && news.contains("The book fair opens.") && !news.contains("New titles"));
        assertTrue(ChannelRows.tap(rows.row(1), "More"));
        assertTrue(rows.calls.contains("more 319"));
        assertTrue(ChannelRows.tap(rows.row(1), "Fair opens"));
        assertEquals("Fair opens", ((BookHolder) posted.get(0)).book.title);

        assertEquals(JournalHolder.class, rows.holder(2).getClass());
        assertTrue(texts(rows.row(2)).contains("Fair opens"));
        ((ViewPager) rows.row(2).findViewById(R.id.vp_channel_journal)).setCurrentItem(1, false);
        assertTrue(rows.calls.contains("pageSelected 1 true"));

        assertEquals(ChannelSpecialColumnHolder.class, rows.holder(3).getClass());
        List<String> columnTexts = texts(rows.row(3));
        assertTrue(columnTexts.toString(), columnTexts.contains("Atlas") && !columnTexts.contains("Garden") && columnTexts.contains("More"));
        assertTrue(ChannelRows.tap(rows.row(3), "Atlas"));
        assertEquals(100, ((ChannelBook) posted.get(1)).book.type);

        assertEquals(ChannelNoneHolder.class, rows.holder(4).getClass());
    }

    @Test
    public void aPageWithoutChannelsShowsTheEmptyRow() throws Exception {
        rows.showFromDatabase();
        assertEquals(1, rows.adapter.getItemCount());
        assertTrue(rows.holder(0) instanceof ChannelNoneHolder);
        assertEquals("Nothing here yet", texts(rows.row(0)).get(0));
    }

    // the first picture of the page a pager shows
    private static View shownImage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return firstImage(pager.getChildAt(i));
        }
        return null;
    }

    private static View firstImage(View v) {
        if (v instanceof NetworkImageView && v.getVisibility() == View.VISIBLE) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = firstImage(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
