/*
 * Base adapter that records a selection state reported through StateListener and offers subclasses
 * a position cache. onStateChanged stores whether selection is in progress and at which position.
 * While that flag is set, each isEditing call runs notifySelected, which calls the subclass's
 * onItemSelected and redraws that row. Cell sizes come from BookViewUtils at construction.
 */
package com.bravano.vvportal.recyclerview.adapter.base;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;

import com.bravano.vvportal.listener.StateListener;
import com.bravano.vvportal.recyclerview.viewholder.ViewCallbacks;
import com.bravano.vvportal.util.BookViewUtils;

public abstract class ChannelBaseAdapter extends RecyclerView.Adapter implements StateListener {

    protected final LayoutInflater inflater;

    private int selectedPosition;
    /**
     * selectedPosition starts at 0, not -1, until onStateChanged first runs.
     */
    private boolean selecting;

    protected SparseIntArray positionCache;
    protected final Handler handler;
    protected final ViewCallbacks.Callback listener;

    protected int itemWidth, itemHeight;
    protected int spacing, margin;

    public ChannelBaseAdapter(Context context, Handler handler, ViewCallbacks.Callback listener) {
        // Called from the constructor before the other fields are set, so an override runs before
        // the subclass's own fields are initialised.
        initDimens();
        inflater = LayoutInflater.from(context);
        positionCache = new SparseIntArray();
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public synchronized void onStateChanged(boolean selecting, int position) {
        this.selecting = selecting;
        selectedPosition = position;
    }

    @Override
    public synchronized boolean isLoading() {
        return selecting;
    }

    @Override
    public boolean isEditing() {
        // 通知选择
        if (isLoading()) {
            notifySelected();
            return true;
        }
        return false;
    }

    protected void initDimens() {
        // Uses entries 0, 1, 4 and 5 of the returned array, so it needs at least six values.
        int[] params = BookViewUtils.getBookLayoutSizes();
        itemWidth = params[0];
        itemHeight = params[1];
        spacing = params[4];
        margin = params[5];
    }

    protected void putCache(int key, int value) {
        positionCache.put(key, value);
    }

    public void notifySelected() {
        // -1 means no selection, so nothing is called or redrawn.
        if (selectedPosition != -1) {
            onItemSelected(selectedPosition);
            notifyItemChanged(selectedPosition);
        }
    }

    public abstract void onItemSelected(int position);

    protected int getCache(int key) {
        // Returns -1 when the key is absent, matching the no-selection marker used by
        // notifySelected.
        return positionCache.get(key, -1);
    }

    protected void removeCache(int key) {
        positionCache.delete(key);
    }

    protected void clearCache() {
        positionCache.clear();
    }
}
