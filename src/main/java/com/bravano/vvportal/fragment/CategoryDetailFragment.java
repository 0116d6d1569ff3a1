package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.listener.RefreshListener;
import com.bravano.vvportal.listener.ResultListener;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Component;
import com.bravano.vvportal.model.Group;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ResponseCallback;
import com.bravano.vvportal.recyclerview.adapter.BookListAdapter;
import com.bravano.vvportal.recyclerview.adapter.CategoryChildAdapter;

import java.util.ArrayList;
import java.util.Map;

/**
 * A category of the store (Group: sequence = category id, note = name, index = its channel): its sub-categories,
 * when it has any, above its books from the server (getCategoryBook). A sub-category tap shows that
 * sub-category's books; a book tap goes to PageListener.onBookClick.
 */
public class CategoryDetailFragment extends BaseFragment implements DownloadListener {

    public static final int RESULT_LOAD_FAILED = 62;

    private PageListener pageListener;
    private RefreshListener refreshListener;
    private ResultListener resultListener;

    private String volleyTag;
    private Group group;
    private Channel channel;
    private int shownCategoryId;

    private BookListAdapter adapter;
    private TextView tvNone;
    private CategoryReceiver receiver;

    public static CategoryDetailFragment newInstance(Group group, long time, Channel lastSubChannel) {
        CategoryDetailFragment fragment = new CategoryDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("KEY_GROUP", group);
        args.putLong("KEY_TAG", time);
        args.putSerializable("KEY_CHANNEL", lastSubChannel);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListeners(PageListener pageListener, RefreshListener refreshListener, ResultListener resultListener) {
        this.pageListener = pageListener;
        this.refreshListener = refreshListener;
        this.resultListener = resultListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        volleyTag = getClass().getSimpleName() + args.getLong("KEY_TAG");
        group = (Group) args.getSerializable("KEY_GROUP");
        channel = (Channel) args.getSerializable("KEY_CHANNEL");

        receiver = new CategoryReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("more_success" + volleyTag);
        filter.addAction("more_fail" + volleyTag);
        BroadcastHelper.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_detail, container, false);
        SuperTitleBar titleBar = (SuperTitleBar) view.findViewById(R.id.stb_category_detail);
        titleBar.setTitle(group.note);
        titleBar.setTitleClickListener(new TitleBarClickListener() {
            @Override
            public void onReturnClick() {
                if (refreshListener != null) refreshListener.onRefresh();
            }
        });
        tvNone = (TextView) view.findViewById(R.id.tv_category_detail_none);

        RecyclerView rvChild = (RecyclerView) view.findViewById(R.id.rv_category_detail_child);
        if (group.children != null && !group.children.isEmpty()) {
            rvChild.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
            rvChild.setAdapter(new CategoryChildAdapter(getActivity(), group, (position, child) -> showCategory(child)));
        } else {
            rvChild.setVisibility(View.GONE);
        }

        RecyclerView rv = (RecyclerView) view.findViewById(R.id.rv_category_detail_book);
        rv.setLayoutManager(new GridLayoutManager(getActivity(), DisplayUtils.isPad() ? 5 : 3));
        adapter = new BookListAdapter(getActivity(), null, this);
        rv.setAdapter(adapter);
        view.setOnTouchListener((v, event) -> true);

        loadBooks(group.sequence);
        return view;
    }

    @Override
    public void onDestroy() {
        BroadcastHelper.unregisterReceiver(receiver);
        VVPApplication.instance.cancelRequests(volleyTag);
        super.onDestroy();
    }

    private void showCategory(Component child) {
        for (Component c : group.children) {
            c.selected = c == child;
        }
        loadBooks(child.sequence);
    }

    private void loadBooks(int categoryId) {
        shownCategoryId = categoryId;
        try {
            ApiClient.requestCategoryBook(channel != null ? channel.channelId : group.index, categoryId,
                    VVPApplication.instance.appInfo.companyId, VVPApplication.instance.appInfo.companyIdentifier,
                    1, categoryId != group.sequence, volleyTag, new ResponseCallback() {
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

    private void showBooks(ArrayList<Section> books) {
        if (adapter == null) {
            return;
        }
        adapter.replaceBooks(books);
        tvNone.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void onLoadFailed() {
        if (resultListener != null && isAdded()) {
            resultListener.onResultReceived(getString(R.string.detail_load_failed), RESULT_LOAD_FAILED);
        }
    }

    public int getShownCategoryId() {
        return shownCategoryId;
    }

    public ArrayList<Section> getBooks() {
        return adapter == null ? new ArrayList<>() : adapter.getBooks();
    }

    @Override
    public void onBookDownloaded(Section book) {
        if (pageListener != null) pageListener.onBookClick(book);
    }

    class CategoryReceiver extends BroadcastReceiver {

        @Override
        @SuppressWarnings("unchecked")
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (("more_success" + volleyTag).equals(action)) {
                showBooks((ArrayList<Section>) intent.getSerializableExtra("KEY_WORKER_DATA"));
            } else if (("more_fail" + volleyTag).equals(action)) {
                onLoadFailed();
            }
        }
    }
}
