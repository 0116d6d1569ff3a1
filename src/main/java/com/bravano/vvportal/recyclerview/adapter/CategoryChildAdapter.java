/*
 * Shows the children of one Group as rows of a single layout, and each holder gets the shared
 * listener. The row count reads the group's children list directly, so the caller must notify
 * after changing that list.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.model.Group;
import com.bravano.vvportal.recyclerview.viewholder.CategoryChildHolder;

public class CategoryChildAdapter extends RecyclerView.Adapter {
    private final Group category;
    private final LayoutInflater inflater;
    private CategoryChildHolder.Listener listener;

    public CategoryChildAdapter(Context context, Group category, CategoryChildHolder.Listener listener) {
        this.inflater = LayoutInflater.from(context);
        this.category = category;
        this.listener = listener;
    }


    @Override
    public int getItemCount() {
        return category.children.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createChildHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindChildHolder((CategoryChildHolder) holder, position);
    }

    /**
     * The holder gets both the position and the child at that position.
     */
    public void bindChildHolder(CategoryChildHolder holder, int position) {
        holder.bind(position, category.children.get(position));
    }

    /**
     * The view type is ignored; every row uses the same layout.
     */
    public CategoryChildHolder createChildHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.holder_category_child, parent, false);
        return new CategoryChildHolder(v, listener);
    }
}
