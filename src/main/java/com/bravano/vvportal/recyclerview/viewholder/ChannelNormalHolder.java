package com.bravano.vvportal.recyclerview.viewholder;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.animation.pager.NormalBannerPagerAdapter;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.customview.ChannelTitleBar;
import com.bravano.vvportal.listener.ActionListener;
import com.bravano.vvportal.listener.ItemOpenListener;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.listener.ProgressListener;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.util.BookViewUtils;

/**
 * Channel type 3: the channel's series as banners (the micro-library groups for a library channel),
 * channel.count lines a page (NormalBannerPagerAdapter). The subclasses show small banners or the
 * channel's categories.
 */
public class ChannelNormalHolder extends ChannelBaseHolder {

    private final Activity activity;
    private final HomeLayoutSizes sizes;
    private final PageListener pageListener;
    private final ActionListener actionListener;
    private final ItemOpenListener openListener;
    private final boolean small;
    private final boolean categories;
    private final ChannelTitleBar titleBar;
    private final ViewPager pager;
    private NormalBannerPagerAdapter adapter;
    private boolean groups;

    public ChannelNormalHolder(View itemView, Activity activity, HomeLayoutSizes sizes, ProgressListener progressListener,
                               PageListener pageListener, ActionListener actionListener, ItemOpenListener openListener,
                               int pageId, boolean showNames) {
        this(itemView, activity, sizes, progressListener, pageListener, actionListener, openListener, false, false);
    }

    protected ChannelNormalHolder(View itemView, Activity activity, HomeLayoutSizes sizes, ProgressListener progressListener,
                                  PageListener pageListener, ActionListener actionListener, ItemOpenListener openListener,
                                  boolean small, boolean categories) {
        super(itemView);
        this.activity = activity;
        this.sizes = sizes;
        this.pageListener = pageListener;
        this.actionListener = actionListener;
        this.openListener = openListener;
        this.small = small;
        this.categories = categories;
        titleBar = itemView.findViewById(R.id.ctb_channel);
        pager = itemView.findViewById(R.id.vp_channel);
        keepPage(pager, progressListener);
    }

    @Override
    public void bindData(int position, Channel channel, Integer savedPage) {
        BookViewUtils.setTopMargin(itemView, channel);
        BookViewUtils.setTitleBar(channel.position, channel.title, channel.code, titleBar, false);
        boolean libraryGroups = !categories && channel.groupList != null && !channel.groupList.isEmpty();
        int columns = columns();
        if (adapter == null || groups != libraryGroups) {
            groups = libraryGroups;
            adapter = new NormalBannerPagerAdapter(activity, columns, pageListener, actionListener, openListener, small,
                    categories, sizes.channelBotSize, sizes, columns, libraryGroups);
            pager.setAdapter(adapter);
        }
        int lines = Math.max(1, channel.count);
        adapter.setBannerData(channel, lines * columns);
        int count = categories ? size(channel.details) : libraryGroups ? size(channel.groupList) : size(channel.sections);
        int shownLines = (Math.min(lines * columns, count) + columns - 1) / columns;
        ViewGroup.LayoutParams lp = pager.getLayoutParams();
        lp.height = shownLines * (lineHeight() + sizes.channelBotSize);
        pager.setLayoutParams(lp);
        restorePage(pager, savedPage);
    }

    protected int columns() {
        if (categories) {
            return VVPApplication.instance.appInfo.categoryType == 1 ? 1 : sizes.smallImgSpanCount;
        }
        return small ? sizes.smallSpanCount : sizes.normalSpanCount;
    }

    protected int lineHeight() {
        if (categories) {
            return itemView.getResources().getDimensionPixelSize(VVPApplication.instance.appInfo.categoryType == 1
                    ? R.dimen.store_category_list_height : R.dimen.store_category_img_height);
        }
        return small ? sizes.smallItemHeight : sizes.normalItemHeight;
    }

    private static int size(java.util.List<?> list) {
        return list == null ? 0 : list.size();
    }
}
