package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.listener.RefreshListener;

/** The help of the personal centre (from the settings); the return closes it. */
public class TipFragment extends BaseFragment {
    private RefreshListener refreshListener;

    public static TipFragment newInstance() {
        TipFragment fragment = new TipFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tip, container, false);
        view.findViewById(R.id.tv_tip_back).setOnClickListener(v -> {
            if (refreshListener != null) refreshListener.onRefresh();
        });
        return view;
    }
}
