package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.customview.ChannelTitleBar;
import com.bravano.vvportal.model.Channel;

/** A channel row of text items under the channel's title bar (no pages to keep). */
public abstract class ChannelTextHolder extends RecyclerView.ViewHolder {

    protected final ChannelTitleBar titleBar;

    public ChannelTextHolder(View itemView) {
        super(itemView);
        titleBar = itemView.findViewById(R.id.ctb_channel);
    }

    public abstract void bindData(int position, Channel channel);
}
