/*
 * Base fragment for a pull-to-refresh list of channels for one page, driven by local broadcasts.
 * sendRecDataBroadcast asks for data. A receiver, whose page-specific actions end in volleyTag,
 * gets "return_page_data" and feeds the channels from the activity's page data cache into the
 * adapter. A pull or account change reloads: loadPage checks the network and cache expiry on the
 * executor thread, requests over the network and hands the JSON to PageDataWorker under the same
 * volleyTag. restoreState must set volleyTag before registerReceiver builds the action names, and
 * findViews must run before setupRecyclerView and bindListeners.
 */
package com.bravano.vvportal.fragment.pagelist;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;
import com.bravano.vvportal.customview.commontitlebar.TitleBarClickListener;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshLayout;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.listener.ProgressListener;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ResponseCallback;
import com.bravano.vvportal.recyclerview.FadeItemAnimator;
import com.bravano.vvportal.recyclerview.adapter.BookSetListAdapter;
import com.bravano.vvportal.util.AppInitializer;
import com.bravano.vvportal.util.UserTypeUtil;
import com.bravano.vvportal.helper2.PageDataWorker;

import java.util.ArrayList;
import java.util.Map;

public abstract class PageListFragment extends ScrollPositionFragment implements PullRefreshLayout.OnPullRefreshListener, ProgressListener {
    public boolean journalWithSeries;
    public boolean journal, journalLastPage;

    public int pageId;
    protected BookStoreActivity bookStoreActivity;
    protected SuperTitleBar titleBar;

    protected PullRefreshRecyclerView refreshRecyclerView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected BookSetListAdapter adapter;
    protected SparseIntArray pagePositions;

    private PageDataReceiver receiver;

    private int pageDataId;
    private int categoryId;
    private int sortType;
    private int channelAppId;
    private boolean isTypeOne, isTypeThree;

    protected String volleyTag;
    protected boolean isPad;
    protected boolean isPhone;
    protected boolean isLandscape;

    /**
     * Runs on the broadcast thread when the requested data is returned. The channels come from the
     * activity cache, not from the intent; only the clear and scroll flags travel in the intent.
     */
    private void handleReturnedPageData(Intent intent) {
        boolean isClear = intent.getBooleanExtra("WHETHER_CLEAR_PAGER_POSITION", false);
        boolean hasScroll = intent.getBooleanExtra("WHETHER_SCROLL_RV", false);
        ArrayList<Channel> list = bookStoreActivity.getPageDataCache().getChannels(pageDataId);

        // A missing cache entry is treated as an empty page, so the adapter is still cleared or
        // updated and the refresh spinner stops.
        if (list == null) {
            list = new ArrayList<>();
        }
        stopRefreshing();
        // If the adapter had no rows before this update there is nothing to keep the place of, so
        // a requested scroll is dropped.
        if (adapter.getDataCount() == 0) {
            hasScroll = false;
        }
        if (!list.isEmpty()) {
            setPageId(list.get(0).version);
            updateSearchButton(pageId);
        }
        // checkJournal has to run before updateRefreshIntercept, which reads the journal flag it
        // sets.
        checkJournal(list);
        updateRefreshIntercept();
        adapter.setBookSets(list, isClear);

        // resetScrollPosition is true right after a restore; takeScrollPosition clears it, so the
        // saved position is reapplied only on the first return.
        if (hasScroll || resetScrollPosition) {
            int rvPosition = takeScrollPosition();
            // Posted so the scroll happens after the adapter change is laid out; layoutManager is
            // checked again because the view may be gone by then.
            recyclerView.post(() -> {
                if (layoutManager != null) {
                    layoutManager.scrollToPositionWithOffset(rvPosition, 0);
                }
            });
        }
        onDataReady();
    }

    private void setPageId(int id) {
        pageId = id;
    }

    /**
     * This only ever enables the button; an id of -1 leaves it as it was.
     */
    private void updateSearchButton(int id) {
        if (id != -1) {
            titleBar.setBtnSearchClickable(true);
        }
    }

    private void onLoadFailed() {
        BookStoreActivity activity = bookStoreActivity;
        if (activity == null) return; // the page was closed before the answer came
        // Callers include the executor thread and the network callback, so the UI work is moved to
        // the main thread.
        activity.runOnUiThread(() -> {
            activity.onPageLoadFailed();
            stopRefreshing();
        });
    }

