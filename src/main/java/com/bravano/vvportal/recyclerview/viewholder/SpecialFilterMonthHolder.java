package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.model.SortKey;

/** A second-level filter of a special column's detail: a range of its group, or the whole group. */
public class SpecialFilterMonthHolder extends RecyclerView.ViewHolder {

    private final TextView nameView;

    public SpecialFilterMonthHolder(View itemView) {
        super(itemView);
        nameView = (TextView) itemView;
    }

    public void bind(SortKey key) {
        nameView.setText(key.rank == Integer.MAX_VALUE ? String.valueOf(key.value) : key.value + " - " + key.rank);
        nameView.setSelected(key.selected);
    }
}
