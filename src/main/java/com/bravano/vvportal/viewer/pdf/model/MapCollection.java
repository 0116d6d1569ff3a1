package com.bravano.vvportal.viewer.pdf.model;

import android.util.SparseArray;

/**
 * The page map of a big pdf (decrypted from the book's map file): where each page lies in the one pdf stream.
 */
public class MapCollection {

    public SparseArray<ResourceRecord> records;
    public int pageCount;
    public long totalSize;
    public String md5;

    public MapCollection(SparseArray<ResourceRecord> records, int pageCount, long totalSize, String md5) {
        this.records = records;
        this.pageCount = pageCount;
        this.totalSize = totalSize;
        this.md5 = md5;
    }

    public void release() {
        if (records != null) {
            records.clear();
        }
    }
}
