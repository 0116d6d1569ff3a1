/*
 * Lists SortKey filter entries and uses each entry's group as its view type. Group 1 gets a year
 * holder and every other group gets a month holder. setItems replaces the contents and refreshes
 * the whole list.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.model.SortKey;
import com.bravano.vvportal.recyclerview.viewholder.SpecialFilterMonthHolder;
import com.bravano.vvportal.recyclerview.viewholder.SpecialFilterYearHolder;

import java.util.ArrayList;
import java.util.List;

public class SpecialFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final LayoutInflater inflater;
    private List<SortKey> items;

    public SpecialFilterAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // An entry with group 1 is laid out as a year row. A group of 2, 0 or any other value is
        // laid out as a month row.
        return items.get(position).group;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == 1) {
            v = inflater.inflate(R.layout.holder_special_detail_filter_year, parent, false);
            return new SpecialFilterYearHolder(v);
        } else {
            v = inflater.inflate(R.layout.holder_special_detail_filter_month, parent, false);
            return new SpecialFilterMonthHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each holder binds only when its class matches, so the holder kind follows the view type
        // chosen above.
        SortKey sortKey = items.get(position);
        if (holder instanceof SpecialFilterYearHolder) {
            ((SpecialFilterYearHolder) holder).bind(sortKey);
        } else if (holder instanceof SpecialFilterMonthHolder) {
            ((SpecialFilterMonthHolder) holder).bind(sortKey);
        }
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the argument do not
     * affect it. A null argument leaves the list empty.
     */
    public void setItems(List<SortKey> list) {
        items.clear();
        if (null != list) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }
}
