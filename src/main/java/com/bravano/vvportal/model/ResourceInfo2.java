/*
 * A serializable description of a resource, with its name, size, URL, local path, state and
 * progress, compared by value.
 */
package com.bravano.vvportal.model;

import java.io.Serializable;

public class ResourceInfo2 implements Serializable {
    public int type;
    public String name;
    public long size;
    public String url;
    public String path;
    public int state;
    public int id;
    public int progress;

    public ResourceInfo2(int id, int type, String name, long size, String url, String path, int state, int progress) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.size = size;
        this.url = url;
        this.path = path;
        this.state = state;
        this.progress = progress;
    }

    /**
     * Two objects are equal when type, size, state, name, url and path all match, with two nulls
     * counting as equal. id and progress are left out, so objects with different ids can still
     * compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;

        ResourceInfo2 resourceInfo = (ResourceInfo2) o;

        if (type != resourceInfo.type) return false;
        if (size != resourceInfo.size) return false;
        if (state != resourceInfo.state) return false;
        if (name != null ? !name.equals(resourceInfo.name) : resourceInfo.name != null)
            return false;
        if (url != null ? !url.equals(resourceInfo.url) : resourceInfo.url != null) return false;
        return path != null ? path.equals(resourceInfo.path) : resourceInfo.path == null;

    }

    /**
     * Hashes exactly the six fields that equals compares, so equal objects get equal hashes. A
     * null string contributes 0, and the long size is folded to an int.
     */
    @Override
    public int hashCode() {
        int result = type;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (int) (size ^ (size >>> 32));
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + state;
        return result;
    }
}
