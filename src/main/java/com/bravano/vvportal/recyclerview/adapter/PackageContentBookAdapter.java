/*
 * Shows the books of a package as a list of Section entries. Every holder shares the same image
 * size, category and PageListener, and each one is bound only with its position and book.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.recyclerview.viewholder.PackageContentBookHolder;

import java.util.ArrayList;

public class PackageContentBookAdapter extends RecyclerView.Adapter{

    private ArrayList<Section> books;

    /**
     * Fixed at construction. Note that the holder constructor receives the height before the
     * width.
     */
    private final float imageWidth, imageHeight;

    private final Series category;

    private PageListener downloadManager;

    private final LayoutInflater inflater;

    private Activity activity;

    public PackageContentBookAdapter(Activity activity, ArrayList<Section> books, float imageWidth, float imageHeight, Series category, PageListener downloadManager) {
        this.activity = activity;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.category = category;
        this.downloadManager = downloadManager;
        inflater = LayoutInflater.from(activity);
        // A null list becomes an empty one. A non-null list is kept by reference, so changes the
        // caller makes show up after a refresh.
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
        return createBookHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindBook((PackageContentBookHolder)holder, position);
    }

    /**
     * Passes only the position and the book. All other data reaches the holder at creation.
     */
    public void bindBook(PackageContentBookHolder h, int p) {
        h.bind(p, books.get(p));
    }

    public PackageContentBookHolder createBookHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_package_content_book, parent, false);
        return new PackageContentBookHolder(v, activity, imageHeight, imageWidth, category, downloadManager);
    }
}
