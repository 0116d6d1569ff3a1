package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.model.SortKey;

/** A first-level filter of a special column's detail (a group of its media by start page). */
public class SpecialFilterYearHolder extends RecyclerView.ViewHolder {

    private final TextView nameView;

    public SpecialFilterYearHolder(View itemView) {
        super(itemView);
        nameView = (TextView) itemView;
    }

    public void bind(SortKey key) {
        nameView.setText(String.valueOf(key.value));
        nameView.setSelected(key.selected);
    }
}
