/*
 * Holds one downloadable lesson entry and provides two checks that tie an entry to an open viewer
 * catalog or media course.
 */
package com.bravano.vvportal.download.model;

import com.bravano.vvportal.model.Catalog;
import com.bravano.vvportal.multimedia.media.Course;
import com.bravano.vvportal.multimedia.video.model.VideoItem;

public class DownloadEntry {
    /**
     * -1 marks an unset book id, and both match checks reject it.
     */
    public int bookId;
    public int index;
    /**
     * -1 marks an unset lesson number, also rejected by both checks.
     */
    public int lessonNo;
    public VideoItem mediaSource;
    public boolean offline;

    /**
     * 条目的 bookId、lessonNo 有效，且 bookId 与 catalog.section 一致时返回 true
     */
    public static boolean matchesViewer(DownloadEntry data, Catalog catalog) {
        // data is dereferenced before any null check, so it must not be null, while catalog and
        // its section may be.
        return data.bookId != -1 && catalog != null && catalog.section != null && data.bookId == catalog.section.type && data.lessonNo != -1;
    }

    /**
     * 条目的 bookId、lessonNo 有效，且 bookId 与 course 一致时返回 true
     */
    public static boolean matchesMedia(DownloadEntry data, Course course) {
        return data.bookId != -1 && course != null && data.bookId == course.courseId && data.lessonNo != -1;
    }

    public DownloadEntry(int bookId, int index, int lessonNo, VideoItem mediaSource, boolean offline) {
        this.bookId = bookId;
        this.index = index;
        this.lessonNo = lessonNo;
        this.mediaSource = mediaSource;
        this.offline = offline;
    }
}
