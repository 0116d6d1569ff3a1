/*
 * Serializable playback position data. updateState sets currentIndex from the course's trial value
 * when the section is restricted, and from lessonCount otherwise. If shouldSwitch then finds the
 * course's current rank out of range, it moves the course to another media item.
 */
package com.bravano.vvportal.multimedia.media;

import com.bravano.vvportal.helper.AccessChecker;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.multimedia.MediaSelector;
import com.bravano.vvportal.util.ItemTypes;

import java.io.Serializable;

public class PlaybackState implements Serializable {
    public int currentIndex;
    public boolean fromCover;
    public long lastPosition;
    public boolean playing;

    public static void updateState(Section section, Course course, PlaybackState playbackState) {
        if (AccessChecker.isRestricted(section.hidden, section.categoryId)) {
            playbackState.fromCover = true;
            playbackState.currentIndex = course.trial;
        } else {
            playbackState.fromCover = false;
            playbackState.currentIndex = course.lessonCount;
        }
        // The target index is 0 unless section.columns passes isTypeThirteen. In that case it is
        // the sortIndex of the item found for currentIndex, or the last item when none is found.
        // mediaItems must not be empty, because List.get would throw IndexOutOfBoundsException.
        if (playbackState.shouldSwitch(course.currentRank, section.columns)) {
            int idx = 0;
            if (ItemTypes.isTypeThirteen(section.columns)) {
                MultimediaItem mi = MediaSelector.findCourseItem(course, playbackState.currentIndex);
                idx = mi != null ? mi.sortIndex : course.mediaItems.size() - 1;
            }
            course.currentRank = course.mediaItems.get(idx).rank;
            course.currentIndex = idx;
        }
    }

    /**
     * The result is true when the target is negative or greater than currentIndex. With
     * currentIndex 5, targets -1 and 7 return true and target 5 returns false. Both branches apply
     * the same test, so type does not change the result.
     */
    public boolean shouldSwitch(int targetIndex, int type) {
        if (ItemTypes.isTypeThirteen(type)) {
            if (targetIndex < 0) return true;
            if (targetIndex > currentIndex) return true;
        } else {
            if (targetIndex < 0) return true;
            if (targetIndex > currentIndex) return true;
        }
        return false;
    }
}
