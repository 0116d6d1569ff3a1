package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;

/**
 * The row of an empty personal-centre list (kind 0 purchases, 1 messages, 2 services): "loading" until the
 * list has been set, then what is missing; a tap hands the kind on.
 */
public class EmptyViewHolder extends RecyclerView.ViewHolder {

    public interface EmptyListener {
        void onEmptyClick(int kind);
    }

    private static final int[] EMPTY_TEXTS = {R.string.store_empty_purchase, R.string.store_empty_message, R.string.store_empty_service};

    private final TextView textView;
    private final EmptyListener listener;

    public EmptyViewHolder(View itemView, EmptyListener listener) {
        super(itemView);
        this.listener = listener;
        textView = itemView.findViewById(R.id.tv_no_purchase);
    }

    public void bind(int kind, boolean waiting) {
        textView.setText(waiting ? R.string.store_empty_loading : EMPTY_TEXTS[kind]);
        itemView.setOnClickListener(v -> {
            if (listener != null) listener.onEmptyClick(kind);
        });
    }
}
