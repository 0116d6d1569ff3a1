package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.helper.TextUtil;
import com.bravano.vvportal.image.ImageUtil;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.microlib.model.CacheEntry;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;

/**
 * An icon of the micro-library row: a library group (online) or a series, with its name; a tap opens it
 * (its index in the channel as groupIndex). Four icons a line are big, five small.
 */
public class MicroItemHolder extends RecyclerView.ViewHolder {

    private final NetworkImageView iconView;
    private final TextView nameView;
    private final PageListener pageListener;
    private final int pageSize;
    private final boolean online;

    public MicroItemHolder(View itemView, PageListener pageListener, int pageSize, boolean online) {
        super(itemView);
        this.pageListener = pageListener;
        this.pageSize = pageSize;
        this.online = online;
        iconView = itemView.findViewById(R.id.iv_micro_item);
        nameView = itemView.findViewById(R.id.tv_micro_item_name);
    }

    public void bind(int position, Channel channel, Series series, String cover, HomeLayoutSizes sizes, CacheEntry group) {
        int size = pageSize == 4 ? sizes.ivMicroSizeBig4 : online ? sizes.ivMicroSizeBig5 : sizes.ivMicroSizeSmall5;
        ViewGroup.LayoutParams lp = iconView.getLayoutParams();
        lp.width = size;
        lp.height = size;
        iconView.setLayoutParams(lp);
        if (online) {
            ImageUtil.loadNetworkImage(iconView, ChannelBaseHolder.fileUrl(group.coverUrl));
            nameView.setText(group.name);
            itemView.setOnClickListener(v -> pageListener.onPageOpened(channel, null, false, channel.groupList.indexOf(group)));
        } else {
            ImageUtil.loadNetworkImage(iconView, ChannelBaseHolder.fileUrl(cover));
            TextUtil.setItemText(nameView, series);
            itemView.setOnClickListener(v -> pageListener.onPageOpened(channel, series, false, channel.sections.indexOf(series)));
        }
    }
}