    private void stopRefreshing() {
        // The global refreshing flag is cleared even when the view is already gone.
        VVPApplication.instance.isRefreshing = false;
        if (refreshRecyclerView != null) {
            refreshRecyclerView.refreshComplete();
        }
    }

    @Override
    public void onPull(float offset) {
    }

    private void onAccountChanged() {
        // After login or logout the list goes back to the top and is rebuilt from stored data with
        // positions cleared.
        setScrollPosition(0);
        sendRecDataBroadcast(true, true, true);
    }

    @Override
    protected void onAttachContext(Context context) {
        // The host activity must be a BookStoreActivity, or this cast throws.
        bookStoreActivity = (BookStoreActivity)getActivity();
    }

    protected abstract BookSetListAdapter createAdapter(int pageDataId);

    protected abstract void initData(Bundle savedInstanceState);

    protected void setPageParams(int pageDataId, int categoryId, int channelAppId, int sortType, int pageId) {
        setPageId(pageId);
        this.pageDataId = pageDataId;
        this.sortType = sortType;
        this.categoryId = categoryId;
        this.channelAppId = channelAppId;
        // Only pageDataId 1 or 3 sets these flags, and onPageSelected reacts to nothing else.
        isTypeOne = pageDataId == 1;
        isTypeThree = pageDataId == 3;
    }

