/*
 * Shows a channel's first section as a vertical list of books under a title bar inside a
 * RecyclerView row. The constructor binds the views and builds the adapter once. bindData then
 * fills the title bar, top margin and adapter for each channel. The title bar's more action posts
 * the bound channel on the default EventBus.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.qianhuaz.app.R;
import com.bravano.vvportal.customview.ChannelTitleBar;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.recyclerview.adapter.base.SpecialColumnAdapter;
import com.bravano.vvportal.transfer.ChannelHolder;
import com.bravano.vvportal.util.BookViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ChannelSpecialColumnHolder extends RecyclerView.ViewHolder {

    private final View itemView;
    private final boolean showAll;

    @BindView(R.id.ctb_special_column)
    public ChannelTitleBar ctb;

    @BindView(R.id.rv_special_column)
    public RecyclerView rv;

    private SpecialColumnAdapter adapter;

    public ChannelSpecialColumnHolder(View itemView, Context context, boolean showAll) {
        super(itemView);
        // Views must be bound before setupViews runs, because it dereferences rv and ctb.
        ButterKnife.bind(this, itemView);
        this.itemView = itemView;
        this.showAll = showAll;
        setupViews(context);
    }

    /**
     * bindData sets this on every call, even when it returns early. It is read only when the more
     * action fires, so the posted channel is the one bound last.
     */
    private Channel channelInfo;

    private void setupViews(Context context) {
        adapter = new SpecialColumnAdapter(context, showAll);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(context));
        rv.setAdapter(adapter);

        ctb.setChannelTitleMoreClickListener(() -> org.greenrobot.eventbus.EventBus.getDefault().post(new ChannelHolder(channelInfo)));
    }

    public void bindData(int layoutListViewIndex, Channel channel) {
        channelInfo = channel;
        // With no section, or a first section with no books, the method returns without touching
        // the title bar or adapter, so the row keeps what it showed before.
        if (null == channel.sections || channel.sections.isEmpty()) {
            return;
        }
        Series series = channel.sections.get(0);
        if (null == series.bookList || series.bookList.isEmpty()) {
            return;
        }
        boolean showMore;

        // For example, a count of 3 with 5 books gives showMore true and only 3 books shown, while
        // a count of 5 with 5 books gives false and all five are shown.
        if (channel.count < series.bookList.size()) {
            showMore = true;
        } else {
            showMore = false;
        }


        BookViewUtils.setTitleBar(channel.position, channel.title, channel.code, ctb, showMore);
        BookViewUtils.setTopMargin(itemView, channel);
        if (showMore) {
            // only the first channel.count books are shown
            List books = new ArrayList<>();
            // Indices stay below bookList.size() because showMore holds only when count < size.
            for (int i=0;i<channel.count;i++){
                books.add(series.bookList.get(i));
            }

            adapter.setData(books,channel);
        } else {
            adapter.setData(series.bookList,channel);
        }
    }
}
