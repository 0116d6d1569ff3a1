package com.bravano.vvportal.microlib.group;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.microlib.event.CacheRequest;
import com.bravano.vvportal.microlib.model.CacheEntry;
import com.bravano.vvportal.microlib.page.LibItemAdapter;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ApiResponseParser;
import com.bravano.vvportal.net.ResponseCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Map;

/**
 * A group of the micro library: its items, page by page from the server's getGroupItem
 * (the items kept in ml.db are shown first).
 */
public class GroupFragment extends BaseFragment {

    private static final String TAG = "GroupFragment";
    private static final int PAGE_LENGTH = 20;

    private MicroLibActivity activity;
    private CacheEntry group;
    private LibItemAdapter adapter;

    private int page;
    private int pageTotal;
    private boolean loading;

    public static GroupFragment newInstance(CacheEntry group) {
        GroupFragment fragment = new GroupFragment();
        Bundle args = new Bundle();
        args.putSerializable("KEY_GROUP", group);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onAttachContext(Context context) {
        activity = (MicroLibActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        group = (CacheEntry) getArguments().getSerializable("KEY_GROUP");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_micro_lib_group, container, false);
        view.setOnTouchListener((v, event) -> true);
        view.findViewById(R.id.btn_micro_lib_group_back).setOnClickListener(v -> getFragmentManager().popBackStack());
        ((TextView) view.findViewById(R.id.tv_micro_lib_group_title)).setText(group.name);

        RecyclerView rv = view.findViewById(R.id.rv_micro_lib_group);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new LibItemAdapter(activity);
        adapter.setItems(group.items);
        rv.setAdapter(adapter);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // the end of the list is reached: the next page
                if (!recyclerView.canScrollVertically(1) && !loading && page < pageTotal) {
                    requestItems(page + 1);
                }
            }
        });

        EventBus.getDefault().register(this);
        requestItems(1);
        return view;
    }

    private void requestItems(int pageNo) {
        loading = true;
        page = pageNo;
        try {
            ApiClient.requestGroupItem(TAG, new ResponseCallback() {
                @Override
                public void onSuccess(String result, Map<String, String> tag) {
                    ApiResponseParser.loadLibGroup(result, activity.getLibraryId(), activity.getLibraryIdentifier());
                }

                @Override
                public void onError(Throwable throwable) {
                    page = pageNo - 1;
                    loading = false;
                }
            }, String.valueOf(activity.getLibraryId()), pageNo, PAGE_LENGTH, String.valueOf(group.groupId), group.groupIdentify, "");
        } catch (Exception e) {
            page = pageNo - 1;
            loading = false;
            ErrorLogger.log(e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGroupLoaded(CacheRequest event) {
        if (event.entry != null && event.entry.groupId != group.groupId) return;
        loading = false;
        if (event.loaded && event.entry != null) {
            pageTotal = event.index;
            if (page <= 1) {
                adapter.setItems(event.entry.items);
            } else if (event.entry.items != null) {
                adapter.getItems().addAll(event.entry.items);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        VVPApplication.instance.cancelRequests(TAG);
        super.onDestroyView();
    }
}
