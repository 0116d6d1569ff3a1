package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.image.ImageUtil;
import com.bravano.vvportal.model.Message2;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.util.BookViewUtils;

/**
 * A message of the inbox: title, text, time, an unread mark (readStatus 1) and the cover of the book or
 * series it carries; a tap hands it on (the host marks it read).
 */
public class MessageViewHolder extends RecyclerView.ViewHolder {

    public interface MessageListener {
        void onMessageClick(Message2 message, int position);
    }

    private final TextView titleView;
    private final TextView contentView;
    private final TextView timeView;
    private final View unreadView;
    private final NetworkImageView coverView;
    private final MessageListener listener;

    public MessageViewHolder(View itemView, MessageListener listener, int width, int height) {
        super(itemView);
        this.listener = listener;
        titleView = itemView.findViewById(R.id.tv_message_title);
        contentView = itemView.findViewById(R.id.tv_message_content);
        timeView = itemView.findViewById(R.id.tv_message_time);
        unreadView = itemView.findViewById(R.id.v_message_unread);
        coverView = itemView.findViewById(R.id.iv_message_cover);
        ViewGroup.LayoutParams lp = coverView.getLayoutParams();
        lp.width = width;
        lp.height = height;
    }

    public void bind(Message2 message, int position) {
        titleView.setText(message.title);
        contentView.setText(message.content);
        timeView.setText(BookViewUtils.formatRelativeTime(itemView.getContext(), message.time));
        unreadView.setVisibility(message.readStatus == 1 ? View.VISIBLE : View.INVISIBLE);
        if (message.item instanceof Section) {
            Section book = (Section) message.item;
            coverView.setVisibility(View.VISIBLE);
            ImageUtil.loadNetworkImageWithDefault(coverView, ImageUtil.buildItemUrl(book), book.columns);
        } else if (message.item != null) {
            coverView.setVisibility(View.VISIBLE);
            ImageUtil.loadNetworkImage(coverView, ChannelBaseHolder.fileUrl(message.item.summary));
        } else {
            coverView.setVisibility(View.GONE);
        }
        itemView.setOnClickListener(v -> listener.onMessageClick(message, position));
    }
}
