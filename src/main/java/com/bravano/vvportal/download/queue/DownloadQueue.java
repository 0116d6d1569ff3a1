/*
 * Keeps two ordered lists of DownloadInfo: the active queue, where items added with their open
 * flag set go to the tail and others to the head, and a pending queue that is merged back in
 * later. Every method locks the PageLoadManager singleton rather than this object, so both lists
 * share one monitor with any other code holding that lock, and the methods can call each other
 * under it because Java monitors are reentrant. moveActiveToPending stops and copies active items
 * into pending. commitPending merges flags from active into pending, marks each item paused,
 * re-queues it and calls waitDownload for it.
 */
package com.bravano.vvportal.download.queue;

import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.download.DownloadDispatcher;
import com.bravano.vvportal.download.PageLoadManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.ItemRecord;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.viewer.pdf.model.DownloadInfo;

import java.util.ArrayList;

/*
功能: 维护活跃下载队列和等待队列，所有操作都在 PageLoadManager 上同步。
*/
public class DownloadQueue {
    private DownloadQueue() {}
    private volatile static DownloadQueue instance;
    public static DownloadQueue getInstance() {
        if (instance == null) {
            synchronized (DownloadQueue.class) {
                if (instance == null) instance = new DownloadQueue();
            }
        }
        return instance;
    }

    /**
     * bookId is the key for lookups here, while contains and remove rely on DownloadInfo.equals.
     */
    private ArrayList<DownloadInfo> activeItems = new ArrayList<>();
    private ArrayList<DownloadInfo> pendingItems = new ArrayList<>();

    // 根据 bookId 获取活跃队列中的下载信息
    public DownloadInfo getItemById(int bookId) {
        synchronized (PageLoadManager.getInstance()) {
            DownloadInfo info = null;
            // Linear scan that returns the first active item with this bookId, or null.
            for (int i = 0, j = activeItems.size(); i < j; i++) {
                if (activeItems.get(i).bookId == bookId) {
                    info = activeItems.get(i);
                    break;
                }
            }
            return info;
        }
    }

