package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.listener.RefreshListener;

/** The hint shown to a guest who asks for activation: log in first, so that what a code unlocks stays with the account. */
public class HintFragment extends BaseFragment {
    private RefreshListener refreshListener;

    public static HintFragment newInstance() {
        HintFragment fragment = new HintFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hint, container, false);
        view.findViewById(R.id.tv_hint_back).setOnClickListener(v -> {
            if (refreshListener != null) refreshListener.onRefresh();
        });
        return view;
    }
}
