package com.bravano.vvportal.recyclerview.viewholder;

import android.app.Activity;
import android.view.View;

import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.listener.ProgressListener;

/** Channel type 6: a grid of small covers. */
public class ImgListGridHolder extends ChannelItemHolder {

    public ImgListGridHolder(View itemView, Activity activity, HomeLayoutSizes sizes, ProgressListener progressListener,
              PageListener pageListener) {
        super(itemView, activity, sizes, progressListener, pageListener, false, false, sizes.smallImgSpanCount);
    }
}
