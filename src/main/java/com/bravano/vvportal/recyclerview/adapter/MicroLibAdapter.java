package com.bravano.vvportal.recyclerview.adapter;

import android.app.Activity;
import android.util.SparseIntArray;

import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.recyclerview.adapter.base.ChannelAdapter;

import java.util.List;

/**
 * The page of a micro library (MicroLibActivity): its search channels with the hot words (mode 0) and its
 * library channels with their groups; a tapped group goes to the PageListener.
 */
public class MicroLibAdapter extends ChannelAdapter {

    public MicroLibAdapter(Activity activity, PageListener dm, int pageId) {
        super(activity, null, dm, null, null, new SparseIntArray(), pageId, 0, "", "", false);
    }

    public void setChannels(List<Channel> channels) {
        items.clear();
        items.addAll(channels);
        notifyDataSetChanged();
    }
}
