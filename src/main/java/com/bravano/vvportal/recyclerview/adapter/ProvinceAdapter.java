/*
 * Shows a fixed array of province names, one holder_province row per entry, with the same
 * ProvinceListener passed to every holder.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.recyclerview.viewholder.ProvinceViewHolder;

public class ProvinceAdapter extends RecyclerView.Adapter {

    // 布局填充器，用于创建视图
    private final LayoutInflater inflater;
    // 省份数据数组
    private final String[] provinces;
    // 监听器，用于处理省份选择事件
    private ProvinceViewHolder.ProvinceListener listener;

    public ProvinceAdapter(Context context, String[] provinces, ProvinceViewHolder.ProvinceListener listener) {
        this.inflater  = LayoutInflater.from(context);
        // Kept as passed, without copying, and must not be null, since getItemCount reads its
        // length. Later edits to the array's entries appear on the next bind.
        this.provinces = provinces;
        this.listener  = listener;
    }

    // 返回数据项总数
    @Override
    public int getItemCount() {
        return provinces.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.holder_province, parent, false);
        // A new holder is made for each created view, and each receives the shared listener.
        return new ProvinceViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ProvinceViewHolder) holder).bind(provinces[position]);
    }
}
