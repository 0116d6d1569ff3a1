package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;

/** The row shown for a page without channels (or a channel kind this app version does not know). */
public class ChannelNoneHolder extends RecyclerView.ViewHolder {

    private final TextView textView;

    public ChannelNoneHolder(View itemView) {
        super(itemView);
        textView = itemView.findViewById(R.id.tv_channel_none);
    }

    public void bind() {
        textView.setText(R.string.store_channel_none);
    }
}
