/*
 * Static helpers for a media player screen. They turn seek bar positions into media times, format
 * durations, attach and find the video toolbar fragment, and keep multimedia item progress and
 * state in step with playback. The item helpers find an item by the current playback second
 * through MediaSelector and write its width as a percent and its height as a state code. They then
 * redraw only the matching row in a playlist fragment or detail adapter. Play position is saved
 * through BookLauncher with the logged-in member's id.
 */
package com.bravano.vvportal.helper2;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.multimedia.MediaSelector;
import com.bravano.vvportal.multimedia.media.Course;
import com.bravano.vvportal.multimedia.media.MultimediaItem;
import com.bravano.vvportal.multimedia.playlist.PlaylistFragment;
import com.bravano.vvportal.multimedia.video.VideoToolbarFragment;
import com.bravano.vvportal.recyclerview.adapter.SpecialDetailAdapter;

import java.util.List;

public class MediaToolbarUtil {

    /**
     * Scales a seek bar position to the same fraction of the duration, rounded: progress 50 of max
     * 200 over a duration of 3000 gives 0.25 * 3000 = 750. The division is in float, so a zero max
     * does not throw; with progress 0 it gives NaN, which rounds to 0.
     */
    public static int computeProportionalValue(int progress, int seekBarMax, int duration) {
        float percent = progress * 1.0f / seekBarMax;
        return Math.round(percent * duration);
    }

    /**
     * Looks up the tag that addVideoToolbar registers. It returns null when no fragment with that
     * tag is attached.
     */
    public static VideoToolbarFragment findVideoToolbar(FragmentManager fm) {
        return (VideoToolbarFragment) fm.findFragmentByTag("FRAG_VIDEO_TOOLBAR");
    }

    /**
     * When the section cannot be opened, seconds past course.trial are ignored. Items in state 2
     * or 5 keep their state and percent. Any other item found takes the new percent, and below 100
     * it moves to state 1, so reaching 100 leaves its state unchanged. The playlist row is
     * refreshed only when its index is found.
     */
    public static void updateMediaProgress(int currentSeconds, int percent, Section sectionDetail, Course course, PlaylistFragment playlistFragment) {
        boolean isTrailerMedia = !BookshelfWorker.canOpenItem(sectionDetail) && currentSeconds > course.trial;
        if (isTrailerMedia) return;

        MultimediaItem item = MediaSelector.findCourseItem(course, currentSeconds);
        if (item == null) return;
        if (item.height == 2 || item.height == 5) return;

        item.width = percent;
        if (percent < 100 && item.height != 1) {
            item.height = 1;
        }
        if (playlistFragment != null) {
            int index = MediaSelector.findPlaylistIndex(playlistFragment.getLessons(), currentSeconds);
            if (index >= 0) {
                playlistFragment.refreshLesson(index);
            }
        }
    }

    /**
     * Overwrites the state of the section item at this second. When no item matches, it returns
     * before touching the adapter.
     */
    public static void updateItemState(int currentSeconds, int newState, Section sectionDetail, SpecialDetailAdapter specialDetailAdapter) {
        MultimediaItem item = MediaSelector.findItem(sectionDetail.multimediaItems, currentSeconds);
        if (item == null) return;
        item.height = newState;
        if (specialDetailAdapter != null) {
            int index = MediaSelector.findLessonIndex(specialDetailAdapter.getItems(), currentSeconds);
            if (index >= 0) {
                specialDetailAdapter.notifyItemChanged(index);
            }
        }
    }

    /**
     * Unlike updateItemState, the playlist row is refreshed even when no course item matches the
     * second.
     */
    public static void setItemStatus(int currentSeconds, int newState, Course course, PlaylistFragment playlistFragment) {
        MultimediaItem item = MediaSelector.findCourseItem(course, currentSeconds);
        if (item != null) {
            item.height = newState;
        }
        if (playlistFragment != null) {
            int index = MediaSelector.findPlaylistIndex(playlistFragment.getLessons(), currentSeconds);
            if (index >= 0) {
                playlistFragment.refreshLesson(index);
            }
        }
    }

    /**
     * Commits at once under the same tag that findVideoToolbar searches for.
     */
    public static void addVideoToolbar(FragmentTransaction ft, Fragment fragment) {
        ft.add(R.id.frag_container_video_toolbar, fragment, "FRAG_VIDEO_TOOLBAR");
        ft.commit();
    }

    /**
     * The duration is in milliseconds and integer division drops the remainder, so 125900 ms shows
     * as "02:05".
     */
    public static void setDurationText(TextView txtViewDuration, int duration) {
        formatTime(txtViewDuration, duration / 1000);
    }

    /**
     * Saves the course's current rank, passed in two argument slots, with the history length and
     * the current wall-clock time in milliseconds.
     */
    public static void recordPlayPosition(Course course, int historyLength) {
        BookLauncher.getInstance().syncBookState(course.courseId, VVPApplication.instance.member.id, course.currentRank, historyLength, System.currentTimeMillis(), course.currentRank);
    }

    /**
     * With resetToBottom false, items in state 3 or 0 are kept and every other item becomes state
     * 2. With it true, every item becomes 2. The adapter is redrawn in full even when the list is
     * null.
     */
    public static void markListState(List<MultimediaItem> multimediaItems, RecyclerView.Adapter adapter, boolean resetToBottom) {
        if (multimediaItems != null) {
            for (MultimediaItem item : multimediaItems) {
                if (!resetToBottom && (item.height == 3 || item.height == 0)) continue;
                item.height = 2;
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Mirrors updateMediaProgress for a section detail list and redraws the adapter row instead of
     * a playlist row.
     */
    public static void updateItemProgress(int currentSeconds, int progressPercent, Section sectionDetail, SpecialDetailAdapter specialDetailAdapter) {
        // items past the trial limit of a section that cannot be opened are left unchanged
        boolean isTrialItem = !BookshelfWorker.canOpenItem(sectionDetail) && currentSeconds > sectionDetail.rows;
        if (isTrialItem) return;

        MultimediaItem item = MediaSelector.findItem(sectionDetail.multimediaItems, currentSeconds);
        if (item == null) return;

        if (item.height == 2 || item.height == 5) return;

        item.width = progressPercent;
        if (progressPercent < 100 && item.height != 1) {
            item.height = 1;
        }
        if (specialDetailAdapter != null) {
            int index = MediaSelector.findLessonIndex(specialDetailAdapter.getItems(), currentSeconds);
            if (index >= 0) {
                specialDetailAdapter.notifyItemChanged(index);
            }
        }
    }

    /**
     * Minutes are not capped at 59, so 3725 seconds is 62 minutes and 5 seconds, shown as "62:05".
     * Each part is zero-padded only when below 10.
     */
    private static void formatTime(TextView textView, int duration) {
        int minute = duration / 60;
        int second = duration % 60;

        String strTime = (minute < 10 ? "0" : "") +
                minute + ":" +
                (second < 10 ? "0" : "") + second;
        textView.setText(strTime);
    }
}
