/*
 * Lists the Section entries of one channel, either as image cards or as plain list rows, chosen at
 * construction by imageMode. Every row uses the same holder class, picked in onCreateViewHolder,
 * and is bound with its position, the shared channel and its section. setData replaces both the
 * sections and the channel, then redraws all rows.
 */
package com.bravano.vvportal.recyclerview.adapter.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.recyclerview.viewholder.SpecialColumnImgHolder;
import com.bravano.vvportal.recyclerview.viewholder.SpecialColumnListHolder;

import java.util.ArrayList;
import java.util.List;

public class SpecialColumnAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater inflater;
    private final boolean imageMode;
    /**
     * A public live list. Changing it directly does not notify the RecyclerView.
     */
    public List<Section> items;
    private Channel channel;

    public SpecialColumnAdapter(Context context, boolean imageMode) {
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
        this.imageMode = imageMode;
    }

    /**
     * hasIcon becomes imageMode. The list is copied into items, and must not be null because
     * ArrayList.addAll(null) throws. Unlike setData, this constructor does not call
     * notifyDataSetChanged.
     */
    public SpecialColumnAdapter(Context context, boolean hasIcon, Channel channel, ArrayList<Section> list) {
        this(context, hasIcon);
        this.channel = channel;
        items.addAll(list);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is only one view type, so imageMode alone decides the holder class for every row.
        return imageMode ? new SpecialColumnImgHolder(inflater.inflate(R.layout.holder_banner_special_img, parent, false)) : new SpecialColumnListHolder(inflater.inflate(R.layout.holder_banner_special_list, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Section section = items.get(position);
        if (holder instanceof SpecialColumnImgHolder) {
            SpecialColumnImgHolder havePic = (SpecialColumnImgHolder) holder;
            havePic.bindData(position, channel, section);
        } else if (holder instanceof SpecialColumnListHolder) {
            SpecialColumnListHolder noPic = (SpecialColumnListHolder) holder;
            noPic.bindData(position, channel, section);
        }
    }

    public void setData(List<Section> columns, Channel channel) {
        this.channel = channel;
        items.clear();
        // A null columns argument leaves the list empty, so the next redraw shows no rows.
        if (columns != null)
            items.addAll(columns);
        notifyDataSetChanged();
    }
}
