package com.bravano.vvportal.recyclerview.viewholder;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.image.ImageUtil;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.listener.ProgressListener;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;

/**
 * A list of small covers with the series' own picture beside it (on the left or on the right); the
 * picture opens the series.
 */
public abstract class ImgListSideHolder extends ChannelItemHolder {

    private final NetworkImageView sideView;

    public ImgListSideHolder(View itemView, Activity activity, HomeLayoutSizes sizes, ProgressListener progressListener,
                             PageListener pageListener, int sideId, int hiddenId) {
        super(itemView, activity, sizes, progressListener, pageListener, true, false, Math.max(1, sizes.smallListSpanCount - 1));
        sideView = itemView.findViewById(sideId);
        itemView.findViewById(hiddenId).setVisibility(View.GONE);
        ViewGroup.LayoutParams lp = sideView.getLayoutParams();
        lp.width = sizes.smallListItemWidth;
        lp.height = sizes.smallListItemHeight;
        sideView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void bindSide(Channel channel, Series series) {
        String cover = channel.tags == null || channel.tags.isEmpty() ? null : channel.tags.get(0);
        ImageUtil.loadNetworkImage(sideView, fileUrl(cover));
        sideView.setOnClickListener(series == null ? null : v -> pageListener.onPageOpened(channel, series, false, 0));
    }
}
