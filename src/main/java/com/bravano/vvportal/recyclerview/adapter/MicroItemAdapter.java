/*
 * Shows micro items from one of two lists, fixed by the online flag at construction. When online
 * it shows CacheEntry books, otherwise Series items. A titles list is read at the same position as
 * the active list. Holders get the page size and online flag at creation. Each bind passes the
 * channel, the title, the HomeLayoutSizes, and whichever of the two item kinds applies, with null
 * for the other.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.microlib.model.CacheEntry;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.recyclerview.viewholder.MicroItemHolder;

import java.util.ArrayList;

public class MicroItemAdapter extends RecyclerView.Adapter{

    private int pageSize;

    private final HomeLayoutSizes clickListener;

    private Channel bookSet;

    private LayoutInflater inflater;

    private final PageListener downloadManager;

    /**
     * Final, so the active list never switches. Only the list chosen here is ever read.
     */
    private final boolean online;

    private ArrayList<CacheEntry> bookList;

    private ArrayList<Series> itemList;

    private ArrayList<String> titles;

    public MicroItemAdapter(Context context, Channel bookSet, ArrayList<Series> itemList,
                            ArrayList<CacheEntry> bookList, boolean online, ArrayList<String> titles,
                            PageListener dm, HomeLayoutSizes listener, int size) {
        pageSize = size;
        clickListener = listener;
        this.bookSet = bookSet;
        inflater = LayoutInflater.from(context);
        downloadManager = dm;
        this.online = online;
        // Only the list for the chosen mode is stored. The other list stays null, and getItemCount
        // never reads it.
        if (online) {
            // A null list replaces both the list and the titles with empty ones, ignoring any
            // titles given. A non-null list keeps the titles as passed, and they must have an
            // entry at each position of that list.
            if (bookList == null) {
                this.bookList = new ArrayList<>();
                this.titles = new ArrayList<>();
            } else {
                this.bookList = bookList;
                this.titles = titles;
            }
        } else {
            if (itemList == null) {
                this.itemList = new ArrayList<>();
                this.titles = new ArrayList<>();
            } else {
                this.itemList = itemList;
                this.titles = titles;
            }
        }
    }

    @Override
    public int getItemCount() {
        return (online) ? bookList.size() : itemList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMicroItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMicroItem((MicroItemHolder)holder, position);
    }

    public void bindMicroItem(MicroItemHolder h, int position) {
        if (online) {
            // An out-of-range position returns without binding, so the holder keeps whatever
            // content it showed before.
            if (position >= bookList.size()) {
                return;
            }
            h.bind(position, bookSet, null, titles.get(position), clickListener, bookList.get(position));
        } else {
            if (position >= itemList.size()) {
                return;
            }
            h.bind(position, bookSet, itemList.get(position), titles.get(position), clickListener, null);
        }
    }

    public MicroItemHolder createMicroItemHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.holder_micro_item, parent, false);
        // pageSize and online are forwarded, so the holder's behaviour follows the same mode as
        // the adapter.
        return new MicroItemHolder(view, downloadManager, pageSize, online);
    }
}
