package com.bravano.vvportal.recyclerview.viewholder;

import android.view.View;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.listener.PageListener;

/** Channel type 14 in list style: one big card on the left, two small ones on the right. */
public class RecSeparateHolder extends ChannelCardHolder {

    public RecSeparateHolder(View itemView, HomeLayoutSizes sizes, PageListener pageListener, int pageId) {
        super(itemView, pageListener, R.id.iv_rec_left, R.id.iv_rec_right_top, R.id.iv_rec_right_bottom);
    }
}
