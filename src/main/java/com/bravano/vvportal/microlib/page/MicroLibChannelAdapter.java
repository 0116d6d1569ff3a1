package com.bravano.vvportal.microlib.page;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.helper.FontSizeCalculator;
import com.bravano.vvportal.microlib.event.CacheWrapper;
import com.bravano.vvportal.microlib.model.CacheEntry;
import com.bravano.vvportal.microlib.model.PageInfo;
import com.bravano.vvportal.model.Channel;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The channels of a micro library: search channels (type 9901 with picture and hot words, 9902 plain)
 * and channels listing their groups; a tapped group is posted as CacheWrapper.
 */
public class MicroLibChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater inflater;
    private final List<Channel> items = new ArrayList<>();
    private List<PageInfo> searchResults = new ArrayList<>();

    public MicroLibChannelAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setChannels(List<Channel> channels) {
        items.clear();
        items.addAll(channels);
        notifyDataSetChanged();
    }

    // hot words shown by the search channel
    public void setSearchResults(List<PageInfo> results) {
        searchResults = results;
        notifyDataSetChanged();
    }

    public List<Channel> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        int type = items.get(position).type;
        return type == 9901 || type == 9902 ? type : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 9901) {
            return new ChannelSearchImgHolder(inflater.inflate(R.layout.holder_channel_search_img, parent, false), 0, null, null);
        } else if (viewType == 9902) {
            return new ChannelSearchSearchHolder(inflater.inflate(R.layout.holder_channel_search_search, parent, false));
        }
        return new GroupChannelHolder(inflater.inflate(R.layout.holder_micro_lib_channel, parent, false), inflater);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Channel channel = items.get(position);
        if (holder instanceof ChannelSearchImgHolder) {
            ChannelSearchImgHolder vh = (ChannelSearchImgHolder) holder;
            vh.bindData(channel);
            vh.setResults(searchResults);
        } else if (holder instanceof ChannelSearchSearchHolder) {
            ((ChannelSearchSearchHolder) holder).bindData(channel);
        } else {
            ((GroupChannelHolder) holder).bindData(channel);
        }
    }

    static class GroupChannelHolder extends RecyclerView.ViewHolder {
        private final LayoutInflater inflater;
        private final TextView tvTitle;
        private final LinearLayout llGroups;

        GroupChannelHolder(View itemView, LayoutInflater inflater) {
            super(itemView);
            this.inflater = inflater;
            tvTitle = itemView.findViewById(R.id.tv_micro_lib_channel_title);
            llGroups = itemView.findViewById(R.id.ll_micro_lib_channel_groups);
        }

        void bindData(Channel channel) {
            tvTitle.setText(channel.title);
            llGroups.removeAllViews();
            if (FontSizeCalculator.isNotEmpty(channel.groupList)) {
                for (CacheEntry group : channel.groupList) {
                    View row = inflater.inflate(R.layout.holder_micro_lib_group, llGroups, false);
                    ((TextView) row.findViewById(R.id.tv_micro_lib_group_name)).setText(group.name);
                    ((TextView) row.findViewById(R.id.tv_micro_lib_group_desc)).setText(group.description);
                    row.setOnClickListener(v -> EventBus.getDefault().post(new CacheWrapper(group)));
                    llGroups.addView(row);
                }
            }
        }
    }
}