    // 将等待队列合并到活跃队列，然后清空等待队列
    public void commitPending(TertiaryDatabase tDB) {
        synchronized (PageLoadManager.getInstance()) {

            // With nothing pending, the active list is left untouched.
            if (pendingItems.size() > 0) {
                // 活跃队列中是否已有打开的条目
                boolean hasActiveContainOpen = false;

                for (int i = 0, j = activeItems.size(); i < j; i++) {
                    if (activeItems.get(i).openFlag) {
                        hasActiveContainOpen = true;
                        break;
                    }
                }

                // Example: active [A open], pending [A2 closed, C open]. At i == 0 both pending
                // flags are cleared, then A2 matches A's bookId and takes its open flag, while C
                // stays closed. With an empty active list this loop never runs, so pending flags
                // stay as they were.
                for (int i = 0, j = activeItems.size(); i < j; i++) {
                    DownloadInfo active = activeItems.get(i);

                    for (int k = 0, m = pendingItems.size(); k < m; k++) {
                        DownloadInfo pending = pendingItems.get(k);
                        //如果有选择打开的，需要清空其效果
                        if (hasActiveContainOpen && i == 0)
                            pending.openFlag = false;

                        if (active.bookId == pending.bookId) {
                            // autoPlay is only ever raised by the merge, but openFlag is copied
                            // outright, so the matching active item decides it.
                            pending.autoPlay |= active.autoPlay;
                            pending.openFlag = active.openFlag;
                        }
                    }
                }

                // Continuing the example, A2 goes to the tail and C to the head; each later
                // non-open item lands ahead of the earlier ones.
                for (int i = 0, j = pendingItems.size(); i < j; i++) {
                    DownloadInfo info = pendingItems.get(i);
                    try {
                        DownloadDispatcher.markPaused(tDB, info);
                        // 打开的条目加到队尾，其余加到队首
                        if (info.openFlag) {
                            insertActive(info, true);
                        } else {
                            insertActive(info, false);
                        }

                        DownloadDispatcher.waitDownload(tDB, info.progress, info.bookId, info.orientation);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }

                clearPending();
            }
        }
    }

    public void markSelected(DownloadInfo newInfo) {
        synchronized (PageLoadManager.getInstance()) {
            for (int i = 0, j = activeItems.size(); i < j; i++) {
                DownloadInfo old = activeItems.get(i);
                // Leaves open exactly the items that share newInfo's bookId and closes all others;
                // newInfo itself need not be in the list.
                old.openFlag = old.bookId == newInfo.bookId;
            }
        }
    }

    public void insertActive(DownloadInfo info, boolean selectCache) {
        synchronized (PageLoadManager.getInstance()) {
            // Dropping an equal entry first means re-inserting moves the item instead of
            // duplicating it.
            if (activeItems.contains(info))
                activeItems.remove(info);

            // true appends to the tail, which getLastItem and isLastItem read; false puts the item
            // at the head.
            if (selectCache)
                activeItems.add(info);
            else
                activeItems.add(0, info);
        }
    }

    /**
     * 判断 series 的 bookIds 中是否包含活跃队列中的条目
     */
    public boolean matchesQuery(Series series) {
        synchronized (PageLoadManager.getInstance()) {
            // bookIds holds strings, so each bookId is compared as its decimal text, and an empty
            // set returns false at once.
            if (!series.bookIds.isEmpty()) {
                for (int i = 0, j = activeItems.size(); i < j; i++) {
                    DownloadInfo active = activeItems.get(i);
                    if (series.bookIds.contains(String.valueOf(active.bookId)))
                        return true;
                }
            }

            return false;
        }
    }

    public boolean matchesTask(ItemRecord record) {
        synchronized (PageLoadManager.getInstance()) {
            for (int i = 0, j = activeItems.size(); i < j; i++) {
                DownloadInfo active = activeItems.get(i);
                // kind 1 compares against the owner's type; any other kind assumes the owner is a
                // Series, and the cast throws if it is not.
                if (record.kind == 1) {
                    if (active.bookId == record.owner.type) return true;
                } else {
                    if (((Series) record.owner).bookIds.contains(String.valueOf(active.bookId))) return true;
                }
            }

            return false;
        }
    }

    public DownloadInfo getLastItem() {
        synchronized (PageLoadManager.getInstance()) {
            DownloadInfo bottomItem = null;
            // Tail of the active list, or null when the list is empty.
            int l = activeItems.size() - 1;
            if (l >= 0)
                bottomItem = activeItems.get(l);
            return bottomItem;
        }
    }

    public void moveActiveToPending(TertiaryDatabase tDB) {
        synchronized (PageLoadManager.getInstance()) {
            // Active items are copied into pending, and the active list keeps them.
            for (DownloadInfo activeItem : activeItems) {
                // 1. cancel runtime task
                DownloadDispatcher.stopDownload(tDB, activeItem.bookId, activeItem.orientation);
                // 2. add to pending queue
                addPending(activeItem);
            }
        }
    }

    public void updateSelection(DownloadInfo newActive) {
        synchronized (PageLoadManager.getInstance()) {
            // Ignored unless newActive is open; then the matching item copies its state and every
            // other item is closed.
            if (newActive.openFlag) {
                for (int i = 0, j = activeItems.size(); i < j; i++) {
                    DownloadInfo active = activeItems.get(i);
                    if (active.bookId == newActive.bookId)
                        active.copyFrom(newActive);
                    else
                        active.openFlag = false;
                }
            }
        }
    }

    public void clearPending() {
        synchronized (PageLoadManager.getInstance()) {
            pendingItems.clear();
        }
    }

    public void deleteAllFromDb(TertiaryDatabase tDB) {
        synchronized (PageLoadManager.getInstance()) {
            // Only stops the download of each active item; neither list changes here.
            for (DownloadInfo item : activeItems) {
                DownloadDispatcher.stopDownload(tDB, item.bookId, item.orientation);
            }
        }
    }

    public boolean containsItem(DownloadInfo info) {
        synchronized (PageLoadManager.getInstance()) {
            // Matches with equals, unlike containsItemId, which matches on bookId.
            return activeItems.contains(info);
        }
    }

    public boolean containsItemId(int bookId) {
        synchronized (PageLoadManager.getInstance()) {
            for (int i = 0, j = activeItems.size(); i < j; i++) {
                DownloadInfo item = activeItems.get(i);
                if (item.bookId == bookId)
                    return true;
            }
            return false;
        }
    }

    public void clearActive() {
        synchronized (PageLoadManager.getInstance()) {
            activeItems.clear();
        }
    }

    public boolean isLastItem(DownloadInfo iteminfo) {
        synchronized (PageLoadManager.getInstance()) {
            int l = activeItems.size() - 1;
            if (l >= 0) {
                DownloadInfo bottomItem = activeItems.get(l);
                // Compared by bookId, so a different object for the same book still counts as
                // last.
                return bottomItem.bookId == iteminfo.bookId;
            }
            return false;
        }
    }

    public void removePendingById(int bookId) {
        synchronized (PageLoadManager.getInstance()) {
            // Only the first match is removed. The break is needed because the loop bound j is
            // cached, and after a removal it would run past the end.
            for (int i = 0, j = pendingItems.size(); i < j; i++) {
                DownloadInfo info = pendingItems.get(i);
                if (info.bookId == bookId) {
                    pendingItems.remove(i);
                    break;
                }
            }
        }
    }

    public void addPending(DownloadInfo activeItem) {
        synchronized (PageLoadManager.getInstance()) {
            // Removing an equal entry first makes re-adding move the item to the tail instead of
            // adding a duplicate.
            if (pendingItems.contains(activeItem)) {
                pendingItems.remove(activeItem);
            }

            pendingItems.add(activeItem);
        }
    }

    public DownloadInfo getPendingById(int bookId) {
        synchronized (PageLoadManager.getInstance()) {
            DownloadInfo match = null;

            for (int i = 0, j = pendingItems.size(); i < j; i++) {
                if (pendingItems.get(i).bookId == bookId) {
                    match = pendingItems.get(i);
                    break;
                }
            }

            return match;
        }
    }

    public DownloadInfo removeItemById(int bookId) {
        synchronized (PageLoadManager.getInstance()) {
            DownloadInfo match = null;

            // Removes and returns only the first active match, or null; the break keeps the cached
            // bound j from overrunning after the removal.
            for (int i = 0, j = activeItems.size(); i < j; i++) {
                if (activeItems.get(i).bookId == bookId) {
                    match = activeItems.remove(i);
                    break;
                }
            }

            return match;
        }
    }
}
