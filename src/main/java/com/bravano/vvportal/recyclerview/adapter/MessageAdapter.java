/*
 * Lists Message2 entries with one holder per message, or shows a single placeholder row when there
 * are none. An empty list still yields one row of type 0, bound to an EmptyViewHolder together
 * with the hasMessages flag. Any messages yield rows of type 1 instead. setMessages replaces the
 * whole list, and markAsRead updates one row in place.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.model.Message2;
import com.bravano.vvportal.recyclerview.viewholder.EmptyViewHolder;
import com.bravano.vvportal.recyclerview.viewholder.MessageViewHolder;

import java.util.ArrayList;

public class MessageAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private MessageViewHolder.MessageListener messageListener;
    private EmptyViewHolder.EmptyListener emptyListener;

    private ArrayList<Message2> messages;
    /**
     * Starts true, so the placeholder shown before the first setMessages call receives true. After
     * that it records whether the last list given was non-empty.
     */
    private boolean hasMessages;

    private final int itemWidth;
    private final int itemHeight;

    public MessageAdapter(Context context, MessageViewHolder.MessageListener messageListener, EmptyViewHolder.EmptyListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.messageListener = messageListener;
        this.emptyListener = listener;

        messages = new ArrayList<>();
        hasMessages = true;

        Resources res = context.getResources();
        itemWidth = res.getDimensionPixelSize(R.dimen.iv_msg_width);
        itemHeight = res.getDimensionPixelSize(R.dimen.iv_msg_height);
    }

    @Override
    public int getItemCount() {
        int size = messages.size();
        // Never zero. An empty list still gives 1 so that the placeholder row appears, and 3
        // messages give 3 rows.
        return size == 0 ? 1 : size;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row shares one type, chosen by whether the list is empty, so placeholder and
        // message rows never appear together.
        if (messages.size() == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.holder_message, parent, false);
            return new MessageViewHolder(view, messageListener, itemWidth, itemHeight);
        } else {
            View view = inflater.inflate(R.layout.holder_no_purchase, parent, false);
            return new EmptyViewHolder(view, emptyListener);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The placeholder is bound with the constant 1; PurchaseAdapter passes 0 and
        // ServiceAdapter 2 to the same holder.
        if (holder instanceof MessageViewHolder) {
            ((MessageViewHolder) holder).bind(messages.get(position), position);
        } else if (holder instanceof EmptyViewHolder) {
            ((EmptyViewHolder) holder).bind(1, hasMessages);
        }
    }

    public void setMessages(ArrayList<Message2> messages) {
        // Reset first, so a null or empty list leaves the flag false for the placeholder.
        hasMessages = false;
        this.messages.clear();
        if (messages != null && !messages.isEmpty()) {
            hasMessages = true;
            this.messages.addAll(messages);
        }
        notifyDataSetChanged();
    }

    public void markAsRead(int position) {
        // Sets readStatus to 2 on the stored message and rebinds only that row. position must
        // index an existing message.
        messages.get(position).readStatus = 2;
        notifyItemChanged(position);
    }
}
