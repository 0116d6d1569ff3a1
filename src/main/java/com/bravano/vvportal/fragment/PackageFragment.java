package com.bravano.vvportal.fragment;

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

/** A page of books of a package pager (PackageFragmentPagerAdapter) in one row; a book tap goes to the listener. */
public class PackageFragment extends BaseFragment implements DownloadListener {

    private DownloadListener listener;
    private ArrayList<Section> books;
    private BookListAdapter adapter;

    public static PackageFragment newInstance(ArrayList<Section> items) {
        PackageFragment fragment = new PackageFragment();
        Bundle args = new Bundle();
        args.putSerializable("KEY_ITEMS", items);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        books = (ArrayList<Section>) getArguments().getSerializable("KEY_ITEMS");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView rv = (RecyclerView) inflater.inflate(R.layout.fragment_package, container, false);
        rv.setLayoutManager(new GridLayoutManager(getActivity(), Math.max(1, books.size())));
        adapter = new BookListAdapter(getActivity(), new ArrayList<>(books), this);
        rv.setAdapter(adapter);
        return rv;
    }

    public ArrayList<Section> getBooks() {
        return books;
    }

    @Override
    public void onBookDownloaded(Section book) {
        if (listener != null) listener.onBookDownloaded(book);
    }
}
