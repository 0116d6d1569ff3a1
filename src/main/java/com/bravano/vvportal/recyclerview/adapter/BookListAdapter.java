/*
 * Shows a list of Section entries as book cells built from holder_more_book, sized by the
 * bookWidth and bookHeight inherited from BaseBookAdapter. The list given to the constructor is
 * kept by reference and then changed in place by replaceBooks, appendBooks and clearBooks, each of
 * which notifies the view of what changed.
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

public class BookListAdapter extends BaseBookAdapter {

    private LayoutInflater inflater;
    private final DownloadListener listener;
    /**
     * Never null, because the constructor puts an empty list in place of a null argument. A
     * non-null argument is stored as is, so the caller and this adapter share one list, and
     * getBooks returns that same object.
     */
    private ArrayList<Section> books;

    public BookListAdapter(Context context, ArrayList<Section> books, DownloadListener listener) {
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        if (books == null) {
            this.books = new ArrayList<>();
        } else {
            this.books = books;
        }
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.holder_more_book, parent, false);
        // Every holder gets the same listener once, at creation, so rebinding a holder to another
        // position needs no reset.
        BookViewHolder holder = new BookViewHolder(view, bookWidth, bookHeight);
        holder.setListener(listener);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((BookViewHolder) holder).bind(position, books.get(position));
    }

    public void replaceBooks(ArrayList<Section> books) {
        this.books.clear();
        // A null or empty argument leaves the list empty, and the full redraw below still runs.
        if (books != null && !books.isEmpty()) {
            this.books.addAll(books);
        }
        notifyDataSetChanged();
    }

    public void appendBooks(ArrayList<Section> books) {
        if (books != null && !books.isEmpty()) {
            int originalCount = this.books.size();
            this.books.addAll(books);
            // Only the new tail is announced. With 5 books present and 3 appended, rows 5 to 7 are
            // inserted and the existing rows are not rebound. Null or empty input sends no
            // notification at all.
            notifyItemRangeInserted(originalCount, books.size());
        }
    }

    public ArrayList<Section> getBooks() {
        return books;
    }

    public void clearBooks() {
        this.books.clear();
        notifyDataSetChanged();
    }

}
