/*
 * Connects the page list base to the book store activity. The activity is passed for every
 * listener argument of the adapter, and search and menu actions are forwarded to it. On a fresh
 * start, initData asks for stored page data without clearing or scrolling. On a restore it sends
 * nothing.
 */
package com.bravano.vvportal.fragment.pagelist;

import android.os.Bundle;

import com.bravano.vvportal.recyclerview.adapter.BookSetListAdapter;

public abstract class BookStorePageFragment extends PageListFragment {

    @Override
    protected BookSetListAdapter createAdapter(int pageDataId) {
        // pagePositions is passed as it is at call time, so initPagePositions has to run before
        // setupRecyclerView; otherwise the adapter receives null.
        return new BookSetListAdapter(pageDataId, bookStoreActivity, pagePositions, this, bookStoreActivity, bookStoreActivity, bookStoreActivity, bookStoreActivity, bookStoreActivity);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // After recreation no request is sent here; the restored instance relies on its saved tag
        // and cached positions.
        if (savedInstanceState == null) {
            sendRecDataBroadcast(true, false, false);
        }
    }

    @Override
    protected void openSearch(String key) {
        // pageId comes from the first channel's version, or from setPageParams if no data has
        // arrived yet.
        bookStoreActivity.showSearch(key, pageId);
    }

    @Override
    protected void openFirstMenu() {
        bookStoreActivity.showFirstMenu();
    }

    @Override
    protected void openSecondMenu() {
        bookStoreActivity.showSecondMenu();
    }

    @Override
    protected void openThirdMenu() {
        bookStoreActivity.showThirdMenu();
    }

    @Override
    protected void onDataReady() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
