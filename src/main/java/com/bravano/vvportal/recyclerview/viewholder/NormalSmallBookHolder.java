package com.bravano.vvportal.recyclerview.viewholder;

import android.app.Activity;
import android.view.View;

import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.listener.ActionListener;
import com.bravano.vvportal.listener.ItemOpenListener;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.listener.ProgressListener;

/** Channel type 2: the channel's series as small banners, several a line. */
public class NormalSmallBookHolder extends ChannelNormalHolder {

    public NormalSmallBookHolder(View itemView, Activity activity, HomeLayoutSizes sizes, ProgressListener progressListener,
                                 PageListener pageListener, ActionListener actionListener, ItemOpenListener openListener,
                                 int pageId, boolean showNames) {
        super(itemView, activity, sizes, progressListener, pageListener, actionListener, openListener, true, false);
    }
}
