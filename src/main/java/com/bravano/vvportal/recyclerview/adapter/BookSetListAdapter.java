/*
 * A ChannelAdapter that shows a list of channels with a caller-chosen column count. It also
 * forwards an ItemOpenListener and a BookSelectListener to the base class.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.app.Activity;
import android.util.SparseIntArray;

import com.bravano.vvportal.listener.ActionListener;
import com.bravano.vvportal.listener.BookSelectListener;
import com.bravano.vvportal.listener.ItemActionListener;
import com.bravano.vvportal.listener.ItemOpenListener;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.listener.ProgressListener;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.recyclerview.adapter.base.ChannelAdapter;

import java.util.ArrayList;

public class BookSetListAdapter extends ChannelAdapter
{
    public BookSetListAdapter(int columnCount, Activity activity, SparseIntArray typesArray, ProgressListener progressListener, PageListener dm,
                              ItemOpenListener userManager, ItemActionListener itemClickListener, ActionListener listener, BookSelectListener bsl) {
        super(activity, progressListener, dm, itemClickListener, listener, typesArray, columnCount, -1, "", "", false);
        setListeners(userManager, bsl);
    }

    /**
     * Replaces all items with the given channels. When changeType is true, the cached item types
     * are dropped. A null or empty list always drops them. Both paths end in a full refresh.
     */
    public void setBookSets(ArrayList<Channel> bookSetList, boolean changeType) {
        items.clear();
        if (bookSetList != null && !bookSetList.isEmpty()) {
            if (changeType) {
                itemTypes.clear();
            }
            items.addAll(bookSetList);
        } else {
            itemTypes.clear();
        }

        notifyDataSetChanged();
    }
}
