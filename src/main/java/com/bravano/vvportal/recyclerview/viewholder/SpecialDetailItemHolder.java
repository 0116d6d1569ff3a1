package com.bravano.vvportal.recyclerview.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.helper2.BookshelfWorker;
import com.bravano.vvportal.helper2.MediaToolbarUtil;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.multimedia.media.MultimediaItem;

// a media row of a special column's detail list: name, duration and the download state that MediaToolbarUtil
// keeps in the item (height = state, width = percent); past the trial of a column that can't be opened it is locked
public class SpecialDetailItemHolder extends RecyclerView.ViewHolder {

    private final TextView nameView;
    private final TextView durationView;
    private final TextView stateView;

    public SpecialDetailItemHolder(View itemView) {
        super(itemView);
        nameView = itemView.findViewById(R.id.tv_special_detail_item_name);
        durationView = itemView.findViewById(R.id.tv_special_detail_item_duration);
        stateView = itemView.findViewById(R.id.tv_special_detail_item_state);
    }

    public void bindData(Section column, MultimediaItem item) {
        nameView.setText(item.name);
        if (item.flags > 0) {
            MediaToolbarUtil.setDurationText(durationView, item.flags);
        } else {
            durationView.setText("");
        }
        itemView.setSelected(item.isLooping());
        stateView.setText(stateText(column, item));
    }

    private String stateText(Section column, MultimediaItem item) {
        Context context = itemView.getContext();
        if (column != null && !BookshelfWorker.canOpenItem(column) && item.rank > column.rows) {
            return context.getString(R.string.multimedia_lesson_locked);
        }
        switch (item.height) {
            case 1:
                return context.getString(R.string.multimedia_lesson_downloading, item.width);
            case 2:
                return context.getString(R.string.multimedia_lesson_paused);
            case 3:
                return context.getString(R.string.multimedia_lesson_downloaded);
            case 4:
                return context.getString(R.string.multimedia_lesson_waiting);
            case 5:
                return context.getString(R.string.multimedia_lesson_error);
            default:
                return "";
        }
    }
}
