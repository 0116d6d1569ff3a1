package com.bravano.vvportal.listener;

/**
 * Lets callers query loading and editing state and receive edit-state changes with a group index.
 */
public interface StateListener {
    boolean isLoading();

    boolean isEditing();

    void onStateChanged(boolean isEditing, int groupIndex);
}
