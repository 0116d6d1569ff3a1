/*
 * Places a Series at an index with a title and an order value; it is serializable and compared by
 * value.
 */
package com.bravano.vvportal.model;

import java.io.Serializable;

public class SeriesSlot implements Serializable {

    public Series series;
    public int index;
    public String title;
    public int order;

    public SeriesSlot(Series series, int index, String title, int order) {
        this.order = order;
        this.series = series;
        this.index = index;
        this.title = title;
    }

    /**
     * Equality checks index, title and the full Series equals. order is ignored, so slots that
     * differ only in order are equal and hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;

        SeriesSlot seriesSlot = (SeriesSlot) o;

        if (index != seriesSlot.index) return false;
        if (series != null ? !series.equals(seriesSlot.series) : seriesSlot.series != null)
            return false;
        return title != null ? title.equals(seriesSlot.title) : seriesSlot.title == null;

    }

    /**
     * Combines series, index and title as equals does; Series.hashCode itself walks the series'
     * book list and index map.
     */
    @Override
    public int hashCode() {
        int result = series != null ? series.hashCode() : 0;
        result = 31 * result + index;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        return result;
    }
}
