/*
 * Holds one media entry of a book page as a serializable set of public fields. These cover its
 * page, type and id, its file location, timing and playback settings, and an attached question.
 * Identity rests only on page number, media type and media id, so two entries that differ in any
 * other field are equal and hash alike.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.entity;

import com.bravano.vvportal.viewer.questionbank.data.model.Question;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class MediaItem implements Serializable {
    public LinkInfo viewState;
    public int state;
    public int pageNum;
    public int mediaType;
    public int mediaId;
    public String path;
    public ArrayList<HashMap<String, String>> tags;
    public String label;
    public Question questionData;
    public int repeatCount;
    public int flag;
    public int order;
    public String extra;
    public float startTime;
    public float endTime;
    public int sequence;
    public float volume;
    public String title;
    public float speed;
    public String key;
    public String url;
    public String fileName;
    public String name;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        MediaItem mediaItem = (MediaItem) obj;
        if (pageNum != mediaItem.pageNum) {
            return false;
        } else if (mediaType != mediaItem.mediaType) {
            return false;
        } else {
            return mediaId == mediaItem.mediaId;
        }
    }

    @Override
    public int hashCode() {
        // Folds the three identity fields in order with multiplier 31. For page 3, type 2 and id 7
        // this gives (3*31+2)*31+7 = 2952. It must use the same fields as equals so that equal
        // items land in the same hash bucket.
        int prime = 31;
        int result = 0;
        result = prime * result
                + pageNum;
        result = prime * result
                + mediaType;
        result = prime * result
                + mediaId;
        return result;
    }
}
