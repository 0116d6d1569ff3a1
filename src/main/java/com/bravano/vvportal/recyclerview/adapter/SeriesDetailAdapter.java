/*
 * Shows a series page. Row 0 is a header bound to the whole SeriesSlot, and each later row is a
 * book cell for one entry of series.series.bookList, so book i sits at row i + 1. Before any
 * series is set there are no rows at all. With an empty book list, only the header remains.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.listener.DownloadListener;
import com.bravano.vvportal.model.SeriesSlot;
import com.bravano.vvportal.recyclerview.adapter.base.BaseBookAdapter;
import com.bravano.vvportal.recyclerview.viewholder.BookViewHolder;
import com.bravano.vvportal.recyclerview.viewholder.SeriesHeaderViewHolder;

public class SeriesDetailAdapter extends BaseBookAdapter {

    private final LayoutInflater inflater;
    // 处理header的监听器
    private SeriesHeaderViewHolder.SeriesHeaderListener headerListener;
    /**
     * May be null until a series is supplied. setSeries ignores null, so once a series is set,
     * this field stays non-null.
     */
    private SeriesSlot series;
    // 处理book点击事件的监听器
    private final DownloadListener listener;

    public SeriesDetailAdapter(Context context, SeriesSlot series, DownloadListener listener, SeriesHeaderViewHolder.SeriesHeaderListener headerListener) {
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.headerListener = headerListener;
        this.series = series;
    }

    @Override
    public int getItemCount() {
        if (series == null) {
            return 0;
        }
        // Header plus books: 4 books give 5 rows, and 0 books give 1 row, the header alone.
        int size = series.series.bookList.size();
        if (size == 0) {
            return 1;
        } else {
            return size + 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only row 0 is the header; every other row is a book.
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.holder_series_detail_header, parent, false);
            SeriesHeaderViewHolder holder = new SeriesHeaderViewHolder(view);
            holder.setListener(headerListener);
            return holder;
        } else {
            View view = inflater.inflate(R.layout.holder_more_book, parent, false);
            // Book holders share the same listener and the inherited cell size.
            BookViewHolder holder = new BookViewHolder(view, bookWidth, bookHeight);
            holder.setListener(listener);
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Book holders receive the row position, while the list is read at position - 1 to skip
        // the header. Row 1 therefore shows book 0.
        if (holder instanceof SeriesHeaderViewHolder) {
            ((SeriesHeaderViewHolder) holder).bind(series);
        } else if (holder instanceof BookViewHolder) {
            ((BookViewHolder) holder).bind(position, series.series.bookList.get(position - 1));
        }
    }

    public void setSeries(SeriesSlot series) {
        // A null argument is ignored, leaving the current series and rows as they were.
        if (series != null) {
            this.series = series;
            notifyDataSetChanged();
        }
    }
}
