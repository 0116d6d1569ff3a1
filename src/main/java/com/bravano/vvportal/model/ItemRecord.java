/*
 * A serializable record that ties a kind, timestamp and order number to an owning BaseItem, with
 * value equality.
 */
package com.bravano.vvportal.model;

import java.io.Serializable;

public class ItemRecord implements Serializable {
    public int kind;
    public long timestamp;
    public boolean enabled;
    private int orderNo;
    public BaseItem owner;

    public ItemRecord(int kind, long timestamp, int orderNo, BaseItem owner, boolean enabled) {
        this.kind = kind;
        this.timestamp = timestamp;
        this.orderNo = orderNo;
        this.owner = owner;
        this.enabled = enabled;
    }

    /**
     * Equality uses kind, timestamp, orderNo and owner, and delegates to the owner's equals.
     * enabled is ignored, so records that differ only in it are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;

        ItemRecord that = (ItemRecord) o;

        if (kind != that.kind) return false;
        if (timestamp != that.timestamp) return false;
        if (orderNo != that.orderNo) return false;
        return owner != null ? owner.equals(that.owner) : that.owner == null;

    }

    /**
     * Hashes the same four fields as equals, folding the long timestamp's high and low halves
     * together.
     */
    @Override
    public int hashCode() {
        int result = owner != null ? owner.hashCode() : 0;
        result = 31 * result + kind;
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + orderNo;
        return result;
    }
}
