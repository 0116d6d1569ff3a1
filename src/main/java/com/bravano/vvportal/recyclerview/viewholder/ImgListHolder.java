package com.bravano.vvportal.recyclerview.viewholder;

import android.app.Activity;
import android.view.View;

import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.listener.ProgressListener;

/** Channel type 7: a list of small covers with their names. */
public class ImgListHolder extends ChannelItemHolder {

    public ImgListHolder(View itemView, Activity activity, HomeLayoutSizes sizes, ProgressListener progressListener,
              PageListener pageListener) {
        super(itemView, activity, sizes, progressListener, pageListener, true, false, sizes.smallListSpanCount);
    }
}
