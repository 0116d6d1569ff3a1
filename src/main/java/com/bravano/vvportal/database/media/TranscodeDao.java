/*
 * Stores and reads per-book transcode variants (format, definition, size, duration, dimensions,
 * status and encryption flag) in the transcode_info table of TertiaryDatabase. saveTranscodes
 * inserts one row per VideoInfo, and deleteTranscodes clears every row of a book. getTranscodes
 * builds a filtered query and passes it to queryTranscodes, which turns each row into a VideoInfo
 * and appends it to a list the caller supplies.
 */
package com.bravano.vvportal.database.media;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.multimedia.video.model.VideoInfo;

import java.util.ArrayList;
import java.util.List;

public class TranscodeDao {

    private static volatile TranscodeDao instance;

    private TranscodeDao() {
    }

    public static TranscodeDao getInstance() {
        if (instance == null) {
            synchronized (TranscodeDao.class) {
                if (instance == null) {
                    instance = new TranscodeDao();
                }
            }
        }
        return instance;
    }

    /**
     * Results are appended to infoList rather than returned, and bookId comes from the argument,
     * not the row. is_audio becomes true only for the value 1, matching the 1 and 2 encoding used
     * by saveTranscodes.
     */
    private void queryTranscodes(TertiaryDatabase db, int bookId, ArrayList<VideoInfo> infoList, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db.query("transcode_info", projection, selection, selectionArgs, null, null, sortOrder);
        if (cursor != null) {
            while (cursor.moveToNext()) {

                int idServiceId = cursor.getColumnIndex("service_id");
                int serviceId = cursor.getInt(idServiceId);

                int idVideoId = cursor.getColumnIndex("video_id");
                String videoId = cursor.getString(idVideoId);

                int idIsAudio = cursor.getColumnIndex("is_audio");
                boolean isAudio = cursor.getInt(idIsAudio) == 1;

                int idFormat = cursor.getColumnIndex("format");
                int format = cursor.getInt(idFormat);

                int idSize = cursor.getColumnIndex("size");
                long size = cursor.getLong(idSize);

                int idDefinition = cursor.getColumnIndex("definition");
                int definition = cursor.getInt(idDefinition);

                int idDuration = cursor.getColumnIndex("duration");
                long duration = cursor.getInt(idDuration);

                int idWidth = cursor.getColumnIndex("width");
                int width = cursor.getInt(idWidth);

                int idHeight = cursor.getColumnIndex("height");
                int height = cursor.getInt(idHeight);

                int idStatus = cursor.getColumnIndex("status");
                int status = cursor.getInt(idStatus);

                int idEncrypt = cursor.getColumnIndex("encrypt");
                int encrypt = cursor.getInt(idEncrypt);

                VideoInfo v = new VideoInfo(serviceId, bookId, videoId, isAudio, format, size, definition, duration, width, height, status, encrypt);
                infoList.add(v);

            }
        }
        db.closeCursor(cursor);
    }

    /**
     * A null contentId returns an empty list without querying. The query keeps only rows with
     * encrypt = 1, orders them highest definition first, and binds bookType to the service_id
     * placeholder.
     */
    public ArrayList<VideoInfo> getTranscodes(TertiaryDatabase d, int bookId, int bookType, String contentId) {
        ArrayList<VideoInfo> transcodes = new ArrayList<>();
        if (contentId != null) {
            String[] params = {String.valueOf(bookId), String.valueOf(bookType), contentId};
            queryTranscodes(d, bookId, transcodes, null, "book_id =? AND service_id =? AND video_id =? AND encrypt = 1", params, "definition DESC ");
        }
        return transcodes;
    }

    public void deleteTranscodes(TertiaryDatabase d, int bookId) {
        d.delete("transcode_info", "book_id =?", new String[]{String.valueOf(bookId)});
    }

    public void saveTranscodes(TertiaryDatabase d, List<VideoInfo> transcodeList) {
        if (transcodeList != null && !transcodeList.isEmpty()) {
            // One ContentValues is reused for every item; clear() resets it so each insert starts
            // empty. A null or empty list writes nothing, and each item is a separate insert.
            ContentValues values = new ContentValues();
            for (VideoInfo v : transcodeList) {
                values.clear();
                values.put("book_id", v.bookId);
                values.put("service_id", v.serviceId);
                values.put("video_id", v.videoId);
                // 1: 音频, 2: 非音频
                values.put("is_audio", v.isAudio ? 1 : 2);
                values.put("format", v.format);
                values.put("size", v.size);
                values.put("definition", v.definition);
                values.put("duration", v.duration);
                values.put("width", v.width);
                values.put("height", v.height);
                values.put("status", v.status);
                values.put("encrypt", v.encrypt);
                d.insert("transcode_info", "book_id", values);
            }
        }
    }
}
