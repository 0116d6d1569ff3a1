package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.multimedia.media.Course;
import com.bravano.vvportal.multimedia.media.TrackItem;

// a folder row of the course lesson tree: indented by level, a tap expands or collapses it
public class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface FolderListener {
        void onFolderClick(TrackItem item);
    }

    private final TextView nameView;
    private final View arrowView;
    private final FolderListener listener;
    private final int marginLevel0;
    private final int marginLevel1;
    private final int marginLevel2;
    private TrackItem item;

    public FolderViewHolder(View itemView, boolean editable, FolderListener listener, int marginLevel0, int marginLevel1, int marginLevel2) {
        super(itemView);
        this.listener = listener;
        this.marginLevel0 = marginLevel0;
        this.marginLevel1 = marginLevel1;
        this.marginLevel2 = marginLevel2;
        nameView = itemView.findViewById(R.id.tv_course_menu_folder_name);
        arrowView = itemView.findViewById(R.id.iv_course_menu_folder_arrow);
        itemView.setOnClickListener(this);
    }

    public void bind(TrackItem item, Section section, Course course) {
        this.item = item;
        nameView.setText(item.title);
        int margin = item.position <= 0 ? marginLevel0 : item.position == 1 ? marginLevel1 : marginLevel2;
        itemView.setPadding(margin, itemView.getPaddingTop(), itemView.getPaddingRight(), itemView.getPaddingBottom());
        arrowView.setRotation(item.expanded ? 90 : 0);
    }

    @Override
    public void onClick(View v) {
        if (listener != null && item != null) listener.onFolderClick(item);
    }
}
