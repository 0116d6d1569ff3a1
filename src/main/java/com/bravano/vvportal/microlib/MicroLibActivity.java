package com.bravano.vvportal.microlib;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.listener.RefreshListener;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.microlib.dao.KeywordDao;
import com.bravano.vvportal.microlib.db.ChannelRepository;
import com.bravano.vvportal.microlib.event.CacheFlag;
import com.bravano.vvportal.microlib.event.CacheSource;
import com.bravano.vvportal.microlib.event.CacheWrapper;
import com.bravano.vvportal.microlib.event.ItemWrapper;
import com.bravano.vvportal.microlib.event.PageList;
import com.bravano.vvportal.microlib.favorite.FavoriteFragment;
import com.bravano.vvportal.microlib.group.GroupFragment;
import com.bravano.vvportal.microlib.item.ItemFragment;
import com.bravano.vvportal.microlib.model.PageInfo;
import com.bravano.vvportal.microlib.search.SearchFragment;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.PeriodGoods;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ApiResponseParser;
import com.bravano.vvportal.net.ResponseCallback;
import com.bravano.vvportal.recyclerview.adapter.MicroLibAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The micro library (item type 11): its channels with their groups, from ml.db and the server's MicroLibData
 * actions, shown by ChannelAdapter's rows. Groups, items, search and favourites open as pages in the container
 * above the channel list.
 */
public class MicroLibActivity extends BaseActivity implements RefreshListener, PageListener {

    private static final String TAG = "MicroLibActivity";

    // X-F ids of getPageData / getHotWordData, kept with the time of the last call (1 hour cache)
    public static final int API_PAGE_DATA = 72947;
    public static final int API_HOT_WORD = 72948;
    // the library's home page; its channels are stored under location 1
    public static final int PAGE_TYPE = 1;
    public static final int PAGE_ID = 0;

    private int libraryId;
    private String libraryIdentifier;
    private int companyId;
    private boolean isPure;

