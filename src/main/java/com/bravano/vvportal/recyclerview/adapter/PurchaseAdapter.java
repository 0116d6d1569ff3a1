/*
 * Lists DownloadTask entries as purchase cells, or shows one placeholder row when the list is
 * empty. During binding it records which row shows which parent item, in two position maps split
 * by the task's retryCount. The start methods run on the application's executor. refreshBooks
 * recomputes pageIndex for tasks whose Series contains the book, and the maps then give the rows
 * to update. Each changed row is reported to the caller's Handler as a message, with what set to 0
 * and obj set to the position. The maps know only rows bound since the last setBooks.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.model.BaseItem;
import com.bravano.vvportal.model.DownloadTask;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.recyclerview.viewholder.EmptyViewHolder;
import com.bravano.vvportal.recyclerview.viewholder.PurchaseViewHolder;
import com.bravano.vvportal.util.BookViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PurchaseAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private PurchaseViewHolder.PurchaseListener purchaseListener;
    private EmptyViewHolder.EmptyListener emptyListener;

    private final Handler handler;
    private ArrayList<DownloadTask> books;
    /**
     * Maps a row position to its task's parent, for tasks whose retryCount is not 1.
     */
    private HashMap<Integer, BaseItem> purchasedBooks;
    /**
     * Maps a row position to its task's parent, for tasks whose retryCount is 1.
     */
    private HashMap<Integer, BaseItem> otherBooks;
    /**
     * True until setBooks receives no books; it is handed to the placeholder.
     */
    private boolean hasBooks;

    private final int itemWidth;
    private final int itemHeight;

    public PurchaseAdapter(Context context, Handler handler, PurchaseViewHolder.PurchaseListener purchaseListener, EmptyViewHolder.EmptyListener emptyListener) {
        this.inflater = LayoutInflater.from(context);
        this.purchaseListener = purchaseListener;
        this.emptyListener = emptyListener;
        this.handler = handler;

        books = new ArrayList<>();
        purchasedBooks = new HashMap<>();
        otherBooks = new HashMap<>();
        hasBooks = true;

        Resources res = context.getResources();
        itemWidth = res.getDimensionPixelSize(R.dimen.purchase_book_width);
        itemHeight = res.getDimensionPixelSize(R.dimen.purchase_book_height);
    }

    @Override
    public int getItemCount() {
        int size = books.size();
        // Never zero: an empty list is shown as one placeholder row.
        return size == 0 ? 1 : size;
    }

    @Override
    public int getItemViewType(int position) {
        if (books.size() == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.holder_purchase, parent, false);
            PurchaseViewHolder holder = new PurchaseViewHolder(view, itemWidth, itemHeight);
            holder.setListener(purchaseListener);
            return holder;
        } else {
            View view = inflater.inflate(R.layout.holder_no_purchase, parent, false);
            return new EmptyViewHolder(view, emptyListener);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PurchaseViewHolder) {
            DownloadTask task = books.get(position);
            // Each bind writes one entry keyed by position, so rebinding a position overwrites
            // that position's entry in the chosen map.
            HashMap<Integer, BaseItem> map = task.retryCount == 1 ? otherBooks : purchasedBooks;
            map.put(position, task.parent);
            ((PurchaseViewHolder) holder).bind(task, position);
        } else if (holder instanceof EmptyViewHolder) {
            ((EmptyViewHolder) holder).bind(0, hasBooks);
        }
    }

    public void setBooks(ArrayList<DownloadTask> books) {
        hasBooks = false;
        this.books.clear();
        this.otherBooks.clear();
        // The maps are cleared along with the list because their keys are positions in the old
        // list.
        this.purchasedBooks.clear();
        if (books != null && !books.isEmpty()) {
            hasBooks = true;
            this.books.addAll(books);
        }
        notifyDataSetChanged();
    }


    /**
     * Each start method passes a type to refreshBooks and a pageIndex to set on matching rows.
     * Purchase uses 1 and 1, return 3 and 3, and download 2 and 2.
     */
    public void startPurchase(int bookId) {
        updateStatus(bookId, 1, 1);
    }

    public void startReturn(int bookId) {
        updateStatus(bookId, 3, 3);
    }

    public void startDownload(int bookId) {
        updateStatus(bookId, 2, 2);
    }

    private void updateStatus(int bookId, int type, int pageProgress) {
        // 启动后台线程更新状态
        VVPApplication.instance.executor.execute(() -> {
            try {
                refreshBooks(bookId, type);
                // Always called with 1 here, so rows come from otherBooks, matched where the
                // parent's type equals bookId.
                ArrayList<Integer> positions = findPositions(1, bookId);
                for (Integer position : positions) {
                    if (position != -1) {
                        books.get(position).pageIndex = pageProgress;
                        // The change is posted through the Handler instead of being notified from
                        // this worker thread.
                        sendUpdate(position);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    // 根据状态类型和书籍ID查找对应的位置
    private ArrayList<Integer> findPositions(int type, int bookId) {
        if (type == 1) {
            return findInOtherBooks(bookId);
        } else {
            return findInPurchasedBooks(bookId);
        }
    }

    private void refreshBooks(int bookId, int type) {
        try {
            for (int i = 0; i < books.size(); i++) {
                DownloadTask task = books.get(i);
                // Only tasks with retryCount 2 are examined, and the cast below treats their
                // parent as a Series.
                if (task.retryCount != 2) {
                    continue;
                }

                Series series = (Series) task.parent;

                // bookIds holds strings, so the int id is converted before the lookup.
                if (series.bookIds.contains(String.valueOf(bookId))) {
                    // A null result leaves the task unchanged; otherwise element 0 becomes the new
                    // pageIndex.
                    int[] progressList = BookViewUtils.getPageLayout(series, bookId, type, task.pageIndex);
                    if (progressList != null) {
                        int old = task.pageIndex;
                        task.pageIndex = progressList[0];

                        // Rows are looked up in purchasedBooks by comparing the task's taskId with
                        // the parent's type. A message goes out only if pageIndex actually
                        // changed, so going from 4 to 4 sends nothing.
                        ArrayList<Integer> positions = findInPurchasedBooks(task.taskId);
                        for (Integer position : positions) {
                            if (position == -1) {
                                continue;
                            }
                            if (old != task.pageIndex) {
                                sendUpdate(position);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the scan of the remaining tasks and is logged.
            ErrorLogger.log(e);
        }
    }

    private ArrayList<Integer> findInOtherBooks(int bookId) {
        ArrayList<Integer> positions = new ArrayList<>();
        for (Map.Entry<Integer, BaseItem> entry : otherBooks.entrySet()) {
            // Matches on the parent's type field. Several rows can match, and they come back in
            // HashMap iteration order rather than sorted.
            if (entry.getValue().type == bookId) {
                positions.add(entry.getKey());
            }
        }
        return positions;
    }

    private ArrayList<Integer> findInPurchasedBooks(int bookId) {
        ArrayList<Integer> positions = new ArrayList<>();
        for (Map.Entry<Integer, BaseItem> entry : purchasedBooks.entrySet()) {
            if (entry.getValue().type == bookId) {
                positions.add(entry.getKey());
            }
        }
        return positions;
    }

    private void sendUpdate(Integer position) {
        if (handler != null) {
            // obj carries the position boxed as an Integer. Nothing is sent when no Handler was
            // given.
            Message message = handler.obtainMessage(0, position);
            handler.sendMessage(message);
        }
    }

}
