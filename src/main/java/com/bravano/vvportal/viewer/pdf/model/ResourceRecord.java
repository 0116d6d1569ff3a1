/*
 * Plain mutable record of an order number, a long offset and length, and a path, with no
 * validation.
 */
package com.bravano.vvportal.viewer.pdf.model;

public class ResourceRecord {
    public int order;
    public long offset;
    public long length;
    public String path;

    public ResourceRecord(int order, long offset, long length, String path) {
        this.order = order;
        this.offset = offset;
        this.length = length;
        this.path = path;
    }
}
