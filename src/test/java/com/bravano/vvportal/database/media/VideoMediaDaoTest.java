package com.bravano.vvportal.database.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.multimedia.video.model.VideoInfo;
import com.bravano.vvportal.multimedia.video.model.VideoItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoMediaDaoTest {

    private TertiaryDatabase db;

    @Before
    public void open() {
        db = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        db.delete("transcode_info", null, null);
        db.delete("encrypt_media_info", null, null);
    }

    @After
    public void close() {
        TertiaryDatabaseManager.getInstance().release();
    }

    @Test
    public void transcodesOfALessonVideoAreTheEncryptedOnesBestDefinitionFirst() {
        TranscodeDao dao = TranscodeDao.getInstance();
        dao.saveTranscodes(db, Arrays.asList(
                new VideoInfo(3, 90, "vid", false, 1, 1000L, 2, 60L, 640, 360, 1, 1),
                new VideoInfo(3, 90, "vid", false, 1, 4000L, 4, 60L, 1280, 720, 1, 1),
                new VideoInfo(3, 90, "vid", false, 1, 9000L, 5, 60L, 1920, 1080, 1, 0),
                new VideoInfo(3, 90, "other", true, 2, 500L, 1, 60L, 0, 0, 1, 1)));

        ArrayList<VideoInfo> list = dao.getTranscodes(db, 90, 3, "vid");
        assertEquals(2, list.size());
        assertEquals(4, list.get(0).definition);
        assertEquals(4000L, list.get(0).size);
        assertEquals(1280, list.get(0).width);
        assertEquals(2, list.get(1).definition);
        assertTrue(dao.getTranscodes(db, 90, 4, "vid").isEmpty());
        assertTrue(dao.getTranscodes(db, 90, 3, null).isEmpty());

        dao.deleteTranscodes(db, 90);
        assertTrue(dao.getTranscodes(db, 90, 3, "vid").isEmpty());
    }

    @Test
    public void downloadedEncryptedVideoIsFoundByFormatAndDefinition() {
        EncryptMediaDao dao = EncryptMediaDao.getInstance();
        dao.saveEncryptMedia(db, new VideoItem(3, 90, "vid", 1, 4, "/files/vid-4.mp4"));

        VideoItem found = dao.queryEncryptMedia(db, 90, "vid", 1, 4);
        assertEquals("/files/vid-4.mp4", found.localSavePath);
        assertEquals(3, found.serviceId);
        assertNull(dao.queryEncryptMedia(db, 90, "vid", 1, 2));

        dao.deleteEncryptMedia(db, 90);
        assertNull(dao.queryEncryptMedia(db, 90, "vid", 1, 4));
    }
}
