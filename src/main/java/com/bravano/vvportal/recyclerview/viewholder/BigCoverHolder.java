package com.bravano.vvportal.recyclerview.viewholder;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.animation.pager.BigCoverPagerAdapter;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.customview.ChannelTitleBar;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.listener.ProgressListener;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.util.BookViewUtils;

/**
 * Channel type 5: the books of the first series as big cover cards, one a page, each with its buy /
 * log-in / read button (BigCoverPagerAdapter).
 */
public class BigCoverHolder extends ChannelBaseHolder {

    private final HomeLayoutSizes sizes;
    private final ChannelTitleBar titleBar;
    private final ViewPager pager;
    private final BigCoverPagerAdapter adapter;

    public BigCoverHolder(View itemView, Activity activity, ProgressListener progressListener, PageListener pageListener,
                          HomeLayoutSizes sizes) {
        super(itemView);
        this.sizes = sizes;
        titleBar = itemView.findViewById(R.id.ctb_channel);
        pager = itemView.findViewById(R.id.vp_channel);
        adapter = new BigCoverPagerAdapter(activity, sizes, null, pageListener);
        pager.setAdapter(adapter);
        keepPage(pager, progressListener);
    }

    @Override
    public void bindData(int position, Channel channel, Integer savedPage) {
        BookViewUtils.setTopMargin(itemView, channel);
        BookViewUtils.setTitleBar(channel.position, channel.title, channel.code, titleBar, false);
        Series series = firstSeries(channel);
        adapter.setItems(series == null ? null : series.bookList);
        ViewGroup.LayoutParams lp = pager.getLayoutParams();
        lp.height = (int) sizes.bigCoverBlockHeight;
        pager.setLayoutParams(lp);
        restorePage(pager, savedPage);
    }
}