    @SuppressLint("ClickableViewAccessibility")
    protected void bindListeners(View view) {
        refreshRecyclerView.setOnRefreshListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (layoutManager != null) {
                    // A value of -1, returned when no item is fully visible, is ignored by
                    // setScrollPosition, so the last real position is kept.
                    setScrollPosition(layoutManager.findLastCompletelyVisibleItemPosition());
                }
            }

        });

        titleBar.setTitleClickListener(new TitleBarClickListener() {
            @Override
            public void onReturnClick() {
                bookStoreActivity.handleTitleReturn();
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
            public void onSearchClick() {
                openSearch(null);
            }

            @Override
            public void onThirdMenuClick() {
                openThirdMenu();
            }
        });

        // Returning true consumes every touch that reaches the root view, so it does not pass to
        // views below the fragment.
        view.setOnTouchListener((v, event) -> true);
    }


    protected void findViews(View view, int rvId, int titleBarId) {
        refreshRecyclerView = (PullRefreshRecyclerView) view.findViewById(rvId);
        recyclerView = (RecyclerView) refreshRecyclerView.getRefreshView();
        titleBar = (SuperTitleBar) view.findViewById(titleBarId);
    }

    protected abstract void openFirstMenu();

    protected abstract void openSecondMenu();

    protected abstract void openThirdMenu();

    protected abstract void openSearch(String key);

    /**
     * journal is set only when the first channel has type 15. journalWithSeries is set when the
     * last section has type2 14, or when there is more than one section and the first has type2
     * 14. Example: sections with type2 [14, 3] give a last of 3, a size of 2 and a first of 14, so
     * the result is true. A single section with type2 3 gives false.
     */
    public void checkJournal(ArrayList<Channel> list) {
        journalWithSeries = false;
        journal = false;

        if (list.isEmpty()) {
            return;
        }

        Channel channel = list.get(0);
        boolean isPMChannel = channel.type == 15;

        if (isPMChannel) {
            journal = true;

            // Both flags are reset at the top, so an early return leaves journalWithSeries false.
            if (channel.sections.isEmpty()) {
                return;
            }

            Series lastSeriesSection = channel.sections.get(channel.sections.size() - 1);
            boolean isLastSeriesJournal = lastSeriesSection != null &&
                    lastSeriesSection.type2 == 14;

            if (isLastSeriesJournal) {
                journalWithSeries = true;
                return;
            }

            boolean isOnlyOneSection = (channel.sections.size() <= 1);

            if (isOnlyOneSection) {
                return;
            }

            Series firstSeriesSection = channel.sections.get(0);
            boolean isFirstSeriesJournal = firstSeriesSection != null &&
                    firstSeriesSection.type2 == 14;

            if (isFirstSeriesJournal) {
                journalWithSeries = true;
            }
        }
    }

    protected void reloadPage(boolean checkCache) {
        // Uses a fixed sType for a plain reload; loadPage takes any sType.
        loadPage(checkCache, 1530151114);
    }

    protected void loadPage(boolean checkCache, int sType) {
        // Without a network the failure path runs at once and no request or cache check is made.
        if (ApiClient.isNetworkAvailable()) {
            VVPApplication.instance.executor.execute(() -> {
                boolean isNeedReq = true;
                MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
                try {
                    // For categoryId -2 the cache expiry is keyed by category, page and sType;
                    // other categories are checked by category only. With checkCache false a
                    // request is always made.
                    if (categoryId == -2) {
                        if (checkCache && !ApiClient.isCacheExpired(db, categoryId, pageDataId, sType)) {
                            isNeedReq = false;
                        }
                    } else {
                        if (checkCache && !ApiClient.isCacheExpired(db, categoryId)) {
                            isNeedReq = false;
                        }
                    }
                    if (isNeedReq) {
                        // A special sType asks for this page alone. Otherwise the default category
                        // is joined in front, e.g. a default id of 5 and a pageDataId of 12 give
                        // "5,12".
                        String catIds = UserTypeUtil.isSpecialCode(sType) ? String.valueOf(pageDataId) : VVPApplication.instance.appInfo.defaultCategoryId + "," + pageDataId;

                        ApiClient.requestPageData(volleyTag, catIds, sType, new ResponseCallback() {
                            @Override
                            public void onSuccess(String json, Map<String, String> m) {
                                // The volleyTag passed along matches the suffix of this fragment's
                                // page_data_success and page_data_fail actions.
                                PageDataWorker.getInstance().loadPageData(json, categoryId, pageDataId, sType, volleyTag);
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                onLoadFailed();
                            }
                        });
                    }
                } catch (Exception e) {
                    onLoadFailed();
                    ErrorLogger.log(e);
                } finally {
                    // The request is asynchronous, so the database handle is released once the
                    // request is queued, not when the answer arrives.
                    MainDatabaseManager.getInstance().release();
                }
            });
        } else {
            onLoadFailed();
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process see it. pageDataId,
     * channelAppId and volleyTag tell the answering side which page and tag to use.
     */
    protected void sendRecDataBroadcast(boolean dbData, boolean isClear, boolean scrollToTop) {
        Intent intent = new Intent("get_rec_data");
        intent.putExtra("WHETHER_GET_DB_DATA", dbData);
        intent.putExtra("WHETHER_CLEAR_PAGER_POSITION", isClear);
        intent.putExtra("WHETHER_SCROLL_RV", scrollToTop);
        intent.putExtra("PAGE_DATA_PAGE_VOLLEY_TAG", volleyTag);
        intent.putExtra("PAGE_DATA_ID", pageDataId);
        intent.putExtra("CHANNEL_APP_ID", channelAppId);
        LocalBroadcastManager.getInstance(VVPApplication.instance).sendBroadcast(intent);
    }

    @Override
    public void onProgressChanged(int progress, int id) {
        // Stores the latest progress per id; a later value for the same id replaces the earlier
        // one.
        pagePositions.put(id, progress);
    }


    @Override
    public void onRefresh() {
        VVPApplication.instance.isRefreshing = true;
        // categoryId -2 pages refresh through loadLocalData, which is empty here and left to
        // subclasses. Other pages reload and skip the cache check.
        if (categoryId == -2) {
            loadLocalData();
        } else {
            reloadPage(false);
        }
        // The answer comes back as app_get_app_info_success plus volleyTag, which leads to
        // onAppInfoLoaded.
        AppInitializer.fetchAppInfo(volleyTag, volleyTag);
    }

    protected void loadLocalData() {

    }

    @Override
    public void onRefreshReset() {

    }


    protected abstract void onAppInfoLoaded();

    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            // The class name plus the current time gives each new instance its own tag. A restored
            // instance keeps its old tag, so cached positions and broadcast names still match.
            volleyTag = getClass().getSimpleName() + System.currentTimeMillis();
            return;
        }

        volleyTag = savedInstanceState.getString("KEY_FRAG_VOLLEY_TAG");
        journalWithSeries = savedInstanceState.getBoolean("KEY_JOURNAL_WITH_SERIES", false);
        journal = savedInstanceState.getBoolean("KEY_JOURNAL", false);
        journalLastPage = savedInstanceState.getBoolean("KEY_JOURNAL_LAST_PAGE", false);
    }

    public BookSetListAdapter getAdapter() {
        return adapter;
    }

    protected void initPagePositions() {
        // Needs volleyTag and an attached activity, so it must run after restoreState and
        // onAttachContext.
        pagePositions = bookStoreActivity.getPageDataCache().getPagePositions(volleyTag);
        if (pagePositions == null) {
            pagePositions = new SparseIntArray();
        }
    }

    protected void updateRefreshIntercept() {
        // Journal pages turn the pull-to-refresh intercept off; every other page has it on.
        if (journal) {
            refreshRecyclerView.setPTRRecyclerViewIntercept(false);
        } else {
            refreshRecyclerView.setPTRRecyclerViewIntercept(true);
        }
    }

    @Override
    public void onPageSelected(int position, boolean isJournalLastPage) {
        if (isTypeOne || isTypeThree) {
            journalLastPage = isJournalLastPage;
            bookStoreActivity.onJournalPageChanged(true);
        }
    }

    protected abstract void onDataReady();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isPad = UserTypeUtil.isRole1();
        isPhone = UserTypeUtil.isRole4();
        isLandscape = UserTypeUtil.isRole3Or5();
        // restoreState has to come first because the receiver's action names append volleyTag.
        restoreState(savedInstanceState);
        registerReceiver();
    }

    private void registerReceiver() {
        receiver = new PageDataReceiver();
        IntentFilter filter = new IntentFilter();
        // Actions with the tag suffix reach only this instance; the plain actions are shared by
        // every registered page.
        filter.addAction("return_page_data" + volleyTag);
        filter.addAction("page_data_success" + volleyTag);
        filter.addAction("page_data_fail" + volleyTag);
        filter.addAction("has_get_book_detail");
        filter.addAction("login_success");
        filter.addAction("logout_success");
        filter.addAction("quit_viewer");
        filter.addAction("update_item_success");
        filter.addAction("update_item_list_success");
        filter.addAction("quit_service_activity");
        filter.addAction("bs_success");
        filter.addAction("app_get_app_info_success" + volleyTag);
        BroadcastHelper.registerReceiver(receiver, filter);
    }

    protected void setupRecyclerView() {
        adapter = createAdapter(pageDataId);

        recyclerView.setItemAnimator(new FadeItemAnimator());
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(bookStoreActivity);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);

        updateSearchButton(pageId);
    }

    @Override
    public void onDestroy() {
        BroadcastHelper.unregisterReceiver(receiver);
        // Cancels network requests tagged with volleyTag before the adapter holders are released.
        VVPApplication.instance.cancelRequests(volleyTag);
        if (adapter != null) {
            adapter.releaseHolders();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Cleared so that a late onLoadFailed returns early instead of touching a detached
        // activity.
        bookStoreActivity = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("KEY_FRAG_VOLLEY_TAG", volleyTag);
        outState.putBoolean("KEY_JOURNAL_WITH_SERIES", journalWithSeries);
        outState.putBoolean("KEY_JOURNAL_LAST_PAGE", journalLastPage);
        outState.putBoolean("KEY_JOURNAL", journal);

        // Positions go into the activity's cache under volleyTag, which the bundle keeps, so
        // initPagePositions can find them after recreation.
        bookStoreActivity.getPageDataCache().putPagePositions(volleyTag, pagePositions);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter is null until setupRecyclerView runs, so start and stop are skipped before
        // then.
        if (adapter != null) {
            adapter.startHolders();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (adapter != null) {
            adapter.stopHolders();
        }
    }

    class PageDataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("quit_viewer") ||
                        action.equals("has_get_book_detail") ||
                        action.equals("update_item_success") ||
                        action.equals("update_item_list_success") ||
                        action.equals("quit_service_activity") ||
                        action.equals("bs_success")) {

                    // list updates for this same page are not reloaded
                    if (action.equals("update_item_list_success")) {
                        if (intent.getIntExtra("PAGE_DATA_ID", -1) == pageDataId) {
                            return;
                        }
                    }

                    // Item or detail changes rebuild the list from stored data without clearing
                    // positions or scrolling.
                    sendRecDataBroadcast(true, false, false);

                } else if (action.equals("page_data_success" + volleyTag)) {

                    // New server data puts the list back at the top, asks for stored data with
                    // positions cleared, then signals a refresh.
                    setScrollPosition(0);
                    sendRecDataBroadcast(true, true, true);

                    BroadcastHelper.sendRecRefreshData();

                } else if (action.equals("page_data_fail" + volleyTag)) {

                    onLoadFailed();

                } else if (action.equals("return_page_data" + volleyTag)) {

                    handleReturnedPageData(intent);

                } else if (action.equals("login_success") || action.equals("logout_success")) {

                    onAccountChanged();

                } else if (action.contentEquals("app_get_app_info_success" + volleyTag)) {

                    // contentEquals on a String compares the same characters as equals.
                    onAppInfoLoaded();

                }
            }
        }

    }

}
