package com.bravano.vvportal.microlib.page;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.helper.FontSizeCalculator;
import com.bravano.vvportal.microlib.event.CacheSource;
import com.bravano.vvportal.microlib.model.CacheKey;
import com.bravano.vvportal.model.Channel;

import org.greenrobot.eventbus.EventBus;

/**
 * The plain search channel of a micro library: a search box that posts CacheSource(component) when tapped.
 */
public class ChannelSearchSearchHolder extends RecyclerView.ViewHolder {

    private final TextView tvSearchBox;
    private CacheKey component;

    public ChannelSearchSearchHolder(View itemView) {
        super(itemView);
        tvSearchBox = itemView.findViewById(R.id.tv_channel_search_box);
        tvSearchBox.setOnClickListener(v -> EventBus.getDefault().post(new CacheSource(component)));
    }

    public void bindData(Channel channel) {
        component = FontSizeCalculator.isNotEmpty(channel.componentList) ? channel.componentList.get(0) : null;
        tvSearchBox.setHint(component != null ? component.componentPlaceHolder : null);
    }
}