    private MicroLibAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_micro_lib);

        isPure = getIntent().getBooleanExtra("IS_PURE", false);
        libraryId = getIntent().getIntExtra("KEY_MICRO_LIB_BOOK_ID", getIntent().getIntExtra("KEY_BOOK_ID", -1));
        libraryIdentifier = getIntent().getStringExtra("KEY_MICRO_LIB_BOOK_IDF");
        companyId = getIntent().getIntExtra("KEY_MICRO_LIB_BOOK_CID", 0);
        if (libraryIdentifier == null) libraryIdentifier = "";

        TextView tvTitle = findViewById(R.id.tv_micro_lib_title);
        String name = getIntent().getStringExtra("KEY_MICRO_LIB_BOOK_NAME");
        tvTitle.setText(TextUtils.isEmpty(name) ? getString(R.string.micro_lib_title) : name);
        findViewById(R.id.btn_micro_lib_back).setOnClickListener(v -> onBackPressed());
        View btnFavorite = findViewById(R.id.btn_micro_lib_favorite);
        btnFavorite.setVisibility(VVPApplication.instance.member != null ? View.VISIBLE : View.GONE);
        btnFavorite.setOnClickListener(v -> showFavorites());

        RecyclerView rv = findViewById(R.id.rv_micro_lib);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MicroLibAdapter(this, this, PAGE_ID);
        rv.setAdapter(adapter);

        EventBus.getDefault().register(this);
        loadLibrary(false);
    }

    public int getLibraryId() {
        return libraryId;
    }

    public String getLibraryIdentifier() {
        return libraryIdentifier;
    }

    public int getCompanyId() {
        return companyId;
    }

    /**
     * Shows the channels and hot words kept in ml.db, then asks the server for those older than an hour
     * (or for all when force is set or nothing is kept yet).
     */
    private void loadLibrary(boolean force) {
        VVPApplication.instance.ioExecutor.execute(() -> {
            List<Channel> channels = ChannelRepository.getInstance().getChannels(libraryId, libraryIdentifier);
            List<PageInfo> hotWords = KeywordDao.getInstance().getKeywords(libraryId, libraryIdentifier, -1);
            boolean pageExpired = force || channels.isEmpty() || ApiClient.isCacheExpired(null, API_PAGE_DATA,
                    PAGE_TYPE, PAGE_ID, libraryId, libraryIdentifier, true);
            boolean hotWordExpired = force || hotWords.isEmpty() || ApiClient.isCacheExpired(null, API_HOT_WORD,
                    PAGE_TYPE, PAGE_ID, libraryId, libraryIdentifier, true);
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                adapter.setChannels(channels);
                adapter.setSearchResults(hotWords);
                if (pageExpired) requestPageData();
                if (hotWordExpired) requestHotWords();
            });
        });
    }

    private void requestPageData() {
        try {
            ApiClient.requestMicroLibPageData(TAG, String.valueOf(PAGE_ID), String.valueOf(libraryId), new ResponseCallback() {
                @Override
                public void onSuccess(String result, Map<String, String> tag) {
                    ApiResponseParser.loadLibChannels(result, libraryId, libraryIdentifier, API_PAGE_DATA, PAGE_TYPE, PAGE_ID);
                }

                @Override
                public void onError(Throwable throwable) {
                    ErrorLogger.log(throwable);
                }
            });
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void requestHotWords() {
        try {
            ApiClient.requestHotWordData(TAG, String.valueOf(libraryId), new ResponseCallback() {
                @Override
                public void onSuccess(String result, Map<String, String> tag) {
                    ApiResponseParser.loadLibKeywords(result, libraryId, libraryIdentifier, PAGE_TYPE, PAGE_ID, API_HOT_WORD);
                }

                @Override
                public void onError(Throwable throwable) {
                    ErrorLogger.log(throwable);
                }
            });
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    // the server's channels were stored: show them as ml.db keeps them (search channels first)
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChannelsLoaded(PageList event) {
        if (event.complete) {
            VVPApplication.instance.ioExecutor.execute(() -> {
                List<Channel> channels = ChannelRepository.getInstance().getChannels(libraryId, libraryIdentifier);
                runOnUiThread(() -> adapter.setChannels(channels));
            });
        }
    }

    // the server's hot words were stored
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHotWordsLoaded(CacheFlag event) {
        if (event.enabled) {
            VVPApplication.instance.ioExecutor.execute(() -> {
                List<PageInfo> hotWords = KeywordDao.getInstance().getKeywords(libraryId, libraryIdentifier, -1);
                runOnUiThread(() -> adapter.setSearchResults(hotWords));
            });
        }
    }

    // a group of a library channel was tapped (MicroItemHolder, NormalBannerHolder)
    @Override
    public void onPageOpened(Channel channel, Series series, boolean isEditing, int groupIndex) {
        EventBus.getDefault().post(new CacheWrapper(channel.groupList.get(groupIndex)));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGroupSelected(CacheWrapper event) {
        showPage(GroupFragment.newInstance(event.entry), "GroupFragment");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onItemSelected(ItemWrapper event) {
        showPage(ItemFragment.newInstance(event.item), "ItemFragment");
    }

    // a search box (key) or a hot word / history word (name) was tapped
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchSelected(CacheSource event) {
        if (getFragmentManager().findFragmentByTag("SearchFragment") == null) {
            showPage(SearchFragment.newInstance(event.key, event.name), "SearchFragment");
        }
    }

    private void showFavorites() {
        FavoriteFragment f = (FavoriteFragment) getFragmentManager().findFragmentByTag("FavoriteFragment");
        if (f == null) {
            f = FavoriteFragment.newInstance();
            f.setRefreshListener(this);
            showPage(f, "FavoriteFragment");
        }
    }

    private void showPage(Fragment fragment, String tag) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        transaction.add(R.id.fl_micro_lib_container, fragment, tag);
        transaction.commit();
    }

    // the favourites page was left: the library may have been changed meanwhile, read it again
    @Override
    public void onRefresh() {
        loadLibrary(false);
    }

    @Override
    public void onDataLoaded() {
    }

    @Override
    public void onBookListUpdated(int channelId, int channelType, int topicId, String bookListName, String bookListImage, String backgroundColor,
                                  int displayType, String description, ArrayList<PeriodGoods> period, String productPrice, String originalPrice) {
    }

    @Override
    public void onPageRefreshed(Channel channel, Series series, boolean isEditing, int groupIndex) {
    }

    @Override
    public void onBookClick(Section book) {
    }

    @Override
    public void onPageClosed(Channel channel, Series series) {
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        VVPApplication.instance.cancelRequests(TAG);
        if (!isPure) {
            // opened as a book by BookLauncher
            VVPApplication.setBookOpened(libraryId, false);
        }
        super.onDestroy();
    }
}
