package com.bravano.vvportal.recyclerview.viewholder;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.animation.pager.PackageContentPagerAdapter;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.customview.ChannelTitleBar;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.listener.ProgressListener;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.util.BookViewUtils;

/**
 * The contents of a book package (tablet book-set screen): the package's books in pages of
 * HomeLayoutSizes.gridCellCount (PackageContentPagerAdapter).
 */
public class BookPackageContentHolder extends ChannelBaseHolder {

    private final HomeLayoutSizes sizes;
    private final ChannelTitleBar titleBar;
    private final ViewPager pager;
    private final PackageContentPagerAdapter adapter;

    public BookPackageContentHolder(View itemView, Activity activity, ProgressListener progressListener, PageListener pageListener,
                                    HomeLayoutSizes sizes) {
        super(itemView);
        this.sizes = sizes;
        titleBar = itemView.findViewById(R.id.ctb_channel);
        pager = itemView.findViewById(R.id.vp_channel);
        adapter = new PackageContentPagerAdapter(activity, Math.max(1, sizes.gridCellCount), Math.max(1, sizes.columnCount), null,
                sizes.packageItemWidth, sizes.packageItemHeight, pageListener);
        pager.setAdapter(adapter);
        keepPage(pager, progressListener);
    }

    @Override
    public void bindData(int position, Channel channel, Integer savedPage) {
        BookViewUtils.setTitleBar(channel.position, channel.title, channel.code, titleBar, false);
        Series series = firstSeries(channel);
        adapter.setData(series == null ? new Series() : series);
        int rows = Math.max(1, sizes.gridCellCount / Math.max(1, sizes.columnCount));
        ViewGroup.LayoutParams lp = pager.getLayoutParams();
        lp.height = rows * (sizes.packageItemHeight + itemView.getResources().getDimensionPixelSize(R.dimen.store_item_name_height));
        pager.setLayoutParams(lp);
        restorePage(pager, savedPage);
    }
}
