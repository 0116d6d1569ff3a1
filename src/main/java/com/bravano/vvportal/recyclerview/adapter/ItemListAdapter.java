/*
 * Shows a list of Section items with one layout for every row. The layout is chosen from the mode
 * flags when each holder is created. The public showFlag, along with the channel, is passed on
 * every bind, so changing showFlag takes effect on the next bind.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.recyclerview.viewholder.ItemHolder;

import java.util.ArrayList;

public class ItemListAdapter extends RecyclerView.Adapter{
    /**
     * Not used by the adapter itself. It is only forwarded to each ItemHolder.
     */
    private int displayMode;

    private Activity activity;

    private final boolean bigSmallMode, imageMode;

    private final HomeLayoutSizes clickListener;

    private final PageListener downloadManager;

    private final LayoutInflater inflater;

    private Channel bookSet;

    private ArrayList<Section> items;

    /**
     * Public and mutable. Binding reads it each time, so a change shows after the rows are
     * rebound.
     */
    public Boolean showFlag;

    public ItemListAdapter(Activity activity, ArrayList<Section> bookList, boolean bigSmallMode,
                           boolean imageMode, int displayMode, Boolean showFlag, HomeLayoutSizes clickListener, PageListener dm, Channel bookSet) {
        this.displayMode = displayMode;
        this.activity = activity;
        this.bigSmallMode = bigSmallMode;
        this.clickListener = clickListener;
        this.imageMode = imageMode;
        downloadManager = dm;
        inflater = LayoutInflater.from(activity);
        this.bookSet = bookSet;
        //怕导致空指针，所以这里处理
        if (bookList == null) {
            items = new ArrayList<>();
        } else {
            items = bookList;
        }
        this.showFlag = showFlag;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemHolder)holder, position);
    }

    /**
     * Passes the position, the section at that position, showFlag and the channel to the holder.
     */
    public void bindItem(final ItemHolder h, int p) {
        h.bind(p, items.get(p), showFlag, bookSet);
    }

    public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
        int layoutId;

        // bigSmallMode takes precedence: if both flags are true, the big-small layout is used, and
        // the big-image layout is used only when imageMode alone is true.
        if (bigSmallMode) {
            layoutId = R.layout.item_big_small_list;
        } else if (imageMode){
            layoutId = R.layout.item_big_img;
        } else {
            layoutId = R.layout.item_small_img;
        }

        View v = inflater.inflate(layoutId, parent, false);
        // Passes the list size at the moment the holder is created. A holder created before the
        // list grows keeps the older count.
        return new ItemHolder(v, activity, imageMode, bigSmallMode, displayMode, clickListener, downloadManager, items.size());
    }
}
