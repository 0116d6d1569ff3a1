/*
 * Shows the multimedia items of one section in a RecyclerView, ordered by each item's rank.
 * setData copies in new items and always re-sorts and refreshes. setDescending re-sorts only when
 * the direction actually changes. Every row uses the same holder layout and is bound with the
 * shared section plus its own item.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.multimedia.media.MultimediaItem;
import com.bravano.vvportal.recyclerview.viewholder.SpecialDetailItemHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SpecialDetailAdapter extends RecyclerView.Adapter {

    /**
     * Holds the current sort direction. applySort compares against it to skip sorting when nothing
     * changed, so it should only be changed through applySort.
     */
    public boolean descending;
    private List<MultimediaItem> items;
    private Section specialColumn;
    private final LayoutInflater inflater;

    public SpecialDetailAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createItemHolder is the only holder factory, so every view type
        // yields a SpecialDetailItemHolder.
        bindItem((SpecialDetailItemHolder) holder, position);
    }

    public void bindItem(SpecialDetailItemHolder holder, int position) {
        MultimediaItem item = items.get(position);
        holder.bindData(specialColumn, item);
    }

    public void setData(List<MultimediaItem> items, Section column, boolean descending) {
        specialColumn = column;
        // The adapter keeps its own list and copies the caller's items into it, so later changes
        // to the caller's list do not reach the adapter. A null list leaves it empty.
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        // Forced, because the contents changed even if the direction is the same as before.
        applySort(descending, true);
    }

    /** 应用排序，数据源更新的时候也会使用 */
    public void applySort(boolean descending, boolean force) {
        // 强制刷新或排序标志发生改变时才更新
        if (force || this.descending != descending) {
            this.descending = descending;
            // The comparator subtracts ranks. For ranks 3 and 5, ascending gives 3 - 5 = -2, so 3
            // comes first. Descending negates this to 2, so 5 comes first.
            Collections.sort(items, (v1, v2) -> descending ? -(v1.rank - v2.rank) : v1.rank - v2.rank);
            notifyDataSetChanged();
        }
    }

    /** 用于翻转排序表现方式 */
    public void setDescending(boolean descending) {
        applySort(descending, false);
    }

    public SpecialDetailItemHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.holder_special_detail_content_item, parent, false);
        return new SpecialDetailItemHolder(view);
    }

    /**
     * Returns the live list rather than a copy. Edits made through it skip notifyDataSetChanged
     * and the sort.
     */
    public List<MultimediaItem> getItems() {
        return items;
    }
}
