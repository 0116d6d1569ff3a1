package com.bravano.vvportal.recyclerview.adapter.base;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.listener.ActionListener;
import com.bravano.vvportal.listener.BookSelectListener;
import com.bravano.vvportal.listener.ItemActionListener;
import com.bravano.vvportal.listener.ItemOpenListener;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.listener.ProgressListener;
import com.bravano.vvportal.model.BookData;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Group;
import com.bravano.vvportal.model.Member;
import com.bravano.vvportal.model.PeriodGoods;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.net.ApiResponseParser;
import com.bravano.vvportal.recyclerview.adapter.BookSetListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Channels of a page as the server sends them, parsed by ApiResponseParser, shown through the real
 * ChannelAdapter (BookSetListAdapter) in a list; records what the rows hand to the host's listeners.
 */
final class ChannelRows implements ProgressListener, PageListener, ItemOpenListener, ItemActionListener, ActionListener,
        BookSelectListener {

    static final int PAGE_ID = 1530151114;

    final Activity activity;
    final RecyclerView list;
    final BookSetListAdapter adapter;
    final SparseIntArray pagePositions = new SparseIntArray();
    final List<String> calls = new ArrayList<>();

    ChannelRows(int memberType) {
        VVPApplication.instance.member = new Member(77, memberType, 0, 0L, 0, "u77", "t", "Reader", "acc", "", "", "", 0, 1, 0L);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new BookSetListAdapter(PAGE_ID, activity, pagePositions, this, this, this, this, this, this);
        list.setAdapter(adapter);
        // tall enough for every row of a test page to be laid out
        activity.setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20000));
    }

    /** Parses the page's channels as the server sends them and shows them. */
    List<Channel> show(JSONObject... channels) throws JSONException {
        return show(false, channels);
    }

    /**
     * Keeps the page's channels as the server sends them and shows them as the home page loads them back from
     * the database (ContentDao, highest channel_order first), in the order given.
     */
    List<Channel> showFromDatabase(JSONObject... channels) throws JSONException {
        return show(true, channels);
    }

    private List<Channel> show(boolean fromDatabase, JSONObject... channels) throws JSONException {
        JSONObject page = new JSONObject().put("status", 1).put("page_name", "Store").put("rel_page_name", "Store")
                .put("channel", new JSONArray());
        for (int i = 0; i < channels.length; i++) {
            page.getJSONArray("channel").put(channels[i].put("channel_order", channels.length - i));
        }
        MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
        TertiaryDatabase tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        ArrayList<Channel> parsed;
        try {
            parsed = new ArrayList<>(ApiResponseParser.loadChannels(db, tdb, page.toString(), -1, 3, PAGE_ID, 0, "").second);
            // the app keeps what the member bought from the server's record list (not from the pages' "payed")
            ApiResponseParser.loadBookRecords(db, new JSONObject().put("status", 1).put("record", records(channels)).toString(),
                    VVPApplication.instance.member.id);
            if (fromDatabase) parsed = ContentDao.getInstance().loadChannelsByLocationApp(db, tdb, 3, PAGE_ID);
        } finally {
            TertiaryDatabaseManager.getInstance().release();
            MainDatabaseManager.getInstance().release();
        }
        adapter.setBookSets(parsed, true);
        layout();
        return parsed;
    }

    void layout() {
        for (int i = 0; i < 3; i++) {
            list.requestLayout();
            shadowOf(getMainLooper()).idle();
        }
    }

    View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    RecyclerView.ViewHolder holder(int position) {
        return list.findViewHolderForAdapterPosition(position);
    }

    // ---- what the server sends

    static JSONObject channel(int id, int type, String name, JSONObject... series) throws JSONException {
        JSONArray seriesJA = new JSONArray();
        StringBuilder seriesAll = new StringBuilder();
        for (JSONObject s : series) {
            seriesJA.put(s);
            seriesAll.append(seriesAll.length() == 0 ? "" : ",").append(s.getInt("series_id"));
        }
        return new JSONObject().put("channel_id", id).put("company_id", 8001).put("company_identifier", "c8001demo")
                .put("app_identifier", "a" + PAGE_ID).put("channel_type_id", type).put("channel_name", name)
                .put("channel_show_type", 1).put("channel_show_in_client", 2).put("channel_order", id)
                .put("channel_identifier", "ch" + id).put("series_all", seriesAll.toString()).put("channel_show_num", 1)
                .put("second_channel_name", "")
                .put("show_style", 1).put("series", seriesJA).put("group", new JSONArray()).put("comp", new JSONArray());
    }

    /** A series of books (type 7), or of web pages (type 11) when webs are given; each web names its series. */
    static JSONObject series(int id, String name, JSONArray books, JSONArray webs) throws JSONException {
        JSONArray own = new JSONArray();
        for (int i = 0; webs != null && i < webs.length(); i++) {
            own.put(new JSONObject(webs.getJSONObject(i).toString()).put("series_id", id).put("web_order", i + 1));
        }
        return new JSONObject().put("series_id", id).put("series_identifier", "s" + id).put("company_id", 8001)
                .put("company_identifier", "c8001demo").put("series_name", name).put("series_type_id", webs == null ? 7 : 11)
                .put("series_cover_pad_y_url", "covers/s" + id + ".png").put("book", books == null ? new JSONArray() : books)
                .put("web", own).put("period_e_book", new JSONArray());
    }

    /** A book; charge 1 free, 2 members, 3 paid; bought = the server reports a paid order for it. */
    static JSONObject book(int id, String name, int charge, boolean bought) throws JSONException {
        JSONArray periods = new JSONArray().put(new JSONObject().put("id", 9000 + id).put("item_id", id).put("item_type", 1)
                .put("is_active", 1).put("use_period_status", 0).put("payed", bought ? 2 : 1));
        return new JSONObject().put("book_id", id).put("book_identifier", "b" + id).put("company_id", 8001)
                .put("company_identifier", "c8001demo").put("book_name", name).put("book_author", "Author " + id)
                .put("book_charge", charge).put("book_type", 0).put("book_cover_url", "covers/" + id + ".png")
                .put("book_real_price", charge == 3 ? 9.9 : 0).put("book_page", 12).put("period_e_book", periods);
    }

    // the server's purchase records of the books marked bought
    private static JSONArray records(JSONObject... channels) throws JSONException {
        JSONArray records = new JSONArray();
        for (JSONObject channel : channels) {
            for (int s = 0; s < channel.getJSONArray("series").length(); s++) {
                JSONArray books = channel.getJSONArray("series").getJSONObject(s).getJSONArray("book");
                for (int b = 0; b < books.length(); b++) {
                    JSONObject book = books.getJSONObject(b);
                    JSONObject period = book.getJSONArray("period_e_book").getJSONObject(0);
                    if (period.getInt("payed") != 2) continue;
                    records.put(new JSONObject().put("item_buy_company_id", VVPApplication.instance.appInfo.companyId)
                            .put("item_id", book.getInt("book_id")).put("item_identifier", book.getString("book_identifier"))
                            .put("item_company_id", 8001).put("item_company_identifier", "c8001demo").put("item_type", 1)
                            .put("item_name", book.getString("book_name")).put("item_cover", book.getString("book_cover_url"))
                            .put("item_author", book.getString("book_author")).put("item_buy_time", 1700000000L)
                            .put("item_book_type", book.getInt("book_type")).put("item_buy_period_id", period.getInt("id"))
                            .put("item_valid_status", 0).put("item_is_active", 1));
                }
            }
        }
        return records;
    }

    static JSONArray books(String... names) throws JSONException {
        JSONArray ja = new JSONArray();
        for (int i = 0; i < names.length; i++) ja.put(book(100 + i, names[i], 1, false));
        return ja;
    }

    static JSONObject news(int id, String title, String summary) throws JSONException {
        return new JSONObject().put("id", id).put("web_service_type", 6).put("web_service_id", id).put("cmn_title", title)
                .put("cmn_describe", summary).put("web_expand_status", 1).put("web_create", 1700000000L);
    }

    // ---- what is on screen

    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    static boolean tap(View root, String text) {
        View v = find(root, text);
        while (v != null && !v.hasOnClickListeners()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return v != null && v.performClick();
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    // ---- the host's listeners

    @Override
    public void onProgressChanged(int page, int position) {
        pagePositions.put(position, page);
    }

    @Override
    public void onPageSelected(int pageIndex, boolean last) {
        calls.add("pageSelected " + pageIndex + " " + last);
    }

    @Override
    public void onDataLoaded() {
        calls.add("login");
    }

    @Override
    public void onBookListUpdated(int id, int kind, int goodsType, String cover, String url, String title, int payType,
                                  String summary, ArrayList<PeriodGoods> goods, String author, String seriesTitle) {
        calls.add("buy " + id + " goods " + goods.size());
    }

    @Override
    public void onPageRefreshed(Channel channel, Series series, boolean isEditing, int groupIndex) {
    }

    @Override
    public void onBookClick(Section book) {
        calls.add("book " + book.type);
    }

    @Override
    public void onPageOpened(Channel channel, Series series, boolean isEditing, int groupIndex) {
        calls.add("series " + (series == null ? "-" : series.type) + " at " + groupIndex);
    }

    @Override
    public void onPageClosed(Channel channel, Series series) {
    }

    @Override
    public void onItemOpened(int id, String name, int type, String code, int childId, String childName, Channel channel) {
        calls.add("category " + name + " " + childId + " " + childName);
    }

    @Override
    public boolean canEdit(BookData book) {
        return false;
    }

    @Override
    public boolean canDownload(BookData book) {
        return false;
    }

    @Override
    public void onItemClick(Channel channel) {
        calls.add("more " + channel.channelId);
    }

    @Override
    public void onItemDelete(BookData book) {
    }

    @Override
    public void onAction(Channel channel, Group group) {
        calls.add("category " + group.note);
    }

    @Override
    public void onBookSelected(Section book) {
        calls.add("slide " + book.type);
    }
}
