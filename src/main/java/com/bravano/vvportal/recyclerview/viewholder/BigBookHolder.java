package com.bravano.vvportal.recyclerview.viewholder;

import android.app.Activity;
import android.view.View;

import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.listener.ProgressListener;

/** Channel type 12: the big book covers of a series with their names. */
public class BigBookHolder extends ChannelItemHolder {

    public BigBookHolder(View itemView, Activity activity, HomeLayoutSizes sizes, ProgressListener progressListener,
              PageListener pageListener, int pageId, boolean showNames) {
        super(itemView, activity, sizes, progressListener, pageListener, true, true, sizes.bigListSpanCount);
    }
}
