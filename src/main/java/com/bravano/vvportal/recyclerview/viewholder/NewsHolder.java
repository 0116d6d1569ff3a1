package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.listener.ItemActionListener;
import com.bravano.vvportal.model.BookData;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.recyclerview.adapter.BannerNewsAdapter;
import com.bravano.vvportal.util.BookViewUtils;

import java.util.ArrayList;

/**
 * Channel type 13: the first channel.count news of the channel's first series (BannerNewsAdapter); when
 * there are more, the title bar's "more" hands the channel to ItemActionListener.onItemClick.
 */
public class NewsHolder extends ChannelTextHolder {

    private final BannerNewsAdapter adapter;
    private Channel channel;

    public NewsHolder(View itemView, HomeLayoutSizes sizes, ItemActionListener actionListener) {
        super(itemView);
        RecyclerView newsList = itemView.findViewById(R.id.rv_channel_news);
        newsList.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
        newsList.setNestedScrollingEnabled(false);
        adapter = new BannerNewsAdapter(itemView.getContext(), sizes, actionListener);
        newsList.setAdapter(adapter);
        titleBar.setChannelTitleMoreClickListener(() -> actionListener.onItemClick(channel));
    }

    @Override
    public void bindData(int position, Channel channel) {
        this.channel = channel;
        BookViewUtils.setTopMargin(itemView, channel);
        Series series = ChannelBaseHolder.firstSeries(channel);
        ArrayList<BookData> news = series == null || series.volumes == null ? new ArrayList<>() : series.volumes;
        int shown = channel.count > 0 ? Math.min(channel.count, news.size()) : news.size();
        BookViewUtils.setTitleBar(channel.position, channel.title, channel.code, titleBar, shown < news.size());
        adapter.setNews(channel, new ArrayList<>(news.subList(0, shown)));
    }
}
