/*
 * Shows Section entries as book cells from holder_more_book, sized by the inherited bookWidth and
 * bookHeight, with one DownloadListener shared by every holder. The constructor keeps a non-null
 * list by reference. setBooks and clearBooks change that list in place and redraw every row.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.listener.DownloadListener;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.recyclerview.adapter.base.BaseBookAdapter;
import com.bravano.vvportal.recyclerview.viewholder.BookViewHolder;

import java.util.ArrayList;

public class MoreBookAdapter extends BaseBookAdapter {

    private final LayoutInflater inflater;
    /**
     * Never null, because a null constructor argument is replaced by an empty list. A non-null
     * argument is shared with the caller.
     */
    private ArrayList<Section> books;
    // 处理book点击事件的监听器
    private final DownloadListener listener;

    public MoreBookAdapter(Context context, ArrayList<Section> books, DownloadListener listener) {
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        if (books != null) {
            this.books = books;
        }else{
            this.books = new ArrayList<>();
        }
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.holder_more_book, parent, false);
        // The listener is set once, when the holder is created, and is not set again on rebinding.
        BookViewHolder holder = new BookViewHolder(view, bookWidth, bookHeight);
        holder.setListener(listener);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((BookViewHolder) holder).bind(position, books.get(position));
    }

    /**
     * Clears first, so a null argument leaves the list empty. Any list given, even an empty one,
     * is copied in, and the whole list is redrawn.
     */
    public void setBooks(ArrayList<Section> books) {
        this.books.clear();
        if (books != null) {
            this.books.addAll(books);
        }
        notifyDataSetChanged();
    }

    public void clearBooks() {
        this.books.clear();
        notifyDataSetChanged();
    }

}
