package com.bravano.vvportal.model;

import java.io.Serializable;

public class ItemRecord implements Serializable {
    public int count;
    public long timestamp;
    public boolean enabled;
    private int flags;
    public BaseItem owner;

    public ItemRecord(int count, long timestamp, int flags, BaseItem owner, boolean enabled) {
        this.count = count;
        this.timestamp = timestamp;
        this.flags = flags;
        this.owner = owner;
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;

        ItemRecord that = (ItemRecord) o;

        if (count != that.count) return false;
        if (timestamp != that.timestamp) return false;
        if (flags != that.flags) return false;
        return owner != null ? owner.equals(that.owner) : that.owner == null;

    }

    @Override
    public int hashCode() {
        int result = owner != null ? owner.hashCode() : 0;
        result = 31 * result + count;
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + flags;
        return result;
    }
}
