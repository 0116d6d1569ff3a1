package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.helper2.BookshelfWorker;
import com.bravano.vvportal.helper2.MediaToolbarUtil;
import com.bravano.vvportal.listener.MediaListener;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.multimedia.MediaSelector;
import com.bravano.vvportal.multimedia.media.Course;
import com.bravano.vvportal.multimedia.media.MultimediaItem;
import com.bravano.vvportal.multimedia.media.TrackItem;

// a lesson row of the course lesson tree: name, duration, trial/locked mark, the playing lesson selected,
// download state on the detail page; a tap asks to play the lesson
public class LessonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView nameView;
    private final TextView durationView;
    private final TextView stateView;
    private final View dividerView;
    private final boolean editable;
    private final MediaListener listener;
    private final int marginLevel0;
    private final int marginLevel1;
    private final int marginLevel2;
    private Section section;
    private MultimediaItem lesson;

    public LessonViewHolder(View itemView, boolean editable, MediaListener listener, int marginLevel0, int marginLevel1, int marginLevel2) {
        super(itemView);
        this.editable = editable;
        this.listener = listener;
        this.marginLevel0 = marginLevel0;
        this.marginLevel1 = marginLevel1;
        this.marginLevel2 = marginLevel2;
        nameView = itemView.findViewById(R.id.tv_course_menu_lesson_name);
        durationView = itemView.findViewById(R.id.tv_course_menu_lesson_duration);
        stateView = itemView.findViewById(R.id.tv_course_menu_lesson_state);
        dividerView = itemView.findViewById(R.id.v_course_menu_lesson_divider);
        itemView.setOnClickListener(this);
    }

    public void bind(TrackItem item, Section section, Course course, boolean isLast) {
        this.section = section;
        this.lesson = MediaSelector.findCourseItem(course, item.lessonNo);
        // the server's file nodes carry no name: a lesson's row shows the lesson's
        nameView.setText(lesson != null ? lesson.path : item.title);
        int margin = item.position <= 0 ? marginLevel0 : item.position == 1 ? marginLevel1 : marginLevel2;
        itemView.setPadding(margin, itemView.getPaddingTop(), itemView.getPaddingRight(), itemView.getPaddingBottom());
        dividerView.setVisibility(isLast ? View.GONE : View.VISIBLE);
        itemView.setSelected(lesson != null && lesson.isLooping());
        if (lesson != null && lesson.flags > 0) {
            MediaToolbarUtil.setDurationText(durationView, lesson.flags);
        } else {
            durationView.setText("");
        }
        stateView.setText(stateText(course));
    }

    private String stateText(Course course) {
        if (lesson == null) return "";
        boolean bought = section == null || BookshelfWorker.canOpenItem(section);
        if (!bought && lesson.rank > course.trial) return itemView.getContext().getString(R.string.multimedia_lesson_locked);
        if (editable) {
            switch (lesson.height) {
                case 1:
                    return itemView.getContext().getString(R.string.multimedia_lesson_downloading, lesson.width);
                case 2:
                    return itemView.getContext().getString(R.string.multimedia_lesson_paused);
                case 3:
                    return itemView.getContext().getString(R.string.multimedia_lesson_downloaded);
                case 4:
                    return itemView.getContext().getString(R.string.multimedia_lesson_waiting);
                case 5:
                    return itemView.getContext().getString(R.string.multimedia_lesson_error);
            }
        }
        return bought ? "" : itemView.getContext().getString(R.string.multimedia_lesson_trial);
    }

    @Override
    public void onClick(View v) {
        if (listener != null && lesson != null) listener.onItemPlayed(section, lesson);
    }
}
