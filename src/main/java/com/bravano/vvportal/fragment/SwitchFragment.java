package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.listener.RefreshListener;
import com.bravano.vvportal.preference.AppPrefs;

/** The switch "download over Wi-Fi only": on keeps the mobile network state 2 (ApiClient asks before syncing on mobile data), off 1. */
public class SwitchFragment extends BaseFragment {
    private RefreshListener refreshListener;

    public static SwitchFragment newInstance(boolean isOpen) {
        SwitchFragment fragment = new SwitchFragment();
        Bundle args = new Bundle();
        args.putBoolean("KEY_IS_OPEN", isOpen);
        fragment.setArguments(args);
        return fragment;
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_switch, container, false);
        view.findViewById(R.id.tv_switch_back).setOnClickListener(v -> {
            if (refreshListener != null) refreshListener.onRefresh();
        });
        CompoundButton switchView = view.findViewById(R.id.sw_switch_wifi_only);
        switchView.setChecked(getArguments().getBoolean("KEY_IS_OPEN"));
        switchView.setOnCheckedChangeListener((button, checked) -> AppPrefs.setMobileNetworkState(checked ? 2 : 1));
        return view;
    }
}
