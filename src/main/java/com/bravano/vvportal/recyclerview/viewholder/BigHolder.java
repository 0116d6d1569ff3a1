package com.bravano.vvportal.recyclerview.viewholder;

import android.app.Activity;
import android.view.View;

import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.listener.ProgressListener;

/** Channel type 1: the big pictures of a series, two a line. */
public class BigHolder extends ChannelItemHolder {

    public BigHolder(View itemView, Activity activity, HomeLayoutSizes sizes, ProgressListener progressListener,
              PageListener pageListener, int pageId, boolean showNames) {
        super(itemView, activity, sizes, progressListener, pageListener, false, true, sizes.bigImgSpanCount);
    }
}
