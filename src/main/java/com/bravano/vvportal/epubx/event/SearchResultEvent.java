/*
 * Bundles a list of search results with an exact flag and a truncated flag, all set once in the
 * constructor.
 */
package com.bravano.vvportal.epubx.event;

import java.util.ArrayList;

public class SearchResultEvent {

    /**
     * The list is stored and returned as the same reference, so sender and receiver share one
     * ArrayList.
     */
    private ArrayList<com.bravano.vvportal.epubx.search.result.SearchResult> items;
    private boolean exact;
    private boolean truncated;

    public SearchResultEvent(ArrayList<com.bravano.vvportal.epubx.search.result.SearchResult> items, boolean exact, boolean truncated) {
        this.items = items;
        this.exact = exact;
        this.truncated = truncated;
    }

    public ArrayList<com.bravano.vvportal.epubx.search.result.SearchResult> getItems() {
        return items;
    }

    public boolean isExact() {
        return exact;
    }

    public boolean isTruncated() {
        return truncated;
    }

}
