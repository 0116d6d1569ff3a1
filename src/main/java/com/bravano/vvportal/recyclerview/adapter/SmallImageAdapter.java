/*
 * Lists Sections as small image tiles, all with one layout. It keeps a flag that is true only
 * while every Section's columns value passes ItemTypes.isTypeFour. The flag is recomputed after
 * each change to the list and passed to every bind. The badge and compact settings are fixed to
 * false at construction.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.recyclerview.viewholder.ItemHolder;
import com.bravano.vvportal.util.ItemTypes;

import java.util.ArrayList;

public class SmallImageAdapter extends RecyclerView.Adapter {
    private Activity activity;
    private final PageListener imageLoader;
    private ArrayList<Section> books;

    private final HomeLayoutSizes clickListener;
    private int columns;

    private boolean showTitle;
    private final boolean showBadge;
    private boolean selectable;
    private final boolean compact;
    private boolean allAccessible;
    private final LayoutInflater inflater;

    /**
     * Keeps the caller's list itself rather than a copy, so setBooks, addBooks and clearBooks
     * change that list; null becomes a new empty list.
     */
    public SmallImageAdapter(Activity act, ArrayList<Section> books, HomeLayoutSizes clickListener, int columns, PageListener imageLoader) {
        this.columns = columns;
        this.activity = act;
        this.clickListener = clickListener;
        this.showTitle = true;
        this.showBadge = false;
        this.selectable = false;
        this.compact = false;
        this.imageLoader = imageLoader;
        this.inflater = LayoutInflater.from(act);

        allAccessible = true;
        if (books != null)
            this.books = books;
        else
            this.books = new ArrayList<>();
        updateAllAccessible();
    }

    /**
     * An empty list leaves the flag true, and the loop stops at the first Section that fails.
     */
    private void updateAllAccessible() {
        allAccessible = true;
        for (Section book : books) {
            if (!ItemTypes.isTypeFour(book.columns)) {
                allAccessible = false;
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createBookViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindBookViewHolder((ItemHolder) holder, position);
    }

    public void bindBookViewHolder(ItemHolder holder, int position) {
        holder.bind(position, books.get(position), allAccessible, null);
    }

    /**
     * A null or empty argument leaves the list empty; in every case the flag is recomputed and the
     * list redrawn.
     */
    public void setBooks(ArrayList<Section> books) {
        this.books.clear();
        if (books != null && !books.isEmpty()) {
            this.books.clear();
            this.books.addAll(books);
        }
        updateAllAccessible();
        notifyDataSetChanged();
    }

    /**
     * Null or empty input is ignored, with no redraw.
     */
    public void addBooks(ArrayList<Section> books) {
        if (books != null && !books.isEmpty()) {
            this.books.addAll(books);
            updateAllAccessible();
            notifyDataSetChanged();
        }
    }

    /**
     * Each holder gets the list size as it is when that holder is created.
     */
    public ItemHolder createBookViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_small_img, parent, false);
        return new ItemHolder(v, activity, compact, showBadge, columns, clickListener, imageLoader, books.size());
    }

    /**
     * Gives the live list, not a copy.
     */
    public ArrayList<Section> getBooks() {
        return books;
    }


    /**
     * Sets the flag directly to true, the same result updateAllAccessible gives for an empty list.
     */
    public void clearBooks() {
        books.clear();
        allAccessible = true;
        notifyDataSetChanged();
    }
}
