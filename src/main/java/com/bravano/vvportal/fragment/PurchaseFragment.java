package com.bravano.vvportal.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper2.BookLauncher;
import com.bravano.vvportal.helper2.ServiceWorker;
import com.bravano.vvportal.listener.RefreshListener;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.DownloadTask;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ResponseCallback;
import com.bravano.vvportal.recyclerview.adapter.PurchaseAdapter;
import com.bravano.vvportal.recyclerview.viewholder.EmptyViewHolder;
import com.bravano.vvportal.recyclerview.viewholder.PurchaseViewHolder;

import java.util.ArrayList;
import java.util.Map;

/**
 * The member's purchases: the buy records kept in the database (DataFragment answers per_get_purchase), then
 * the server's consumption record (ServiceWorker flag 82) saved and shown again; a tap on a book opens it.
 */
public class PurchaseFragment extends BaseFragment implements PurchaseViewHolder.PurchaseListener, EmptyViewHolder.EmptyListener {
    static final int FLAG_BUY_LIST = 82;

    private Activity activity;
    private RefreshListener refreshListener;
    private PurchaseAdapter adapter;
    private PurchaseReceiver receiver;
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        if (adapter != null) adapter.notifyItemChanged((Integer) msg.obj);
        return true;
    });

    public static PurchaseFragment newInstance() {
        PurchaseFragment fragment = new PurchaseFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    @Override
    protected void onAttachContext(Context context) {
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_purchase, container, false);
        view.findViewById(R.id.tv_purchase_back).setOnClickListener(v -> close());
        RecyclerView rv = view.findViewById(R.id.rv_purchase);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new PurchaseAdapter(activity, handler, this, this);
        rv.setAdapter(adapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        receiver = new PurchaseReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("per_return_purchase");
        filter.addAction("personal_buy_list_success");
        filter.addAction("personal_buy_list_fail");
        filter.addAction("has_got_purchase");
        filter.addAction("alipay_success_to_purchase");
        // the details of newly bought items, fetched after the records, complete the list
        filter.addAction("update_item_list_success");
        BroadcastHelper.registerReceiver(receiver, filter);
        requestLocal();
        requestServer();
    }

    @Override
    public void onDestroyView() {
        BroadcastHelper.unregisterReceiver(receiver);
        VVPApplication.instance.cancelRequests(getClass().getSimpleName());
        super.onDestroyView();
    }

    private void requestLocal() {
        BroadcastHelper.sendBroadcast(new Intent("per_get_purchase"));
    }

    private void requestServer() {
        if (VVPApplication.instance.member == null || !ApiClient.isNetworkAvailable()) return;
        final int memberId = VVPApplication.instance.member.id;
        try {
            ApiClient.requestConsumptionRecord(getClass().getSimpleName(), new ResponseCallback() {
                @Override
                public void onSuccess(String response, Map<String, String> params) {
                    ServiceWorker.queryForResultAsync(FLAG_BUY_LIST, memberId, response);
                }

                @Override
                public void onError(Throwable throwable) {
                    ServiceWorker.sendPersonalFail(0, FLAG_BUY_LIST);
                }
            });
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void close() {
        if (refreshListener != null) refreshListener.onRefresh();
    }

    @Override
    public void onPurchaseClick(DownloadTask order, int position) {
        if (order.parent instanceof Section) {
            BookLauncher.getInstance().openBook(activity, order.parent.type, ((Section) order.parent).columns);
        }
    }

    @Override
    public void onEmptyClick(int kind) {
        requestServer();
    }

    class PurchaseReceiver extends BroadcastReceiver {
        @Override
        @SuppressWarnings("unchecked")
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("per_return_purchase".equals(action)) {
                adapter.setBooks((ArrayList<DownloadTask>) intent.getSerializableExtra("KEY_DATA_FRAG_DATA"));
            } else if ("personal_buy_list_fail".equals(action)) {
                adapter.notifyDataSetChanged();
            } else {
                requestLocal();
            }
        }
    }
}
