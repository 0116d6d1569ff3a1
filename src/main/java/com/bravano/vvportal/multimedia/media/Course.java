package com.bravano.vvportal.multimedia.media;

import java.io.Serializable;
import java.util.ArrayList;

// a course (audio/video lessons) as stored in course_info, with its lessons (lesson_info) and menu tree (course_menu)
public class Course implements Serializable {
    public int courseId;
    public int courseType;
    public String courseName;
    public String author;
    public String coverUrl;
    public String mediaUrl;
    public long size;
    // number of trial lessons: lessons past it play only when the course is bought
    public int trial;
    public int lessonCount;
    public long updateTime;
    public ArrayList<MultimediaItem> mediaItems;
    public ArrayList<TrackItem> nodes;
    // lesson number (rank) and list index of the lesson to play
    public int currentRank;
    public int currentIndex;

    public Course(int courseId, int courseType, String courseName, String author, String coverUrl, String mediaUrl,
                  long size, int trial, int lessonCount, long updateTime, ArrayList<MultimediaItem> lessons,
                  ArrayList<TrackItem> nodes, int lessonNo, int playingLessonIndex) {
        this.courseId = courseId;
        this.courseType = courseType;
        this.courseName = courseName;
        this.author = author;
        this.coverUrl = coverUrl;
        this.mediaUrl = mediaUrl;
        this.size = size;
        this.trial = trial;
        this.lessonCount = lessonCount;
        this.updateTime = updateTime;
        this.mediaItems = lessons != null ? lessons : new ArrayList<>();
        this.nodes = nodes != null ? nodes : new ArrayList<>();
        this.currentRank = lessonNo;
        this.currentIndex = playingLessonIndex;
    }
}
