package com.bravano.vvportal.recyclerview.viewholder;

import android.app.Activity;
import android.view.View;

import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.listener.ActionListener;
import com.bravano.vvportal.listener.ItemOpenListener;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.listener.ProgressListener;

/**
 * Channel type 16: the channel's categories (ContentDao loads them for this type), as pictures or as a list
 * with their sub-categories (the app's category view type).
 */
public class NormalSmallCoverHolder extends ChannelNormalHolder {

    public NormalSmallCoverHolder(View itemView, Activity activity, HomeLayoutSizes sizes, ProgressListener progressListener,
                                  PageListener pageListener, ActionListener actionListener, ItemOpenListener openListener,
                                  int pageId) {
        super(itemView, activity, sizes, progressListener, pageListener, actionListener, openListener, false, true);
    }
}
