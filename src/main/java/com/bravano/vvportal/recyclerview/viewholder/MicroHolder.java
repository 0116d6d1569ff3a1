package com.bravano.vvportal.recyclerview.viewholder;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.animation.pager.MicroBannerPagerAdapter;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.customview.ChannelTitleBar;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.listener.ProgressListener;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.util.BookViewUtils;

/**
 * Channel type 11: the micro-library row, icons with names, one line a page: four big ones for the
 * library's groups, five small ones for series (MicroBannerPagerAdapter).
 */
public class MicroHolder extends ChannelBaseHolder {

    private final Activity activity;
    private final HomeLayoutSizes sizes;
    private final PageListener pageListener;
    private final ChannelTitleBar titleBar;
    private final ViewPager pager;
    private MicroBannerPagerAdapter adapter;
    private boolean groups;

    public MicroHolder(View itemView, Activity activity, HomeLayoutSizes sizes, ProgressListener progressListener,
                       PageListener pageListener, int pageId, boolean showNames) {
        super(itemView);
        this.activity = activity;
        this.sizes = sizes;
        this.pageListener = pageListener;
        titleBar = itemView.findViewById(R.id.ctb_channel);
        pager = itemView.findViewById(R.id.vp_channel);
        keepPage(pager, progressListener);
    }

    @Override
    public void bindData(int position, Channel channel, Integer savedPage) {
        BookViewUtils.setTopMargin(itemView, channel);
        BookViewUtils.setTitleBar(channel.position, channel.title, channel.code, titleBar, false);
        boolean libraryGroups = channel.groupList != null && !channel.groupList.isEmpty();
        int columns = libraryGroups ? 4 : 5;
        if (adapter == null || groups != libraryGroups) {
            groups = libraryGroups;
            adapter = new MicroBannerPagerAdapter(activity, sizes, pageListener, columns, libraryGroups);
            pager.setAdapter(adapter);
        }
        adapter.setBannerConfig(columns, channel, columns, libraryGroups ? sizes.microSpacingBig4 : sizes.microSpacing5);
        adapter.refresh();
        ViewGroup.LayoutParams lp = pager.getLayoutParams();
        lp.height = itemView.getResources().getDimensionPixelSize(R.dimen.store_micro_item_height) + sizes.channelBotSizeSmall;
        pager.setLayoutParams(lp);
        restorePage(pager, savedPage);
    }
}
