package com.bravano.vvportal.database;

import android.content.ContentValues;

import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.model.BookData;

import java.util.List;

/**
 * Replaces one series' rows in rel_web_url_series: every row with that series_id is deleted, then
 * one row is inserted per BookData, with a ContentValues filled afresh for each. A lazy singleton
 * guards its single instance with double-checked locking.
 */
public class WebUrlSeriesDao {
    private static volatile WebUrlSeriesDao instance;

    private WebUrlSeriesDao() {
    }

    public static WebUrlSeriesDao getInstance() {
        if (instance == null) {
            synchronized (WebUrlSeriesDao.class) {
                if (instance == null) {
                    instance = new WebUrlSeriesDao();
                }
            }
        }
        return instance;
    }

    private void fillWebUrlValues(ContentValues cv, BookData data) {
        // Cleared because replaceWebUrlSeries reuses one ContentValues for every row.
        cv.clear();
        cv.put("web_url_id", data.id);
        // series_id comes from each BookData, not from the seriesId used for the delete.
        cv.put("series_id", data.seriesId);
        cv.put("service_id", data.serviceId);
        cv.put("service_type", data.serviceType);
        cv.put("web_order", data.webOrder);
    }

    public void replaceWebUrlSeries(MainDatabase db, int seriesId, List<BookData> webUrls) {
        // Deleting first makes this a full replacement; an empty list leaves the series with no
        // rows.
        db.delete("rel_web_url_series", "series_id =?", new String[]{String.valueOf(seriesId)});
        ContentValues cv = new ContentValues();
        for (BookData webUrl : webUrls) {
            fillWebUrlValues(cv, webUrl);
            db.insert("rel_web_url_series", "series_id", cv);
        }
    }
}
