package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.config.DisplayUtils;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;
import com.bravano.vvportal.customview.commontitlebar.TitleBarClickListener;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper2.MoreWorker;
import com.bravano.vvportal.listener.DownloadListener;
import com.bravano.vvportal.listener.RefreshListener;
import com.bravano.vvportal.listener.ResultListener;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ResponseCallback;
import com.bravano.vvportal.recyclerview.adapter.BookListAdapter;

import java.util.ArrayList;
import java.util.Map;

/**
 * All the books of a category (or of one of its sub-categories), a page at a time from the server
 * (getCategoryBook): the first page replaces the list, each further page, asked for when the list is scrolled
 * to its end, is appended, until a page comes back empty. A book tap goes to the DownloadListener.
 */
public class MoreBookFragment extends BaseFragment implements DownloadListener {

    /** requestCode of the ResultListener report when a page could not be had. */
    public static final int RESULT_LOAD_FAILED = 61;

    private ResultListener resultListener;
    private DownloadListener downloadListener;
    private RefreshListener refreshListener;

    private String volleyTag;
    private int parentCategoryId;
    private String catalogName;
    private int categoryId;
    private int bookType;
    private String fontColor;
    private String oddLineColor;
    private Channel channel;

    private BookListAdapter adapter;
    private TextView tvNone;
    private MoreReceiver receiver;

    private int page;
    private int loadingPage;
    private boolean hasMore = true;

    public static MoreBookFragment newInstance(int lvIndex, String catalogName, int cateId, String fontColor, int bookType,
                                               String oddLineColor, long time, Channel channelSaved) {
        MoreBookFragment fragment = new MoreBookFragment();
        Bundle args = new Bundle();
        args.putInt("KEY_PARENT_CATEGORY_ID", lvIndex);
        args.putString("KEY_NAME", catalogName);
        args.putInt("KEY_CATEGORY_ID", cateId);
        args.putString("KEY_FONT_COLOR", fontColor);
        args.putInt("KEY_BOOK_TYPE", bookType);
        args.putString("KEY_ODD_LINE_COLOR", oddLineColor);
        args.putLong("KEY_TAG", time);
        args.putSerializable("KEY_CHANNEL", channelSaved);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListeners(ResultListener resultListener, DownloadListener downloadListener, RefreshListener refreshListener) {
        this.resultListener = resultListener;
        this.downloadListener = downloadListener;
        this.refreshListener = refreshListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        volleyTag = getClass().getSimpleName() + args.getLong("KEY_TAG");
        parentCategoryId = args.getInt("KEY_PARENT_CATEGORY_ID");
        catalogName = args.getString("KEY_NAME");
        categoryId = args.getInt("KEY_CATEGORY_ID");
        fontColor = args.getString("KEY_FONT_COLOR");
        bookType = args.getInt("KEY_BOOK_TYPE");
        oddLineColor = args.getString("KEY_ODD_LINE_COLOR");
        channel = (Channel) args.getSerializable("KEY_CHANNEL");

        receiver = new MoreReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("more_success" + volleyTag);
        filter.addAction("more_fail" + volleyTag);
        BroadcastHelper.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_book, container, false);
        SuperTitleBar titleBar = (SuperTitleBar) view.findViewById(R.id.stb_more_book);
        titleBar.setTitle(catalogName);
        titleBar.setTitleClickListener(new TitleBarClickListener() {
            @Override
            public void onReturnClick() {
                if (refreshListener != null) refreshListener.onRefresh();
            }
        });
        applyColor(titleBar, fontColor);
        tvNone = (TextView) view.findViewById(R.id.tv_more_book_none);

        RecyclerView rv = (RecyclerView) view.findViewById(R.id.rv_more_book);
        applyColor(rv, oddLineColor);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), DisplayUtils.isPad() ? 5 : 3);
        rv.setLayoutManager(layoutManager);
        adapter = new BookListAdapter(getActivity(), null, this);
        rv.setAdapter(adapter);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                    loadMore();
                }
            }
        });
        view.setOnTouchListener((v, event) -> true);

        page = 0;
        hasMore = true;
        loadPage(1);
        return view;
    }

    @Override
    public void onDestroy() {
        BroadcastHelper.unregisterReceiver(receiver);
        VVPApplication.instance.cancelRequests(volleyTag);
        super.onDestroy();
    }

    private static void applyColor(View view, String color) {
        if (!TextUtils.isEmpty(color)) {
            try {
                view.setBackgroundColor(Color.parseColor(color));
            } catch (IllegalArgumentException ignored) {
                // not a colour: the layout's own stays
            }
        }
    }

    /** The next page, when the last one was not empty and none is on its way. */
    public void loadMore() {
        if (hasMore && loadingPage == 0 && page > 0) {
            loadPage(page + 1);
        }
    }

    private void loadPage(int pageNo) {
        loadingPage = pageNo;
        try {
            // bookType 1: the category's own books only, else with its sub-categories'
            ApiClient.requestCategoryBook(channel == null ? parentCategoryId : channel.channelId, categoryId,
                    VVPApplication.instance.appInfo.companyId, VVPApplication.instance.appInfo.companyIdentifier,
                    pageNo, bookType == 1, volleyTag, new ResponseCallback() {
                        @Override
                        public void onSuccess(String json, Map<String, String> params) {
                            MoreWorker.loadMore(volleyTag, json);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            ApiClient.handleRequestError(throwable);
                            onLoadFailed();
                        }
                    });
        } catch (Exception e) {
            ErrorLogger.log(e);
            onLoadFailed();
        }
    }

    private void onPageLoaded(ArrayList<Section> books) {
        if (adapter == null) {
            return;
        }
        if (loadingPage <= 1) {
            adapter.replaceBooks(books);
        } else {
            adapter.appendBooks(books);
        }
        page = loadingPage;
        loadingPage = 0;
        hasMore = books != null && !books.isEmpty();
        tvNone.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void onLoadFailed() {
        loadingPage = 0;
        if (resultListener != null && isAdded()) {
            resultListener.onResultReceived(getString(R.string.detail_load_failed), RESULT_LOAD_FAILED);
        }
        if (tvNone != null && adapter.getItemCount() == 0) {
            tvNone.setVisibility(View.VISIBLE);
        }
    }

    public BookListAdapter getAdapter() {
        return adapter;
    }

    public int getPage() {
        return page;
    }

    @Override
    public void onBookDownloaded(Section book) {
        if (downloadListener != null) downloadListener.onBookDownloaded(book);
    }

    class MoreReceiver extends BroadcastReceiver {

        @Override
        @SuppressWarnings("unchecked")
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (("more_success" + volleyTag).equals(action)) {
                onPageLoaded((ArrayList<Section>) intent.getSerializableExtra("KEY_WORKER_DATA"));
            } else if (("more_fail" + volleyTag).equals(action)) {
                onLoadFailed();
            }
        }
    }
}
