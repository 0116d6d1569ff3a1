package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

/** A province of the province picker; a tap picks it. */
public class ProvinceViewHolder extends RecyclerView.ViewHolder {

    public interface ProvinceListener {
        void onProvinceSelected(String province);
    }

    private final TextView nameView;
    private final ProvinceListener listener;

    public ProvinceViewHolder(View itemView, ProvinceListener listener) {
        super(itemView);
        this.listener = listener;
        nameView = (TextView) itemView;
    }

    public void bind(String province) {
        nameView.setText(province);
        itemView.setOnClickListener(v -> listener.onProvinceSelected(province));
    }
}
