package com.bravano.vvportal.recyclerview.viewholder;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.helper.TextUtil;
import com.bravano.vvportal.listener.StateListener;
import com.bravano.vvportal.model.Section;

import java.util.ArrayList;

/**
 * The head of the bookshelf: a cover picture and the books read lately; a tap on one hands it to the
 * HeaderListener (not while a tile is selected, see ViewCallbacks).
 */
public class ShelfHeaderHolder extends RecyclerView.ViewHolder {

    public interface HeaderListener {
        void onRecentClick(Section book);
    }

    private final StateListener stateListener;
    private final ImageView coverView;
    private final ViewGroup recentView;
    private HeaderListener listener;

    public ShelfHeaderHolder(View itemView, StateListener stateListener) {
        super(itemView);
        this.stateListener = stateListener;
        coverView = itemView.findViewById(R.id.iv_shelf_header_cover);
        recentView = itemView.findViewById(R.id.ll_shelf_header_recent);
    }

    public void setListener(HeaderListener listener) {
        this.listener = listener;
    }

    public void setCategories(ArrayList<Section> books) {
        recentView.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
        for (Section book : books) {
            TextView bookView = (TextView) inflater.inflate(R.layout.item_shelf_header_recent, recentView, false);
            TextUtil.setItemText(bookView, book);
            bookView.setOnClickListener(v -> {
                if (stateListener.isEditing()) {
                    stateListener.onStateChanged(false, -1);
                    return;
                }
                if (listener != null) listener.onRecentClick(book);
            });
            recentView.addView(bookView);
        }
    }

    public void setHeaderCover(Bitmap cover, boolean animate) {
        coverView.setImageBitmap(cover);
        if (animate) {
            coverView.setAlpha(0f);
            coverView.animate().alpha(1f).setDuration(300).start();
        }
    }
}
