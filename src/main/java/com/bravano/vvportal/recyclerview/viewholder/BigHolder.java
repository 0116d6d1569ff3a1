package com.bravano.vvportal.recyclerview.viewholder;

import android.app.Activity;
import android.view.View;

import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.listener.ProgressListener;

/**
 * Channel type 1: the channel's series as big pictures, bigImgSpanCount a line (ContentDao loads no books
 * for this type); a tap opens the series.
 */
public class BigHolder extends ChannelNormalHolder {

    private final HomeLayoutSizes sizes;

    public BigHolder(View itemView, Activity activity, HomeLayoutSizes sizes, ProgressListener progressListener,
              PageListener pageListener, int pageId, boolean showNames) {
        super(itemView, activity, sizes, progressListener, pageListener, null, null, false, false);
        this.sizes = sizes;
    }

    @Override
    protected int columns() {
        return sizes.bigImgSpanCount;
    }

    @Override
    protected int lineHeight() {
        return sizes.ivBigImgH;
    }
}
