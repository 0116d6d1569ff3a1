package com.bravano.vvportal.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.listener.DownloadListener;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.recyclerview.adapter.BookListAdapter;

import java.util.ArrayList;

/**
 * A page of at most six books of a series pager (SixItemPagerAdapter), three in a row; a book tap goes to the
 * screen that shows the pager (its activity's DownloadListener).
 */
public class ItemFragment extends BaseFragment implements DownloadListener {

    private static final int COLUMNS = 3;

    private ArrayList<Section> items;
    private int pageIndex;

    public static ItemFragment newInstance(ArrayList<Section> items, int pageIndex) {
        ItemFragment fragment = new ItemFragment();
        Bundle args = new Bundle();
        args.putSerializable("KEY_ITEMS", items);
        args.putInt("KEY_PAGE_INDEX", pageIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = (ArrayList<Section>) getArguments().getSerializable("KEY_ITEMS");
        pageIndex = getArguments().getInt("KEY_PAGE_INDEX");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView rv = (RecyclerView) inflater.inflate(R.layout.fragment_item, container, false);
        rv.setLayoutManager(new GridLayoutManager(getActivity(), COLUMNS));
        rv.setAdapter(new BookListAdapter(getActivity(), new ArrayList<>(items), this));
        return rv;
    }

    public ArrayList<Section> getItems() {
        return items;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    @Override
    public void onBookDownloaded(Section book) {
        Activity activity = getActivity();
        if (activity instanceof DownloadListener) {
            ((DownloadListener) activity).onBookDownloaded(book);
        }
    }
}
