package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.listener.RefreshListener;

/** The notice shown when a download waits for Wi-Fi (action_net_connection_no_wifi while downloads are Wi-Fi only). */
public class NoticeFragment extends BaseFragment {
    private RefreshListener refreshListener;

    public static NoticeFragment newInstance() {
        NoticeFragment fragment = new NoticeFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notice, container, false);
        view.findViewById(R.id.tv_notice_back).setOnClickListener(v -> {
            if (refreshListener != null) refreshListener.onRefresh();
        });
        return view;
    }
}
