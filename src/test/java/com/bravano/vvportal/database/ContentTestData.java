package com.bravano.vvportal.database;

import com.bravano.vvportal.model.BookData;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Group;
import com.bravano.vvportal.model.PeriodGoods;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// catalogue items as the server parser builds them (constructor order = the DAO's column order)
final class ContentTestData {

    private ContentTestData() {
    }

    static Section book(int id, String name, int bookType, PeriodGoods... goods) {
        return new Section(id, "bk" + id, 7, "acme", name, "Ann", "(c)", 1, "http://cover/" + id, 9.9, 19.9,
                "intro " + id, 120, 0, 0, 0, 10L, 0L, 0L, 0.0, 5, bookType, 1f, 0,
                new ArrayList<>(Arrays.asList(goods)), false, "short " + id, "simple " + id, new ArrayList<>(), 1, 0, 3);
    }

    static Series series(int id, String name, String bookIds, ArrayList<Section> books, PeriodGoods... goods) {
        return new Series(id, "se" + id, 7, "acme", name, 0, "http://cover/s" + id, "thumb", 1, 29.9, 39.9,
                "http://series/" + id, "", bookIds, books, 0, null, 0, 0, 10L, "intro", 0, new ArrayList<BookData>(),
                new ArrayList<>(Arrays.asList(goods)), false, "short", 1530151114);
    }

    static Channel channel(int id, int type, String name, String seriesIds, List<Series> series, List<Group> groups,
                           int location, int appId) {
        return new Channel(id, 7, "acme", "vvp", type, name, 1, 1, 5, seriesIds, "ch" + id, 2, 0, 0, 0, 0, 0, 0,
                "second", 0, 0, 0, series, groups, 0, 0, 0, 0, 0, "", new ArrayList<>(), new ArrayList<>(), appId,
                location, new ArrayList<>(Arrays.asList("http://cover/c1")));
    }

    // status 0 unlimited, 1 for some days, 2 between fixed dates
    static PeriodGoods goods(int id, int itemId, int itemType, int status) {
        return new PeriodGoods(id, itemId, itemType, status, 30, 0L, 0L, 1, 0L, 0L, 0.0, 9.9, 19.9, 1, -1L, -1L, -1L, true);
    }
}
