/*
 * Serializable sort key with a group number, a value, a rank and a selected flag; keys order
 * descending by value, then descending by rank.
 */
package com.bravano.vvportal.model;

import java.io.Serializable;
import java.util.Objects;

public class SortKey implements Serializable, Comparable {

    public int group;

    public int rank;

    public int value;

    public boolean selected;

    /**
     * Arguments come in as group, value, rank, which is not the field order.
     */
    public SortKey(int group, int value, int rank) {
        this.group = group;
        this.value = value;
        this.rank = rank;
    }

    // 降序：先按 value，再按 rank
    public int compareKey(SortKey key) {
        if (this.value != key.value) return -(value - key.value);
        else return -(rank - key.rank);
    }

    @Override
    public int compareTo(Object o) {
        return compareKey((SortKey) o);
    }

    /**
     * selected is ignored here, so keys that differ only in that flag are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SortKey sortKey = (SortKey) o;
        return rank == sortKey.rank && group == sortKey.group && value == sortKey.value;
    }

    @Override
    public int hashCode() {
        return Objects.hash(rank, group, value, selected);
    }
}
