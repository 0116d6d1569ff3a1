package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.helper.TextUtil;
import com.bravano.vvportal.image.ImageUtil;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.transfer.ChannelBook;

import org.greenrobot.eventbus.EventBus;

/** A special column's book with its picture, name and introduction; a tap posts it with its channel (ChannelBook). */
public class SpecialColumnImgHolder extends RecyclerView.ViewHolder {

    private final NetworkImageView coverView;
    private final TextView nameView;
    private final TextView introView;

    public SpecialColumnImgHolder(View itemView) {
        super(itemView);
        coverView = itemView.findViewById(R.id.iv_special_column_cover);
        nameView = itemView.findViewById(R.id.tv_special_column_name);
        introView = itemView.findViewById(R.id.tv_special_column_intro);
    }

    public void bindData(int position, Channel channel, Section book) {
        ImageUtil.loadNetworkImageWithDefault(coverView, ImageUtil.buildItemUrl(book), book.columns);
        TextUtil.setItemText(nameView, book);
        TextUtil.setTextOrEmpty(introView, book.title2);
        itemView.setOnClickListener(v -> EventBus.getDefault().post(new ChannelBook(channel, book)));
    }
}
