package com.bravano.vvportal.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;
import com.bravano.vvportal.customview.commontitlebar.TitleBarClickListener;
import com.bravano.vvportal.listener.ItemActionListener;
import com.bravano.vvportal.listener.RefreshListener;
import com.bravano.vvportal.model.BookData;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.recyclerview.adapter.BannerNewsAdapter;
import com.bravano.vvportal.recyclerview.viewholder.ChannelBaseHolder;
import com.bravano.vvportal.transfer.BookHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/**
 * A web-page channel: the web pages (news) of the channel's series, all of them (BannerNewsAdapter), and the page
 * a tap picks (BookHolder) in a WebView over the list; a series of one page shows that page at once. The
 * return closes the page first, then the screen.
 */
public class WebUrlDetailFragment extends BaseFragment {

    private RefreshListener refreshListener;
    private ItemActionListener itemActionListener;

    private Channel channel;
    private Series series;
    private ArrayList<BookData> pages;

    private SuperTitleBar titleBar;
    private WebView webView;
    private BannerNewsAdapter adapter;

    public static WebUrlDetailFragment newInstance(Channel channel, Series series) {
        WebUrlDetailFragment fragment = new WebUrlDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("KEY_CHANNEL", channel);
        args.putSerializable("KEY_SERIES", series);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListeners(RefreshListener refreshListener, ItemActionListener itemActionListener) {
        this.refreshListener = refreshListener;
        this.itemActionListener = itemActionListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channel = (Channel) getArguments().getSerializable("KEY_CHANNEL");
        series = (Series) getArguments().getSerializable("KEY_SERIES");
        if (series == null && channel != null) {
            series = ChannelBaseHolder.firstSeries(channel);
        }
        pages = series != null && series.volumes != null ? series.volumes : new ArrayList<>();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_url_detail, container, false);
        titleBar = (SuperTitleBar) view.findViewById(R.id.stb_web_url_detail);
        titleBar.setTitleClickListener(new TitleBarClickListener() {
            @Override
            public void onReturnClick() {
                goBack();
            }
        });

        RecyclerView rv = (RecyclerView) view.findViewById(R.id.rv_web_url_detail);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new BannerNewsAdapter(getActivity(), new HomeLayoutSizes(getResources()), itemActionListener);
        rv.setAdapter(adapter);
        if (channel != null) {
            adapter.setNews(channel, pages);
        }

        webView = (WebView) view.findViewById(R.id.wv_web_url_detail);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        view.setOnTouchListener((v, event) -> true);

        titleBar.setTitle(series != null ? series.cover : channel != null ? channel.title : null);
        if (pages.size() == 1) {
            showPage(pages.get(0));
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        webView.destroy();
        super.onDestroyView();
    }

    // a news row of this screen was tapped
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNews(BookHolder event) {
        if (event.book != null && pages.contains(event.book)) {
            showPage(event.book);
        }
    }

    public void showPage(BookData page) {
        if (TextUtils.isEmpty(page.url)) {
            return;
        }
        titleBar.setTitle(page.title);
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(page.url);
    }

    /** The return: off the page to the list (when there is one), else the screen closes. */
    private void goBack() {
        if (webView.getVisibility() == View.VISIBLE && pages.size() > 1) {
            webView.setVisibility(View.GONE);
            titleBar.setTitle(series != null ? series.cover : channel != null ? channel.title : null);
        } else if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public BannerNewsAdapter getAdapter() {
        return adapter;
    }
}
