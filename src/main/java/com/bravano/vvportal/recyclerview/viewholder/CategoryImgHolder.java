package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.image.ImageUtil;
import com.bravano.vvportal.listener.ActionListener;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Group;

/** A category shown as a picture with its name; a tap opens the category. */
public class CategoryImgHolder extends RecyclerView.ViewHolder {

    private final NetworkImageView coverView;
    private final TextView nameView;
    private final ActionListener actionListener;

    public CategoryImgHolder(View itemView, HomeLayoutSizes sizes, ActionListener actionListener) {
        super(itemView);
        this.actionListener = actionListener;
        coverView = itemView.findViewById(R.id.iv_category_img);
        nameView = itemView.findViewById(R.id.tv_category_img_name);
    }

    public void bind(int position, Group category, Channel channel) {
        ImageUtil.loadNetworkImage(coverView, ChannelBaseHolder.fileUrl(category.tag));
        nameView.setText(category.note);
        itemView.setOnClickListener(v -> actionListener.onAction(channel, category));
    }
}
