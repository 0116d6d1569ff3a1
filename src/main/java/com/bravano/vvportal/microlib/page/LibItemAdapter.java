package com.bravano.vvportal.microlib.page;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.microlib.event.ItemWrapper;
import com.bravano.vvportal.microlib.model.ChannelInfo;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Library items (of a group, a search or the favourites); the matched words of a search stay highlighted.
 * A tapped item is posted as ItemWrapper.
 */
public class LibItemAdapter extends RecyclerView.Adapter<LibItemAdapter.ItemHolder> {

    private final LayoutInflater inflater;
    private final List<ChannelInfo> items = new ArrayList<>();

    public LibItemAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setItems(List<ChannelInfo> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    public List<ChannelInfo> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(inflater.inflate(R.layout.holder_micro_lib_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        ChannelInfo item = items.get(position);
        holder.tvName.setText(item.nameSpan != null ? item.nameSpan : item.name);
        holder.tvDesc.setText(item.descriptionSpan != null ? item.descriptionSpan : item.description);
        holder.itemView.setOnClickListener(v -> EventBus.getDefault().post(new ItemWrapper(item)));
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView tvName;
        final TextView tvDesc;

        ItemHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_micro_lib_item_name);
            tvDesc = itemView.findViewById(R.id.tv_micro_lib_item_desc);
        }
    }
}
