package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.image.ImageUtil;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.microlib.model.CacheEntry;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;

/**
 * A banner of a banner row (small, normal, or big when the row has bigImgSpanCount columns): the cover of a
 * series (the channel's cover path for it) or of a micro-library
 * group; a tap opens that series or group (its index in the channel as groupIndex).
 */
public class NormalBannerHolder extends RecyclerView.ViewHolder {

    private final NetworkImageView bannerView;
    private final PageListener pageListener;
    private final boolean bannerMode;

    public NormalBannerHolder(View itemView, boolean small, PageListener pageListener, HomeLayoutSizes sizes, int columns,
                              boolean bannerMode) {
        super(itemView);
        this.pageListener = pageListener;
        this.bannerMode = bannerMode;
        bannerView = itemView.findViewById(R.id.iv_normal_banner);
        ViewGroup.LayoutParams lp = bannerView.getLayoutParams();
        lp.height = small ? sizes.smallItemHeight : columns == sizes.bigImgSpanCount ? sizes.ivBigImgH : sizes.normalItemHeight;
    }

    public void bind(int position, Channel channel, Series series, String cover, CacheEntry group) {
        if (bannerMode) {
            ImageUtil.loadNetworkImage(bannerView, ChannelBaseHolder.fileUrl(group.coverUrl));
            bannerView.setOnClickListener(v -> pageListener.onPageOpened(channel, null, false, channel.groupList.indexOf(group)));
        } else {
            ImageUtil.loadNetworkImage(bannerView, ChannelBaseHolder.fileUrl(cover));
            bannerView.setOnClickListener(v -> pageListener.onPageOpened(channel, series, false, channel.sections.indexOf(series)));
        }
    }
}
