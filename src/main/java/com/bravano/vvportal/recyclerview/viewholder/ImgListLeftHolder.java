package com.bravano.vvportal.recyclerview.viewholder;

import android.app.Activity;
import android.view.View;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.listener.ProgressListener;

/** Channel type 8: a list of small covers with the series' picture on the left. */
public class ImgListLeftHolder extends ImgListSideHolder {

    public ImgListLeftHolder(View itemView, Activity activity, HomeLayoutSizes sizes, ProgressListener progressListener,
              PageListener pageListener) {
        super(itemView, activity, sizes, progressListener, pageListener, R.id.iv_channel_img_list_left, R.id.iv_channel_img_list_right);
    }
}
