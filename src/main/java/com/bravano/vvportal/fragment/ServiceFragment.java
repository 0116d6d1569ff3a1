package com.bravano.vvportal.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper2.ServiceWorker;
import com.bravano.vvportal.helper2.SignedMessageEvent;
import com.bravano.vvportal.listener.RefreshListener;
import com.bravano.vvportal.model.ResourceInfo2;
import com.bravano.vvportal.recyclerview.adapter.ServiceAdapter;
import com.bravano.vvportal.recyclerview.viewholder.EmptyViewHolder;
import com.bravano.vvportal.recyclerview.viewholder.ServiceViewHolder;
import com.bravano.vvportal.recyclerview.viewholder.SwitchViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/**
 * The services the member signed up to, in two tabs under the switch header: those kept in the database
 * (DataFragment answers get_service_data), then the server's signed list (getSignedList) saved and shown again.
 */
public class ServiceFragment extends BaseFragment implements EmptyViewHolder.EmptyListener, SwitchViewHolder.SwitchListener,
        ServiceViewHolder.ServiceListener {

    private Activity activity;
    private RefreshListener refreshListener;
    private ServiceAdapter adapter;
    private ServiceReceiver receiver;
    private ArrayList<ArrayList<ResourceInfo2>> services;
    private int selectedTab = -1;

    public static ServiceFragment newInstance() {
        ServiceFragment fragment = new ServiceFragment();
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
        View view = inflater.inflate(R.layout.fragment_service, container, false);
        view.findViewById(R.id.tv_service_back).setOnClickListener(v -> {
            if (refreshListener != null) refreshListener.onRefresh();
        });
        RecyclerView rv = view.findViewById(R.id.rv_service);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new ServiceAdapter(activity, this, this, this);
        rv.setAdapter(adapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        receiver = new ServiceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("return_service_data");
        filter.addAction("get_service_success");
        filter.addAction("get_service_fail");
        BroadcastHelper.registerReceiver(receiver, filter);
        EventBus.getDefault().register(this);
        requestLocal();
        requestServer();
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        BroadcastHelper.unregisterReceiver(receiver);
        super.onDestroyView();
    }

    private void requestLocal() {
        BroadcastHelper.sendBroadcast(new Intent("get_service_data"));
    }

    private void requestServer() {
        if (VVPApplication.instance.member != null) {
            // the request code is the member id the signed list is asked for
            ServiceWorker.sendMessageRequest(false, false, VVPApplication.instance.member.id, getClass().getSimpleName());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignedMessage(SignedMessageEvent event) {
        if (VVPApplication.instance.member == null) {
            return;
        }
        if (event.success) {
            ServiceWorker.checkServiceAsync(event.body, VVPApplication.instance.member.id);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTabSwitch(int tab) {
        selectedTab = tab;
        if (services != null) adapter.setServices(services, selectedTab);
    }

    @Override
    public void onServiceClick(ResourceInfo2 service) {
        if (!TextUtils.isEmpty(service.url)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(service.url)));
        }
    }

    @Override
    public void onEmptyClick(int kind) {
        requestServer();
    }

    class ServiceReceiver extends BroadcastReceiver {
        @Override
        @SuppressWarnings("unchecked")
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("return_service_data".equals(action)) {
                services = (ArrayList<ArrayList<ResourceInfo2>>) intent.getSerializableExtra("KEY_DATA_FRAG_DATA");
                if (services != null) adapter.setServices(services, selectedTab);
            } else if ("get_service_success".equals(action)) {
                requestLocal();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
