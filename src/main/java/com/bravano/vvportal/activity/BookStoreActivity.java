package com.bravano.vvportal.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.animation.pager.TabPagerAdapter;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.fragment.SearchFragment;
import com.bravano.vvportal.fragment.SecondaryChannelFragment;
import com.bravano.vvportal.fragment.SpecialMoreFragment;
import com.bravano.vvportal.fragment.data.DataFragment;
import com.bravano.vvportal.fragment.pagelist.PageListFragment;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.FragmentNavigator;
import com.bravano.vvportal.helper2.DialogHelper;
import com.bravano.vvportal.listener.ActionListener;
import com.bravano.vvportal.listener.BookSelectListener;
import com.bravano.vvportal.listener.DownloadListener;
import com.bravano.vvportal.listener.ItemActionListener;
import com.bravano.vvportal.listener.ItemOpenListener;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.listener.RefreshListener;
import com.bravano.vvportal.listener.ResultListener;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.BookData;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Group;
import com.bravano.vvportal.model.PeriodGoods;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.pay.PayFlow;
import com.bravano.vvportal.preference.AppPrefs;
import com.bravano.vvportal.statistic.StatisticRecorder;
import com.bravano.vvportal.transfer.ChannelBook;
import com.bravano.vvportal.transfer.ChannelHolder;
import com.bravano.vvportal.util.AppInitializer;
import com.bravano.vvportal.util.ItemTypes;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/**
 * The main screen (launcher): runs the app's start-up (identity, member, app configuration), keeps the retained
 * DataFragment that answers the pages' data requests, and shows the tabs Home, Shelf, Catalog and Search.
 * The channel rows and the page fragments report to it through the listener interfaces.
 */
