package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.helper.TextUtil;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.transfer.ChannelBook;

import org.greenrobot.eventbus.EventBus;

/** A special column's book as a text line; a tap posts it with its channel (ChannelBook). */
public class SpecialColumnListHolder extends RecyclerView.ViewHolder {

    private final TextView nameView;

    public SpecialColumnListHolder(View itemView) {
        super(itemView);
        nameView = itemView.findViewById(R.id.tv_special_column_name);
    }

    public void bindData(int position, Channel channel, Section book) {
        TextUtil.setItemText(nameView, book);
        itemView.setOnClickListener(v -> EventBus.getDefault().post(new ChannelBook(channel, book)));
    }
}
