/*
 * A ChannelAdapter for the book-set screen. It fixes the column count at 5 and passes constant
 * defaults for the other base arguments. The user-role flags are read once at construction and
 * decide whether setBookSets shows every channel or only the first.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.util.SparseIntArray;

import com.bravano.vvportal.activity.BookSetActivity;
import com.bravano.vvportal.listener.ActionListener;
import com.bravano.vvportal.listener.ItemActionListener;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.listener.ProgressListener;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.recyclerview.adapter.base.ChannelAdapter;
import com.bravano.vvportal.recyclerview.viewholder.BookPackageCoverHolder;
import com.bravano.vvportal.util.UserTypeUtil;

import java.util.List;

public class BookSetAdapter extends ChannelAdapter {

    /**
     * These are computed only in the constructor, so a role change later does not affect an
     * existing adapter.
     */
    private boolean showTitle, showCount;

    public BookSetAdapter(BookSetActivity activity, SparseIntArray typesArray,
                          ProgressListener progressListener, PageListener dm, ItemActionListener itemClickListener,
                          ActionListener listener, BookPackageCoverHolder.BookPackageCallback callback) {
        super(activity, progressListener, dm, itemClickListener, listener, typesArray, 5, -1, "", "", false);
        setBookPackageListener(callback);
        showTitle = UserTypeUtil.isRole4();
        showCount = UserTypeUtil.isRole1();
    }

    public void setBookSets(List<Channel> bookSetList, boolean changeType) {
        // The items are cleared even when the new list is null or empty.
        items.clear();
        if (bookSetList != null && !bookSetList.isEmpty()) {
            if (changeType) {
                itemTypes.clear();
            }
            // in these roles only the first book set is shown
            if (showTitle || showCount) {
                items.add(bookSetList.get(0));
            } else {
                items.addAll(bookSetList);
            }

            // In the restricted roles, only position 0 is refreshed. In every other case, the
            // whole list is refreshed.
            if (showTitle || showCount) {
                notifyItemChanged(0);
            } else {
                notifyDataSetChanged();
            }
        } else {
            // A null or empty list always clears the cached item types, whatever changeType says.
            itemTypes.clear();
            notifyDataSetChanged();
        }
    }
}
