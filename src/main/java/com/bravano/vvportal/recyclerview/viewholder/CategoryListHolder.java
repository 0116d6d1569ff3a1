package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.listener.ItemOpenListener;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Component;
import com.bravano.vvportal.model.Group;

/**
 * A category as a line: its name, then its sub-categories. The name opens the category, a sub-category
 * opens that one (as bookId / bookName of onItemOpened; -1 / null for the category itself).
 */
public class CategoryListHolder extends RecyclerView.ViewHolder {

    private final LayoutInflater inflater;
    private final ItemOpenListener openListener;
    private final TextView nameView;
    private final ViewGroup childrenView;

    public CategoryListHolder(View itemView, LayoutInflater inflater, ItemOpenListener openListener) {
        super(itemView);
        this.inflater = inflater;
        this.openListener = openListener;
        nameView = itemView.findViewById(R.id.tv_category_list_name);
        childrenView = itemView.findViewById(R.id.ll_category_list_children);
    }

    public void bind(Group category, Channel channel) {
        nameView.setText(category.note);
        nameView.setOnClickListener(v -> openListener.onItemOpened(category.sequence, category.note, channel.type,
                category.code, -1, null, channel));
        childrenView.removeAllViews();
        if (category.children == null) return;
        for (Component child : category.children) {
            TextView childView = (TextView) inflater.inflate(R.layout.item_category_list_child, childrenView, false);
            childView.setText(child.path);
            childView.setOnClickListener(v -> openListener.onItemOpened(category.sequence, category.note, channel.type,
                    category.code, child.sequence, child.path, channel));
            childrenView.addView(childView);
        }
    }
}
