package com.bravano.vvportal.recyclerview.viewholder;

import android.view.View;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.listener.PageListener;

/** Channel type 14 in the other styles: three cards of equal size. */
public class RecEqualHolder extends ChannelCardHolder {

    public RecEqualHolder(View itemView, HomeLayoutSizes sizes, PageListener pageListener, int pageId) {
        super(itemView, pageListener, R.id.iv_rec_equal_first, R.id.iv_rec_equal_second, R.id.iv_rec_equal_third);
    }
}
