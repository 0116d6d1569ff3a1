/*
 * Shows a fixed set of Sections as book rows with no header, wrapping each in a kind 1 ItemRecord
 * at construction. onBindViewHolder stores each row's position under the Section type in the base
 * class cache. The status methods read it back, update pageCount and duration in place, and redraw
 * that row. Adapter positions equal list indexes here, so lookups accept position 0.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.helper2.BookshelfWorker;
import com.bravano.vvportal.model.ItemRecord;
import com.bravano.vvportal.model.PeriodGoods;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.pay.PayFlow;
import com.bravano.vvportal.recyclerview.adapter.base.ChannelBaseAdapter;
import com.bravano.vvportal.recyclerview.viewholder.ViewCallbacks;

import java.util.ArrayList;

public class ShelfBookAdapter extends ChannelBaseAdapter {

    private ArrayList<ItemRecord> items;

    /**
     * The Sections are wrapped in new records here; adding to or removing from books later does
     * not change the rows.
     */
    public ShelfBookAdapter(Context context, Handler handler, ArrayList<Section> books, ViewCallbacks.Callback callback) {
        super(context, handler, callback);
        items = new ArrayList<>();
        for (Section book : books) {
            ItemRecord item = new ItemRecord(1, -1L, -1, book, false);
            items.add(item);
        }
    }
    
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v1 = inflater.inflate(R.layout.holder_book_shelf_book_item, parent, false);
        ViewCallbacks viewCallbacks = new ViewCallbacks(v1, this, handler, itemWidth, itemHeight, spacing, margin);
        viewCallbacks.setListener(listener);
        return viewCallbacks;
    }

    /**
     * Uses the position as given; a position past the list yields no book and no redraw.
     */
    public void setNote(int position, PeriodGoods periodGoods) {
        if (position >= 0) {
            Section book = getBook(position);
            if (book != null) {
                PayFlow.markOrderPaid(book, periodGoods);
                notifyItemChanged(position);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
        ItemRecord item = items.get(position);
        // Positions are known only once a row is bound, so status calls made before that find
        // nothing for it.
        putCache(((Section) item.owner).type, position);
        ViewCallbacks holder = (ViewCallbacks) holder1;
        holder.bind(item, position, 1);
    }

    /**
     * The type check guards against a cached position that now holds a different Section.
     */
    public void markReady(int catalogId) {
        int pos = getCache(catalogId);
        if (pos >= 0) {
            Section book = getBook(pos);
            if (book != null && book.type == catalogId) {
                book.pageCount = 2;
                notifyItemChanged(pos);
            }
        }
    }

    /**
     * Updates only rows that BookshelfWorker.canOpenItem accepts; the progress goes into duration
     * and pageCount becomes 1.
     */
    public void setProgress(int catId, int progress) {
        int pos = getCache(catId);
        if (pos >= 0) {
            Section book = getBook(pos);
            if (book != null && book.type == catId && BookshelfWorker.canOpenItem(book)) {
                book.duration = progress;
                if (book.pageCount != 1) book.pageCount = 1;
                notifyItemChanged(pos);
            }
        }
    }

    public void markPaused(int catId) {
        int pos = getCache(catId);
        if (pos >= 0) {
            Section book = getBook(pos);
            if (book != null && book.type == catId) {
                book.pageCount = 3;
                notifyItemChanged(pos);
            }
        }
    }

    /**
     * A duration of 0 is raised to 3 before pageCount becomes 1.
     */
    public void markDownloading(int catId) {
        int pos = getCache(catId);
        if (pos >= 0) {
            Section book = getBook(pos);
            if (book != null && book.type == catId) {
                if (book.duration == 0) book.duration = 3;
                book.pageCount = 1;
                notifyItemChanged(pos);
            }
        }
    }

    /**
     * Works like markDownloading but sets pageCount 4.
     */
    public void markInstalling(int catId) {
        int pos = getCache(catId);
        if (pos >= 0) {
            Section book = getBook(pos);
            if (book != null && book.type == catId) {
                if (book.duration == 0) book.duration = 3;
                book.pageCount = 4;
                notifyItemChanged(pos);
            }
        }
    }

    /**
     * Gives null past the end rather than throwing.
     */
    public Section getBook(int position) {
        if (position < items.size()) {
            ItemRecord item = items.get(position);
            return (Section) item.owner;
        } else {
            return null;
        }
    }

    /**
     * Disables the record at this position; out-of-range positions are ignored.
     */
    @Override
    public void onItemSelected(int absPos) {
        ItemRecord item = (absPos < items.size()) ? items.get(absPos) : null;
        if (item != null) item.enabled = false;
    }
}
