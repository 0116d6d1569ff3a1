package com.bravano.vvportal.multimedia;

import com.bravano.vvportal.multimedia.media.Course;
import com.bravano.vvportal.multimedia.media.MultimediaItem;
import com.bravano.vvportal.multimedia.media.TrackItem;

import java.util.List;

// lookups of a course's lessons by lesson number (MultimediaItem.rank, TrackItem.type)
public class MediaSelector {

    // index of the lesson with this number, -1 when there is none
    public static int findLessonIndex(List<MultimediaItem> lessons, int lessonNo) {
        if (lessons == null) return -1;
        for (int i = 0; i < lessons.size(); i++) {
            if (lessons.get(i).rank == lessonNo) return i;
        }
        return -1;
    }

    public static MultimediaItem findItem(List<MultimediaItem> lessons, int lessonNo) {
        int index = findLessonIndex(lessons, lessonNo);
        return index == -1 ? null : lessons.get(index);
    }

    public static MultimediaItem findCourseItem(Course course, int lessonNo) {
        return course == null ? null : findItem(course.mediaItems, lessonNo);
    }

    // row of the lesson in the playlist tree rows
    public static int findPlaylistIndex(List<TrackItem> rows, int lessonNo) {
        if (rows == null) return -1;
        for (int i = 0; i < rows.size(); i++) {
            TrackItem row = rows.get(i);
            if (row.nodeType != 1 && row.lessonNo == lessonNo) return i;
        }
        return -1;
    }
}
