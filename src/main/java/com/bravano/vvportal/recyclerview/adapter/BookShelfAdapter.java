/*
 * Drives a shelf list with a header row at position 0, followed by one row per ItemRecord; kind 1
 * records hold a Section and other kinds hold a Series. Binding a row stores its adapter position
 * by owner type, kind 1 in the base class cache and other kinds in bookPositions. The status, note
 * and removal methods find rows through those stores, so they reach only rows bound since the last
 * setData or clearAll. Each status call also starts updateStatusAsync, which rewrites matching
 * hidden series on the executor and reports changed rows to handler2.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database3.DatabaseTasks;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.download.DownloadDispatcher;
import com.bravano.vvportal.download.queue.DownloadQueue;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper2.BookLauncher;
import com.bravano.vvportal.helper2.BookshelfWorker;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.ItemRecord;
import com.bravano.vvportal.model.PeriodGoods;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.pay.PayFlow;
import com.bravano.vvportal.recyclerview.adapter.base.ChannelBaseAdapter;
import com.bravano.vvportal.recyclerview.viewholder.ShelfHeaderHolder;
import com.bravano.vvportal.recyclerview.viewholder.ViewCallbacks;
import com.bravano.vvportal.util.BookViewUtils;

import java.util.ArrayList;

public class BookShelfAdapter extends ChannelBaseAdapter {

    /**
     * Gets a message with what 0 and the adapter position as obj when a background status pass
     * changes a series row; when it is null nothing is posted.
     */
    private final Handler handler2;
    private ArrayList<Section> categories;
    private ArrayList<ItemRecord> items;

    // item-cache
    private SparseIntArray bookPositions;

    /**
     * The last header holder bound, kept so setHeaderCover can reach it; null until the header row
     * is first bound.
     */
    private ShelfHeaderHolder headerHolder;

    private ShelfHeaderHolder.HeaderListener headerListener;

    public BookShelfAdapter(Context context, Handler handler, Handler handler2, ViewCallbacks.Callback callback, ShelfHeaderHolder.HeaderListener headerListener) {
        super(context, handler, callback);
        this.headerListener = headerListener;
        this.handler2 = handler2;

        bookPositions = new SparseIntArray();

        items = new ArrayList<>();
        categories = new ArrayList<>();
    }

    /**
     * Compares an item's category before and after a refresh, reading categoryId from the Section
     * for kind 1 and using 3 for any other kind. It goes on only when the two differ: a new value
     * of 3 needs a visible owner, a new value of 2 needs a current member of type 2, and any other
     * value stops. For example, categoryId 1 becoming 2 for a type 2 member reaches markPending.
     */
    private void markPendingIfNeeded(ItemRecord oldBook, ItemRecord withBook) {
        int oldCid = (oldBook.kind == 1) ? ((Section) oldBook.owner).categoryId : 3;
        int newCid = (withBook.kind == 1) ? ((Section) withBook.owner).categoryId : 3;
        if (oldCid != newCid) {
            if (!(newCid == 3 ? !withBook.owner.hidden : newCid == 2 && VVPApplication.instance.member != null && VVPApplication.instance.member.type == 2)) return;
            markPending(withBook);
        }
    }

    /**
     * Matches are gathered first and removed afterwards, because removeBook takes entries out of
     * items and doing that inside the loop over items would throw ConcurrentModificationException.
     * Only kind 1 records are considered, and ids are compared as strings, so owner type 42
     * matches the entry "42".
     */
    private void removeBooksByIds(ArrayList<String> removedIds) {
        ArrayList<ItemRecord> removedBooks = new ArrayList<>();
        for (ItemRecord oldItem : items) {
            if (oldItem.kind != 1 || !removedIds.contains(String.valueOf(oldItem.owner.type))) continue;
            removedBooks.add(oldItem);
        }
        // One database call covers the whole batch before the per-record cleanup runs.
        DatabaseTasks.deleteShelfItems(removedBooks);
        for (ItemRecord itm : removedBooks) removeBook(itm);
    }

    /**
     * Starts background file cleanup, drops the record, and clears its cached position from the
     * store that onBindViewHolder filled for its kind, so the old position can't be found again. A
     * book and a series send different broadcasts.
     */
    private void removeBook(ItemRecord selectedItem) {
        deleteBookFilesAsync(selectedItem);
        items.remove(selectedItem);
        if (selectedItem.kind == 1) {
            removeCache(selectedItem.owner.type);
            BroadcastHelper.sendDelCollSuccess(selectedItem.owner.type);
        } else {
            bookPositions.delete(selectedItem.owner.type);
            BroadcastHelper.sendSeriesDelCollSuccess(selectedItem.owner.type);
        }
    }

    /**
     * Runs on the application executor so download, media and file work stays off the caller's
     * thread. The queue match is read before the dispatcher call, and that earlier answer is what
     * deleteBookFilesLocked receives. The finally block releases the database manager even when a
     * step throws.
     */
    private void deleteBookFilesAsync(final ItemRecord selectedItem) {
        VVPApplication.instance.executor.execute(() -> {
            TertiaryDatabaseManager orderMgr = TertiaryDatabaseManager.getInstance();
            TertiaryDatabase db = orderMgr.getTertiaryDatabase();
            try {
                boolean flag = DownloadQueue.getInstance().matchesTask(selectedItem);
                DownloadDispatcher.onLessonTaskRequest(selectedItem);
                BookLauncher.getInstance().stopMediaForBook(selectedItem);
                BookLauncher.getInstance().removeBookRecord(db, selectedItem);
                BookLauncher.getInstance().deleteBookFilesLocked(selectedItem, flag);
                BroadcastHelper.sendAddCollToBookshelf();
            } finally {
                TertiaryDatabaseManager.getInstance().release();
            }
        });
    }

    /**
     * Runs on the executor against a snapshot of the previous list. Each old record is paired with
     * the first new record of the same kind and owner type, and the pair is checked for a category
     * change. Old records left without a partner go to the dispatcher afterwards. For example, old
     * [kind 1 type 5, kind 2 type 7] against new [kind 1 type 5] leaves the type 7 series
     * unmatched. An empty new list returns without doing anything.
     */
    private void syncItems(ArrayList<ItemRecord> newItems, ArrayList<ItemRecord> oldItems) {
        if (newItems == null || newItems.isEmpty()) return;
        // Starts as a copy of every old record and shrinks as matches are found.
        ArrayList<ItemRecord> removedItems = new ArrayList<>(oldItems);
        for (int i = 0; i < oldItems.size(); i++) {
            ItemRecord oldItem = oldItems.get(i);
            for (ItemRecord newItem : newItems) {
                if (newItem.kind == oldItem.kind && newItem.owner.type == oldItem.owner.type) {
                    markPendingIfNeeded(oldItem, newItem);
                    removedItems.remove(oldItem);
                    break;
                }
            }
        }
        for (ItemRecord removedOld : removedItems) DownloadDispatcher.onLessonTaskRequest(removedOld);
    }

    /**
     * A removed series also takes out each shelf book whose id is in its bookIds. The categories
     * field itself is returned, not a copy, so the caller sees later changes to it.
     */
    private ArrayList<Section> collectCategories(ItemRecord selectedItem) {
        if (selectedItem.kind != 1) {
            Series series = (Series) selectedItem.owner;
            ArrayList<String> toBeRemovedIds = series.bookIds;
            if (!toBeRemovedIds.isEmpty()) removeBooksByIds(toBeRemovedIds);
        }
        BroadcastHelper.sendRecRefreshData();
        DatabaseTasks.deleteReadRecords(selectedItem);
        return categories;
    }

    /**
     * A pageCount of 3 is left alone; any other value becomes 2 and the record goes to the
     * dispatcher.
     */
    private void markPending(ItemRecord newItem) {
        if (newItem.owner.pageCount != 3) {
            newItem.owner.pageCount = 2;
            DownloadDispatcher.onLessonTaskRequest(newItem);
        }
    }

    /**
     * The count picks the store: 1 reads the base class cache filled for kind 1 rows, 2 reads
     * bookPositions filled for other kinds, and any other count gives -1, which every caller's
     * position > 0 check rejects.
     */
    private int findPosition(int type, int count) {
        if (count == 1)
            return getCache(type);
        else if (count == 2)
            return getBookPosition(type);
        return -1;
    }

    /**
     * Walks the shelf on the executor for hidden kind 2 series whose bookIds contain catId as a
     * string. For each, BookViewUtils.getPageLayout gives a new pageCount and duration pair, or
     * null for no change. Callers pass newState 0 to 4 by the status being reported. A message
     * goes out only when a value really changed and the row has a bound position:
     * SparseIntArray.get returns 0 for an unknown key, so position > 0 skips unbound rows as well
     * as the header. Exceptions are logged, not thrown.
     */
    private void updateStatusAsync(final int catId, final int newState) {
        VVPApplication.instance.executor.execute(() -> {
            try {
                for (int i = 0; i < items.size(); i++) {
                    ItemRecord itemRecord = items.get(i);
                    if (itemRecord.kind != 2 || !itemRecord.owner.hidden) continue;
                    Series series = (Series) itemRecord.owner;
                    if (!series.bookIds.contains(String.valueOf(catId))) continue;
                    int[] newState2 = BookViewUtils.getPageLayout(series, catId, newState, itemRecord.owner.pageCount);
                    if (newState2 == null) continue;
                    int oldPageCount = itemRecord.owner.pageCount;
                    int oldDuration = itemRecord.owner.duration;
                    itemRecord.owner.pageCount = newState2[0];
                    itemRecord.owner.duration = newState2[1];
                    int position = getBookPosition(itemRecord.owner.type);
                    if (position > 0 && (oldPageCount != newState2[0] || oldDuration != newState2[1]) && handler2 != null) {
                        Message message = handler2.obtainMessage(0, position);
                        handler2.sendMessage(message);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        });
    }

    // Position 0 is the header, so items start at position 1.
    private ItemRecord getItemAt(int pos) {
        // An index at or past the end of items gives null rather than an exception.
        int idx = pos - 1;
        return idx < items.size() ? items.get(idx) : null;
    }

    /**
     * Gives 0 for a type never bound, since that is the SparseIntArray default.
     */
    private int getBookPosition(int type) {
        return bookPositions.get(type);
    }

    @Override
    public int getItemCount() {
        // The header is counted even when items is empty, so the list always has at least one row.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 uses header view type 0; every other row shares type 1.
        if (position == 0)
            return 0;
        else
            return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header holder gets headerListener, while book rows get the size fields and listener
        // from the base class.
        if (viewType == 0) {
            View v1 = inflater.inflate(R.layout.holder_book_shelf_header, parent, false);
            ShelfHeaderHolder holder = new ShelfHeaderHolder(v1, this);
            holder.setListener(headerListener);
            return holder;
        } else {
            View v1 = inflater.inflate(R.layout.holder_book_shelf_book_item, parent, false);
            ViewCallbacks viewCallbacks = new ViewCallbacks(v1, this, handler, itemWidth, itemHeight, spacing, margin);
            viewCallbacks.setListener(listener);
            return viewCallbacks;
        }
    }

    /**
     * Finds the row by type through findPosition, so count picks the store. Nothing happens if the
     * row was never bound or its position points past the list.
     */
    public void setBookNote(int type, int count, PeriodGoods periodGoods) {
        int position = findPosition(type, count);
        if (position > 0) {
            ItemRecord ir = getItemAt(position);
            if (ir != null) {
                PayFlow.markOrderPaid(ir.owner, periodGoods);
                notifyItemChanged(position);
            }
        }
    }

    /**
     * Does nothing until the header row has been bound once.
     */
    public void setHeaderCover(Bitmap bitmap, boolean animate) {
        if (headerHolder != null) headerHolder.setHeaderCover(bitmap, animate);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
        // Keeping this holder is what lets setHeaderCover reach the header later.
        if (holder1 instanceof ShelfHeaderHolder) {
            ShelfHeaderHolder holder = (ShelfHeaderHolder) holder1;
            holder.setCategories(categories);
            headerHolder = holder;
        } else if (holder1 instanceof ViewCallbacks) {
            ViewCallbacks holder = (ViewCallbacks) holder1;
            // The position is stored under the owner type in the store chosen by kind, matching
            // findPosition, so later status calls can find this row.
            ItemRecord item = items.get(position - 1);
            if (item.kind == 1)
                putCache(item.owner.type, position);
            else
                bookPositions.put(item.owner.type, position);
            holder.bind(item, position, 2);
        }
    }

    /**
     * A null categories or books argument leaves that part unchanged. A non-empty books list is
     * compared with a snapshot of the old items on the executor before the list is replaced, while
     * an empty list just clears the shelf. All cached positions are dropped because they refer to
     * the old order, and the list is redrawn in every case.
     */
    public synchronized void setData(final ArrayList<ItemRecord> books, final ArrayList<Section> categories) {
        if (categories != null) {
            this.categories.clear();
            this.categories.addAll(categories);
        }
        if (books != null) {
            if (!books.isEmpty()) {
                final ArrayList<ItemRecord> copyOld = new ArrayList<>(items);
                VVPApplication.instance.executor.execute(() -> {
                    try {
                        syncItems(books, copyOld);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
            clearCache();
            items.clear();
            bookPositions.clear();
            items.addAll(books);
        }
        notifyDataSetChanged();
    }

    /**
     * Hidden series holding this id are updated in the background with state 2, while the matching
     * book row gets pageCount 2 here. The type check guards against a cached position that now
     * holds a different record.
     */
    public void markReady(int catalogId) {
        // async
        updateStatusAsync(catalogId, 2);

        int pos = getCache(catalogId);
        if (pos > 0) {
            ItemRecord itemRecord = getItemAt(pos);
            if (itemRecord != null && itemRecord.owner.type == catalogId) {
                itemRecord.owner.pageCount = 2;
                notifyItemChanged(pos);
            }
        }
    }

    /**
     * The series pass uses state 0. The book row takes the new progress, as duration with
     * pageCount 1, only if BookshelfWorker.canOpenEntry accepts the record.
     */
    public void updateProgress(int catId, int progress) {
        updateStatusAsync(catId, 0);

        int pos = getCache(catId);
        if (pos > 0) {
            ItemRecord itemRecord = getItemAt(pos);
            if (itemRecord != null && itemRecord.owner.type == catId && BookshelfWorker.canOpenEntry(itemRecord)) {
                itemRecord.owner.duration = progress;
                if (itemRecord.owner.pageCount != 1) itemRecord.owner.pageCount = 1;
                notifyItemChanged(pos);
            }
        }
    }

    /**
     * Gives the live list, so changes the caller makes affect the adapter without a notify.
     */
    public ArrayList<ItemRecord> getItems() {
        return items;
    }

    /**
     * Returns the categories list after a removal, or null when no bound row matches; the list is
     * redrawn either way.
     */
    public synchronized ArrayList<Section> removeBookAt(int type, int count) {
        int pos = findPosition(type, count);
        ArrayList<Section> res = null;
        if (pos > 0) {
            ItemRecord selectedItem = getItemAt(pos);
            if (selectedItem != null) {
                removeBook(selectedItem);
                res = collectCategories(selectedItem);
            }
        }
        notifyDataSetChanged();
        return res;
    }

    /**
     * The series pass uses state 3, and a matching book row gets pageCount 3.
     */
    public void markPaused(int catId) {
        updateStatusAsync(catId, 3);

        int pos = getCache(catId);
        if (pos > 0) {
            ItemRecord itemRecord = getItemAt(pos);
            if (itemRecord != null && itemRecord.owner.type == catId) {
                itemRecord.owner.pageCount = 3;
                notifyItemChanged(pos);
            }
        }
    }

    public void clearAll() {
        clearCache();
        items.clear();
        categories.clear();
        bookPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * A duration of 0 is raised to 3 before pageCount becomes 1. The row is redrawn whenever a
     * position was cached, even if the type check fails.
     */
    public void markDownloading(int catId) {
        updateStatusAsync(catId, 1);
        int pos = getCache(catId);
        if (pos > 0) {
            ItemRecord itemRecord = getItemAt(pos);
            if (itemRecord != null && itemRecord.owner.type == catId) {
                if (itemRecord.owner.duration == 0) itemRecord.owner.duration = 3;
                itemRecord.owner.pageCount = 1;
            }
            notifyItemChanged(pos);
        }
    }

    /**
     * Works like markDownloading with state 4 and pageCount 4, but redraws only after the type
     * check passes.
     */
    public void markInstalling(int catId) {
        updateStatusAsync(catId, 4);
        int pos = getCache(catId);
        if (pos > 0) {
            ItemRecord itemRecord = getItemAt(pos);
            if (itemRecord != null && itemRecord.owner.type == catId) {
                if (itemRecord.owner.duration == 0) itemRecord.owner.duration = 3;
                itemRecord.owner.pageCount = 4;
                notifyItemChanged(pos);
            }
        }
    }

    /**
     * Finds the series row through bookPositions, clears its addBookCount and redraws it. The
     * database delete for this id runs whether or not a row was found.
     */
    public void resetCategoryFlag(int catalogId) {
        int pos = findPosition(catalogId, 2);
        if (pos > 0) {
            ItemRecord itemRecord = getItemAt(pos);
            if (itemRecord != null) {
                Series series = (Series) itemRecord.owner;
                series.addBookCount = 0;
                notifyItemChanged(pos);
            }
        }
        DatabaseTasks.deleteById(catalogId);
    }

    @Override
    public void onItemSelected(int absPos) {
        ItemRecord itemRecord = getItemAt(absPos);
        if (itemRecord != null) itemRecord.enabled = false;
    }
}
