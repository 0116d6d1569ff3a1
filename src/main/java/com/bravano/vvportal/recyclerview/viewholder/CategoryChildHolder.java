package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.model.Component;

/** A sub-category of a category's list: its name and book count; a tap opens it. */
public class CategoryChildHolder extends RecyclerView.ViewHolder {

    public interface Listener {
        void onChildClick(int position, Component child);
    }

    private final TextView nameView;
    private final TextView countView;
    private final Listener listener;

    public CategoryChildHolder(View itemView, Listener listener) {
        super(itemView);
        this.listener = listener;
        nameView = itemView.findViewById(R.id.tv_category_child_name);
        countView = itemView.findViewById(R.id.tv_category_child_count);
    }

    public void bind(int position, Component child) {
        nameView.setText(child.path);
        countView.setText(String.valueOf(child.width));
        itemView.setOnClickListener(v -> listener.onChildClick(position, child));
    }
}