public class BookStoreActivity extends BaseActivity implements PageListener, ItemOpenListener, ItemActionListener,
        ActionListener, BookSelectListener, RefreshListener, DownloadListener, ResultListener,
        SecondaryChannelFragment.SecondaryChannelCallback {

    // suffix of the start-up broadcasts (AppInitializer appends it to the action names)
    private static final String SERIAL = "_book_store";
    private static final String TAG_DATA = "FRAG_DATA";

    private DataFragment dataFragment;
    private ViewPager viewPager;
    private LinearLayout tabBar;
    private TabPagerAdapter tabAdapter;
    private boolean compactTabs;
    private StartUpReceiver receiver;
    private PersonalCentre personalCentre;

    public DataFragment getPageDataCache() {
        return dataFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_store);
        viewPager = (ViewPager) findViewById(R.id.vp_book_store);
        tabBar = (LinearLayout) findViewById(R.id.ll_book_store_tabs);

        FragmentManager fm = getFragmentManager();
        dataFragment = (DataFragment) fm.findFragmentByTag(TAG_DATA);
        if (dataFragment == null) {
            dataFragment = new DataFragment();
            fm.beginTransaction().add(dataFragment, TAG_DATA).commit();
            fm.executePendingTransactions();
        }
        EventBus.getDefault().register(this);

        receiver = new StartUpReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("app_init_token_success" + SERIAL);
        filter.addAction("app_init_member_success" + SERIAL);
        filter.addAction("app_init_server_fail" + SERIAL);
        filter.addAction("app_init_net_fail" + SERIAL);
        filter.addAction("app_get_app_info_success" + SERIAL);
        filter.addAction("app_get_app_info_fail" + SERIAL);
        BroadcastHelper.registerReceiver(receiver, filter);
        personalCentre = new PersonalCentre(this, R.id.fl_book_store_container);
        personalCentre.register();

        if (savedInstanceState != null && VVPApplication.instance.member != null) {
            showTabs();
        } else {
            startUp();
        }
    }

    @Override
    protected void onDestroy() {
        BroadcastHelper.unregisterReceiver(receiver);
        personalCentre.unregister();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Start-up: the app's identity (registered once with setToken), then the member (the last one, or a guest
     * from the server), then the app configuration (at most once an hour); the tabs come after it.
     */
    private void startUp() {
        VVPApplication.instance.executor.execute(() -> {
            MainDatabase md = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                if (AppInitializer.initWithDemoKey(md, getClass().getSimpleName(), System.currentTimeMillis(), SERIAL)
                        && AppInitializer.bindAppEntity(md, getClass().getSimpleName(), SERIAL)) {
                    runOnUiThread(this::loadAppConfig);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                runOnUiThread(this::onPageLoadFailed);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    private void loadAppConfig() {
        StatisticRecorder.recordPendingWake();
        AppInitializer.initAppInfo(getClass().getSimpleName(), SERIAL);
    }

    private void showTabs() {
        if (tabAdapter != null || isFinishing()) {
            return;
        }
        // an app without a bookshelf page (the server names the pages it has) gets the tabs without Shelf
        compactTabs = TextUtils.isEmpty(AppPrefs.getPageRecName());
        tabAdapter = new TabPagerAdapter(getFragmentManager(), compactTabs);
        viewPager.setOffscreenPageLimit(tabAdapter.getCount() - 1);
        viewPager.setAdapter(tabAdapter);

        int[] titles = compactTabs
                ? new int[]{R.string.bookstore_tab_home, R.string.bookstore_tab_catalog, R.string.bookstore_tab_search}
                : new int[]{R.string.bookstore_tab_home, R.string.bookstore_tab_shelf, R.string.bookstore_tab_catalog, R.string.bookstore_tab_search};
        tabBar.removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            TextView tab = new TextView(this);
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            final int position = i;
            tab.setOnClickListener(v -> viewPager.setCurrentItem(position, false));
            tabBar.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markTab(position);
            }
        });
        markTab(viewPager.getCurrentItem());
    }

    private void markTab(int position) {
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            TextView tab = (TextView) tabBar.getChildAt(i);
            tab.setSelected(i == position);
            tab.setTextColor(i == position ? 0xFF3F51B5 : 0xFF757575);
        }
    }

    public int getTabCount() {
        return tabAdapter == null ? 0 : tabAdapter.getCount();
    }

    public void selectTab(int position) {
        viewPager.setCurrentItem(position, false);
    }

    // the page fragment of a tab, once the pager made it
    public Fragment getTabFragment(int position) {
        return getFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + position);
    }

    /* page fragments */

    public void onPageLoadFailed() {
        Toast.makeText(this, R.string.bookstore_page_load_failed, Toast.LENGTH_SHORT).show();
    }

    public void handleTitleReturn() {
        onBackPressed();
    }

    public void showSearch(String key, int pageId) {
        int position = getTabCount() - 1;
        selectTab(position);
        Fragment fragment = getTabFragment(position);
        if (fragment instanceof SearchFragment && !TextUtils.isEmpty(key)) {
            ((SearchFragment) fragment).search(key);
        }
    }

    // the title bar's menu buttons: the personal centre, the messages, the settings
    public void showFirstMenu() {
        personalCentre.showCentre();
    }

    public void showSecondMenu() {
        personalCentre.showMessages();
    }

    public void showThirdMenu() {
        personalCentre.showOptions();
    }

    // a journal row of a page turned a page: the page keeps its pager positions and journalLastPage itself, and
    // the tabs stay where they are while the journal's own pager can turn (ViewPager.canScroll); nothing is left here
    public void onJournalPageChanged(boolean paging) {
    }

    // a finger on the touch layer of a screen over the tabs (SpecialMoreFragment): the home page's rows that move
    // by themselves (the sliding banners) hold still until it is lifted (TouchHelperView)
    public void onTouchLayerStart() {
        Fragment home = getTabFragment(0);
        if (home instanceof PageListFragment && ((PageListFragment) home).getAdapter() != null) {
            ((PageListFragment) home).getAdapter().stopHolders();
        }
    }

    public void onTouchLayerEnd() {
        Fragment home = getTabFragment(0);
        if (home instanceof PageListFragment && ((PageListFragment) home).getAdapter() != null) {
            ((PageListFragment) home).getAdapter().startHolders();
        }
    }

    // "more" on a special column: the column's full list over the tabs (as FragmentNavigator.showMoreColumn)
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChannelHolder(ChannelHolder event) {
        long time = System.currentTimeMillis();
        getFragmentManager().beginTransaction()
                .addToBackStack(null)
                .add(R.id.fl_book_store_container, SpecialMoreFragment.newInstance(time, event.channel), "FRAG_MORE_COLUMN" + time)
                .commit();
    }

    // a book of a special column: the column's detail (its media) over the tabs
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChannelBook(ChannelBook event) {
        FragmentNavigator.showSpecialDetail(getFragmentManager(), event.book.type, event.book.columns, null, null,
                R.id.fl_book_store_container);
    }

    /* the detail screens (FragmentNavigator): a book's detail from a book tap, a failed load closes the screen */

    @Override
    public void onBookDownloaded(Section book) {
        FragmentNavigator.showBookDetail(getFragmentManager(), book.type, book.categoryId, null, null,
                R.id.fl_book_store_container, this, this, this, this);
    }

    @Override
    public void onResultReceived(String result, int requestCode) {
        Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
        getFragmentManager().popBackStack();
    }

    @Override
    public void onSecondarySearch(String key, int pageId) {
        FragmentNavigator.showSearch(getFragmentManager(), key, R.id.fl_book_store_container, this, 0);
    }

    /* RefreshListener: a screen over the tabs is closed */

    @Override
    public void onRefresh() {
        getFragmentManager().popBackStack();
    }

    /* the channel rows: the detail screens they open (FragmentNavigator) */

    // a big cover's log-in (BigCoverPagerAdapter), as the book detail's log-in gate
    @Override
    public void onDataLoaded() {
        DialogHelper.showLoginDialog(getFragmentManager(), "FRAG_LOGIN_DIALOG", false, true, true, null);
    }

    // a big cover's buy: the book's id, 1 (a book), its content type, name, ..., summary, periods and author
    // (BigCoverPagerAdapter.buyGoods), handed to the pay dialog as the book detail's buy gate does
    @Override
    public void onBookListUpdated(int channelId, int channelType, int topicId, String bookListName, String bookListImage, String backgroundColor,
                                  int displayType, String description, ArrayList<PeriodGoods> period, String productPrice, String originalPrice) {
        DialogHelper.showPayDialog(getFragmentManager(), channelType, topicId, channelId, bookListName, -1, null,
                description, null, null, false, period, PayFlow.findDefaultOrder(period), productPrice, null);
    }

    @Override
    public void onPageRefreshed(Channel channel, Series series, boolean isEditing, int groupIndex) {
    }

    @Override
    public void onBookClick(Section book) {
        onBookDownloaded(book);
    }

    // a series of a channel: its own page of channels (series_page_id), its web pages (type 11), else its books
    @Override
    public void onPageOpened(Channel channel, Series series, boolean isEditing, int groupIndex) {
        if (series == null) {
            return;
        }
        FragmentManager fm = getFragmentManager();
        if (series.bookCount > 0) {
            FragmentNavigator.showSecondaryChannelFragment(fm, series.bookCount, series.sortIndex, channel.type,
                    R.id.fl_book_store_container, this, this, this, this, this, this, this, true,
                    R.layout.fragment_secondary_channel);
        } else if (ItemTypes.isTypeElevenOnly(series.type2)) {
            FragmentNavigator.showWebUrlDetail(fm, R.id.fl_book_store_container, this, this, channel, series);
        } else {
            FragmentNavigator.showSeriesDetail(fm, series.type, series.cover, channel.channelId, null, null,
                    R.id.fl_book_store_container, this, this, this);
        }
    }

    @Override
    public void onPageClosed(Channel channel, Series series) {
    }

    @Override
    public void onItemOpened(int channelId, String channelName, int channelType, String channelCode, int bookId, String bookName, Channel channel) {
        // a category's books, or those of one of its sub-categories
        FragmentNavigator.showMoreBook(getFragmentManager(), channelId, bookName != null ? bookName : channelName,
                bookId > 0 ? bookId : channelId, null, channelType, null, R.id.fl_book_store_container, this, this, this, channel);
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
        FragmentNavigator.showWebUrlDetail(getFragmentManager(), R.id.fl_book_store_container, this, this, channel, null);
    }

    @Override
    public void onItemDelete(BookData book) {
    }

    @Override
    public void onAction(Channel channel, Group group) {
        FragmentNavigator.showCategoryDetail(getFragmentManager(), R.id.fl_book_store_container, group, this, this, this, channel);
    }

    @Override
    public void onBookSelected(Section book) {
        onBookDownloaded(book);
    }

    class StartUpReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("app_init_token_success" + SERIAL)) {
                // the identity is kept now: go on with the member
                startUp();
            } else if (action.equals("app_init_member_success" + SERIAL)) {
                loadAppConfig();
            } else if (action.equals("app_get_app_info_success" + SERIAL) || action.equals("app_get_app_info_fail" + SERIAL)) {
                // a failure here also means "fetched less than an hour ago": the kept configuration serves
                showTabs();
            } else if (action.equals("app_init_server_fail" + SERIAL) || action.equals("app_init_net_fail" + SERIAL)) {
                onPageLoadFailed();
                if (VVPApplication.instance.member != null) {
                    showTabs();
                }
            }
        }
    }
}
