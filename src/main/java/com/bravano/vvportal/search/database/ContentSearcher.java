/*
 * Lazily created singleton that runs substring searches over the t_content table. Each matching
 * page row becomes a SearchGroup whose row ranges are parsed from the stored rowRange text.
 */
package com.bravano.vvportal.search.database;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;

import com.bravano.vvportal.search.PdfSearchHelper;
import com.bravano.vvportal.search.SearchGroup;

public class ContentSearcher {
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile ContentSearcher instance = null;

    private ContentSearcher() {}

    public static ContentSearcher getInstance() {

        if (instance == null) {

            synchronized (ContentSearcher.class) {

                if (instance == null) {
                    instance = new ContentSearcher();
                }
            }
        }

        return instance;
    }

    public List<SearchGroup> searchContent(ContentDatabase db, String key, int maxPageNumber) {
        List<SearchGroup> searchGroups = new ArrayList<>();

        // Wrapping the key in % makes LIKE match it anywhere in content; only pages up to
        // maxPageNumber are returned, and with no ORDER BY the row order is left to SQLite.
        String q = "SELECT pageno,rowRange,content FROM t_content WHERE pageno <=? AND content LIKE ?";

        Cursor c = db.rawQuery(q, new String[]{String.valueOf(maxPageNumber), "%" + key + "%"});

        if (c != null) {
            while (c.moveToNext()) {
                int pageNumber = c.getInt(c.getColumnIndex("pageno"));
                String content = c.getString(c.getColumnIndex("content"));
                String rowRangeStr = c.getString(c.getColumnIndex("rowRange"));

                SearchGroup searchGroup = new SearchGroup();
                // The SearchGroup fields are reused: position holds the page number, title the
                // page text and imageUrl the search key.
                searchGroup.position = pageNumber;
                searchGroup.title = content;
                searchGroup.imageUrl = key;
                searchGroup.ranges = PdfSearchHelper.parseRowRanges(rowRangeStr);

                searchGroups.add(searchGroup);
            }
        }

        // Closed through the session even when rawQuery gave null; the returned list is empty when
        // nothing matches.
        db.closeCursor(c);

        return searchGroups;
    }
}
