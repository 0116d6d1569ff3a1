package com.bravano.vvportal.recyclerview.viewholder;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.animation.pager.GridPagerAdapter;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.customview.ChannelTitleBar;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.listener.ProgressListener;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.util.BookViewUtils;
import com.bravano.vvportal.util.ItemTypes;

import java.util.ArrayList;

/**
 * A row of item pages (GridPagerAdapter): the books of the channel's first series, channel.count lines
 * of `columns` items per page. showList picks the list layout, showBig the big items.
 */
public abstract class ChannelItemHolder extends ChannelBaseHolder {

    protected final HomeLayoutSizes sizes;
    protected final PageListener pageListener;
    protected final ChannelTitleBar titleBar;
    protected final ViewPager pager;
    private final GridPagerAdapter adapter;
    private final boolean showList;
    private final boolean showBig;
    private final int columns;

    public ChannelItemHolder(View itemView, Activity activity, HomeLayoutSizes sizes, ProgressListener progressListener,
                             PageListener pageListener, boolean showList, boolean showBig, int columns) {
        super(itemView);
        this.sizes = sizes;
        this.pageListener = pageListener;
        this.showList = showList;
        this.showBig = showBig;
        this.columns = columns;
        titleBar = itemView.findViewById(R.id.ctb_channel);
        pager = itemView.findViewById(R.id.vp_channel);
        adapter = new GridPagerAdapter(activity, showList, showBig, columns, sizes, pageListener);
        pager.setAdapter(adapter);
        keepPage(pager, progressListener);
    }

    @Override
    public void bindData(int position, Channel channel, Integer savedPage) {
        BookViewUtils.setTopMargin(itemView, channel);
        Series series = firstSeries(channel);
        ArrayList<Section> books = series == null || series.bookList == null ? new ArrayList<>() : series.bookList;
        int lines = Math.max(1, channel.count);
        int perPage = lines * columns;
        BookViewUtils.setTitleBar(channel.position, channel.title, channel.code, titleBar, false);
        adapter.setRowCount(perPage);
        adapter.setData(series == null ? new Series() : series, channel);
        int shownLines = (Math.min(perPage, books.size()) + columns - 1) / columns;
        ViewGroup.LayoutParams lp = pager.getLayoutParams();
        lp.height = shownLines * lineHeight(books);
        pager.setLayoutParams(lp);
        restorePage(pager, savedPage);
        bindSide(channel, series);
    }

    /** Height of one line of items: the cover, the name line and the gap below. */
    private int lineHeight(ArrayList<Section> books) {
        boolean square = !books.isEmpty();
        for (Section book : books) {
            if (!ItemTypes.isTypeFour(book.columns)) {
                square = false;
                break;
            }
        }
        int[] cover = ItemHolder.coverSize(sizes, showBig, showList, square);
        return cover[1] + itemView.getResources().getDimensionPixelSize(R.dimen.store_item_name_height) + sizes.channelBotSize;
    }

    /** Rows with a side picture bind it here. */
    protected void bindSide(Channel channel, Series series) {
    }
}
