/*
 * Keeps at most one visibility listener per pager position and forwards a visibility change to the
 * listener at that position.
 */
package com.bravano.vvportal.epubx.turning;

import android.util.SparseArray;

public class PageVisibilityRegistry {

    /**
     * Putting a listener at a taken position replaces the old one. Dispatching to an empty
     * position, or after clear, does nothing.
     */
    private SparseArray<PageVisibilityListener> listeners = new SparseArray<>();

    public void clear() {
        listeners.clear();
    }

    public void remove(int position) {
        listeners.remove(position);
    }

    public void add(int position, PageVisibilityListener listener) {
        listeners.put(position, listener);
    }

    public void dispatchVisibility(int position, boolean isVisible) {
        PageVisibilityListener listener = listeners.get(position);
        if (listener != null) listener.onVisibilityChanged(isVisible);
    }

}
