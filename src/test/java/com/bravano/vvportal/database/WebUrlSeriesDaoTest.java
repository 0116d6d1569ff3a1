package com.bravano.vvportal.database;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.model.BookData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebUrlSeriesDaoTest {

    private static BookData webUrl(int id, int seriesId, int order) {
        return new BookData(id, seriesId, "news " + id, "", order, 6, 900 + id, 1, 0, 0, "http://example.org/" + id, "", false,
                "", 0, 0L, "", 0L, "", 1, 1, 1, 1, 0, 0, 0, "", 0L, 0, "");
    }

    private static List<String> rows(MainDatabase db) {
        List<String> rows = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT series_id,web_url_id,service_id,web_order FROM rel_web_url_series ORDER BY series_id,web_order", null);
        while (c.moveToNext()) {
            rows.add(c.getInt(0) + ":" + c.getInt(1) + ":" + c.getInt(2) + ":" + c.getInt(3));
        }
        db.closeCursor(c);
        return rows;
    }

    @Test
    public void aSeriesWebUrlsAreReplacedAndOtherSeriesKept() throws Exception {
        Field instance = MainDatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
        try {
            WebUrlSeriesDao dao = WebUrlSeriesDao.getInstance();
            dao.replaceWebUrlSeries(db, 10, Arrays.asList(webUrl(1, 10, 2), webUrl(2, 10, 1)));
            dao.replaceWebUrlSeries(db, 20, Arrays.asList(webUrl(3, 20, 1)));
            dao.replaceWebUrlSeries(db, 10, Arrays.asList(webUrl(4, 10, 1)));

            assertEquals(Arrays.asList("10:4:904:1", "20:3:903:1"), rows(db));
        } finally {
            MainDatabaseManager.getInstance().release();
        }
    }
}
