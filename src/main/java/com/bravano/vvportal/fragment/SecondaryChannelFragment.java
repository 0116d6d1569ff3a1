package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.customview.commontitlebar.TitleBarClickListener;
import com.bravano.vvportal.database.SeriesChannelNameDao;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.fragment.pagelist.PageListFragment;
import com.bravano.vvportal.listener.ActionListener;
import com.bravano.vvportal.listener.BookSelectListener;
import com.bravano.vvportal.listener.ItemActionListener;
import com.bravano.vvportal.listener.ItemOpenListener;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.listener.RefreshListener;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.recyclerview.adapter.BookSetListAdapter;

/**
 * A channel's own page (a series' page of channels, series_page_id): the channels the server keeps for the page
 * under the app it belongs to, shown like the store page. What the database holds comes first (get_rec_data);
 * the server is asked when the kept page is older than an hour (its time is kept per page and app, sync type -2)
 * and on a pull to refresh. The page's name is the one the server sent with it (SeriesChannelNameDao).
 */
public class SecondaryChannelFragment extends PageListFragment {

    /** What the page hands to its host besides the channel rows' listeners. */
    public interface SecondaryChannelCallback {
        /** The title bar's search (a search over this page). */
        void onSecondarySearch(String key, int pageId);
    }

    private static final int SYNC_SERIES_CHANNEL = -2;

    private RefreshListener refreshListener;
    private PageListener pageListener;
    private ItemOpenListener itemOpenListener;
    private BookSelectListener bookSelectListener;
    private SecondaryChannelCallback callback;
    private ItemActionListener itemActionListener;
    private ActionListener actionListener;

    private int pageDataId;
    private int appId;
    private int layoutResId;

    public static SecondaryChannelFragment newInstance(long time, int id, int anchorId, int channelType, int layoutResId) {
        SecondaryChannelFragment fragment = new SecondaryChannelFragment();
        Bundle args = new Bundle();
        args.putLong("KEY_TAG", time);
        args.putInt("KEY_PAGE_ID", id);
        args.putInt("KEY_APP_ID", anchorId);
        args.putInt("KEY_CHANNEL_TYPE", channelType);
        args.putInt("KEY_LAYOUT", layoutResId);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListeners(RefreshListener refreshListener, PageListener pageListener, ItemOpenListener itemOpenListener,
                             BookSelectListener bookSelectListener, SecondaryChannelCallback callback,
                             ItemActionListener itemActionListener, ActionListener actionListener) {
        this.refreshListener = refreshListener;
        this.pageListener = pageListener;
        this.itemOpenListener = itemOpenListener;
        this.bookSelectListener = bookSelectListener;
        this.callback = callback;
        this.itemActionListener = itemActionListener;
        this.actionListener = actionListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        pageDataId = args.getInt("KEY_PAGE_ID");
        appId = args.getInt("KEY_APP_ID");
        layoutResId = args.getInt("KEY_LAYOUT");
        setPageParams(pageDataId, SYNC_SERIES_CHANNEL, appId, args.getInt("KEY_CHANNEL_TYPE"), -1);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutResId, container, false);
        findViews(view, R.id.ptr_rv_secondary_channel, R.id.stb_secondary_channel);
        initPagePositions();
        setupRecyclerView();
        bindListeners(view);
        // the return closes this page through the host
        titleBar.setTitleClickListener(new TitleBarClickListener() {
            @Override
            public void onReturnClick() {
                if (refreshListener != null) refreshListener.onRefresh();
            }

            @Override
            public void onFirstMenuClick() {
                openFirstMenu();
            }

            @Override
            public void onSecondMenuClick() {
                openSecondMenu();
            }

            @Override
            public void onThirdMenuClick() {
                openThirdMenu();
            }

            @Override
            public void onSearchClick() {
                openSearch(null);
            }
        });
        showPageName();

        initData(savedInstanceState);
        loadPage(true, appId);
        return view;
    }

    @Override
    protected BookSetListAdapter createAdapter(int pageDataId) {
        return new BookSetListAdapter(pageDataId, getActivity(), pagePositions, this, pageListener, itemOpenListener,
                itemActionListener, actionListener, bookSelectListener);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        sendRecDataBroadcast(true, false, false);
    }

    // a pull to refresh asks the server for this page again
    @Override
    protected void loadLocalData() {
        loadPage(false, appId);
    }

    @Override
    protected void openSearch(String key) {
        if (callback != null) callback.onSecondarySearch(key, pageId);
    }

    @Override
    protected void openFirstMenu() {
        bookStoreActivity.showFirstMenu();
    }

    @Override
    protected void openSecondMenu() {
        bookStoreActivity.showSecondMenu();
    }

    @Override
    protected void openThirdMenu() {
        bookStoreActivity.showThirdMenu();
    }

    @Override
    protected void onDataReady() {
        showPageName();
    }

    @Override
    protected void onAppInfoLoaded() {
    }

    private void showPageName() {
        VVPApplication.instance.executor.execute(() -> {
            MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                String name = SeriesChannelNameDao.queryChannelName(db, pageDataId, appId);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (titleBar != null) titleBar.setTitle(name);
                    });
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    public int getPageDataId() {
        return pageDataId;
    }
}
