/*
 * A serializable lesson-tree node. It passes id, position and parentId to LessonNode and keeps
 * groupId (as id2), title, duration, nodeType, position2 and lessonNo itself. equals and hashCode
 * compare only these fields it keeps itself.
 */
package com.bravano.vvportal.multimedia.media;

import com.bravano.vvportal.multimedia.playlist.LessonNode;

import java.io.Serializable;

public class TrackItem extends LessonNode implements Serializable {
    public int id2;
    public String title;
    public int duration;
    public int nodeType;
    public int position2;
    public int lessonNo;

    /**
     * groupId is stored in id2. The position argument goes to the superclass, while position2 is a
     * separate field.
     */
    public TrackItem(int groupId, int parentId, int id, String title, int position, int duration, int nodeType, int position2, int lessonNo) {
        super(id, position, parentId);
        this.lessonNo = lessonNo;
        this.id2 = groupId;
        this.title = title;
        this.duration = duration;
        this.nodeType = nodeType;
        this.position2 = position2;
    }

    /**
     * The LessonNode fields id, position and parentId are ignored, so nodes that differ only in
     * those compare equal. The exact-class check means a subclass instance never equals a
     * TrackItem. Two null titles count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        TrackItem trackItem = (TrackItem) obj;

        if (id2 != trackItem.id2) return false;
        if (duration != trackItem.duration) return false;
        if (nodeType != trackItem.nodeType) return false;
        if (position2 != trackItem.position2) return false;
        if (lessonNo != trackItem.lessonNo) return false;
        return title != null ? title.equals(trackItem.title) : trackItem.title == null;

    }

    /**
     * This hashes the same fields that equals compares, which keeps the two methods consistent. A
     * null title adds 0.
     */
    @Override
    public int hashCode() {
        int result = id2;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + duration;
        result = 31 * result + nodeType;
        result = 31 * result + position2;
        result = 31 * result + lessonNo;
        return result;
    }
}
