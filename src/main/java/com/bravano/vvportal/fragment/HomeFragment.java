package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.fragment.pagelist.BookStorePageFragment;
import com.bravano.vvportal.preference.AppPrefs;

/**
 * The Home tab: the store page's channels. It shows what the database holds (get_rec_data through DataFragment)
 * and asks the server for the page (getPageData) when the kept copy is older than an hour or on a pull to refresh.
 */
public class HomeFragment extends BookStorePageFragment {

    // the store page (the server's page 3); its request time is kept under the same api id
    private static final int PAGE_STORE = 3;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setPageParams(PAGE_STORE, PAGE_STORE, VVPApplication.instance.appInfo.appId, 0, -1);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        findViews(view, R.id.ptr_rv_home, R.id.stb_home);
        initPagePositions();
        setupRecyclerView();
        bindListeners(view);
        titleBar.setTitle(AppPrefs.getPageBsName());

        initData(savedInstanceState);
        reloadPage(true);
        return view;
    }

    @Override
    protected void onAppInfoLoaded() {
        if (titleBar != null) {
            titleBar.setTitle(AppPrefs.getPageBsName());
        }
    }
}
