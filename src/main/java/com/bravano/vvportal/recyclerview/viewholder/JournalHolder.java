package com.bravano.vvportal.recyclerview.viewholder;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.animation.pager.JournalPagerAdapter;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.customview.JournalVP;
import com.bravano.vvportal.listener.ItemActionListener;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.listener.ProgressListener;
import com.bravano.vvportal.model.BookData;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.util.BookViewUtils;

import java.util.ArrayList;

/**
 * Channel type 15: the journal, a page-high pager with one issue a page (the web items of the channel's
 * series). Every page change goes to ProgressListener.onPageSelected (with whether it is the last issue).
 */
public class JournalHolder extends ChannelBaseHolder {

    private final JournalVP pager;
    private final JournalPagerAdapter adapter;

    public JournalHolder(View itemView, int pageId, Activity activity, ItemActionListener actionListener,
                         ProgressListener progressListener, PageListener pageListener, HomeLayoutSizes sizes) {
        super(itemView);
        pager = itemView.findViewById(R.id.vp_channel_journal);
        adapter = new JournalPagerAdapter(pager, activity, sizes, actionListener, null);
        pager.setAdapter(adapter);
        ViewGroup.LayoutParams lp = pager.getLayoutParams();
        lp.height = sizes.newsListHeight;
        keepPage(pager, progressListener);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                progressListener.onPageSelected(page, page == adapter.getCount() - 1);
            }
        });
    }

    @Override
    public void bindData(int position, Channel channel, Integer savedPage) {
        BookViewUtils.setTopMargin(itemView, channel);
        ArrayList<BookData> journals = new ArrayList<>();
        if (channel.sections != null) {
            for (Series series : channel.sections) {
                if (series.volumes != null) journals.addAll(series.volumes);
            }
        }
        adapter.setJournals(journals);
        restorePage(pager, savedPage);
    }
}
