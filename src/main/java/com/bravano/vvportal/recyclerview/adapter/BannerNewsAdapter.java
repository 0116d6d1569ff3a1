/*
 * Shows a list of BookData news entries. Each row is bound together with the current channel and
 * that channel's first section. The list stays empty until setNews supplies a channel and entries.
 * Each holder receives the HomeLayoutSizes and ItemActionListener given to the constructor.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.listener.ItemActionListener;
import com.bravano.vvportal.model.BookData;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.recyclerview.viewholder.BannerNewsHolder;

import java.util.ArrayList;

public class BannerNewsAdapter extends RecyclerView.Adapter {

    private final LayoutInflater inflater;

    private Channel bookSet;

    private final HomeLayoutSizes clickListener;

    private final ItemActionListener downloadManager;

    /**
     * Set by setNews from the channel's first section, and passed unchanged to every bound row.
     */
    private Series currentNews;

    private ArrayList<BookData> newsList;

    public BannerNewsAdapter(Context context, HomeLayoutSizes listener, ItemActionListener itemActionListener) {
        inflater = LayoutInflater.from(context);
        clickListener = listener;
        downloadManager = itemActionListener;
        newsList = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return newsList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createNewsHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindNews((BannerNewsHolder)holder, position);
    }

    /**
     * Only the final position gets isLast true. With 3 entries, p=2 gives true, while p=0 and p=1
     * give false.
     */
    public void bindNews(BannerNewsHolder h, int p) {
        BookData data = newsList.get(p);
        boolean isLast = p == newsList.size() - 1;
        h.bind(p, bookSet, currentNews, data, isLast);
    }

    /**
     * A null channel, a channel with no sections, or a null list makes this return early, keeping
     * the previous contents and sending no change notification. An empty list clears the rows.
     */
    public void setNews(Channel bookSet, ArrayList<BookData> list) {
        if (bookSet == null || bookSet.sections.isEmpty() || list == null) {
            return;
        }

        this.bookSet = bookSet;
        // The first section is the only one used, so sections beyond index 0 never reach the
        // holders.
        currentNews = bookSet.sections.get(0);
        newsList.clear();
        if (!list.isEmpty()) {
            newsList.addAll(list);
        }
        notifyDataSetChanged();
    }

    public BannerNewsHolder createNewsHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.holder_banner_news_item, parent, false);
        return new BannerNewsHolder(v, clickListener, downloadManager);
    }
}
