/*
 * Records where encrypted media for a book was saved locally, one row per book, video id, format
 * and definition in the encrypt_media_info table of TertiaryDatabase. saveEncryptMedia inserts a
 * row from a VideoItem. queryEncryptMedia rebuilds a VideoItem from the first match, and
 * deleteEncryptMedia drops every row of a book at once.
 */
package com.bravano.vvportal.database.media;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.multimedia.video.model.VideoItem;

public class EncryptMediaDao {

    private static volatile EncryptMediaDao instance;

    private EncryptMediaDao() {
    }

    public static EncryptMediaDao getInstance() {
        if (instance == null) {
            synchronized (EncryptMediaDao.class) {
                if (instance == null) {
                    instance = new EncryptMediaDao();
                }
            }
        }
        return instance;
    }

    /**
     * Only service_id and local_save_path come from the row; the other VideoItem fields reuse the
     * caller's arguments. Null is returned when no row matches or when reading throws, because the
     * exception is caught and printed.
     */
    public VideoItem queryEncryptMedia(TertiaryDatabase db, int bookId, String videoId, int format, int definition) {
        VideoItem videoInfo = null;
        String[] params = {String.valueOf(bookId), String.valueOf(videoId), String.valueOf(format), String.valueOf(definition)};
        Cursor cursor = db.query("encrypt_media_info",
                null,
                "book_id =? AND video_id =? AND format =? AND definition =?",
                params, null, null, null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {

                    int idServiceId = cursor.getColumnIndex("service_id");
                    int serviceId = cursor.getInt(idServiceId);

                    int idPath = cursor.getColumnIndex("local_save_path");
                    String localSavePath = cursor.getString(idPath);

                    videoInfo = new VideoItem(serviceId, bookId, videoId, format, definition, localSavePath);
                    // Stops at the first matching row, so duplicate keys resolve to whichever row
                    // the cursor yields first.
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // In finally, so the cursor is handed back to the helper on both the normal and the
            // exception path.
            db.closeCursor(cursor);
        }
        return videoInfo;
    }

    public void deleteEncryptMedia(TertiaryDatabase db, int bookId) {
        db.delete("encrypt_media_info",
                "book_id =?",
                new String[]{String.valueOf(bookId)});
    }

    public void saveEncryptMedia(TertiaryDatabase db, VideoItem videoItem) {
        if (videoItem != null) {
            ContentValues values = new ContentValues();
            values.clear();
            values.put("book_id", videoItem.bookId);
            values.put("service_id", videoItem.serviceId);
            values.put("video_id", videoItem.videoId);
            values.put("format", videoItem.format);
            values.put("definition", videoItem.definition);
            values.put("local_save_path", videoItem.localSavePath);
            // A null item is ignored. There is no existence check, so saving the same key twice
            // leaves two rows.
            db.insert("encrypt_media_info", "book_id", values);
        }
    }
}
