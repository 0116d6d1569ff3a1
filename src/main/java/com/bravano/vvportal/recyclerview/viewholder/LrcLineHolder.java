package com.bravano.vvportal.recyclerview.viewholder;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.multimedia.lrc.LrcLine;

// a subtitle line of LrcFragment: the current line is highlighted, a tap asks to seek to it
public class LrcLineHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface OnLineClickListener {
        void onLineClick(int position);
    }

    private final TextView lineView;
    private final OnLineClickListener listener;

    public LrcLineHolder(View itemView, OnLineClickListener listener) {
        super(itemView);
        this.listener = listener;
        lineView = itemView.findViewById(R.id.tv_lrc_line);
        itemView.setOnClickListener(this);
    }

    public void bind(LrcLine line, int position, boolean showIndex) {
        lineView.setText(showIndex ? (position + 1) + ". " + line.text : line.text);
        lineView.setTextColor(line.highlighted ? Color.WHITE : Color.GRAY);
    }

    @Override
    public void onClick(View v) {
        int position = getAdapterPosition();
        if (listener != null && position != RecyclerView.NO_POSITION) listener.onLineClick(position);
    }
}
