package com.bravano.vvportal.recyclerview.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;

import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.microlib.model.PageInfo;
import com.bravano.vvportal.microlib.page.ChannelSearchImgHolder;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.recyclerview.adapter.base.ChannelAdapter;

import java.util.List;

/**
 * The page of a micro library (MicroLibActivity): its search channels with the hot words (mode 0) and its
 * library channels with their groups; a tapped group goes to the PageListener.
 */
public class MicroLibAdapter extends ChannelAdapter {

    private List<PageInfo> hotWords;

    public MicroLibAdapter(Activity activity, PageListener dm, int pageId) {
        super(activity, null, dm, null, null, new SparseIntArray(), pageId, 0, "", "", false);
    }

    public void setChannels(List<Channel> channels) {
        items.clear();
        items.addAll(channels);
        notifyDataSetChanged();
    }

    // kept for a search channel bound later
    @Override
    public void setSearchResults(List<PageInfo> results) {
        hotWords = results;
        super.setSearchResults(results);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (holder instanceof ChannelSearchImgHolder && hotWords != null) {
            ((ChannelSearchImgHolder) holder).setResults(hotWords);
        }
    }
}
