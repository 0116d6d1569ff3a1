/*
 * Keeps per-page media groups for the pages around the current view of a PDF book and loads
 * missing groups off the main thread. loadPages is the entry point: it narrows the requested page
 * sets through PageLayout by the view width, drops cached groups outside the kept set, records the
 * ordered page list, and either starts a LoadTask for uncached pages or broadcasts completion at
 * once. The task builds each page group from ContentDao2 queries on the tertiary database, merges
 * the groups into pageGroups and then broadcasts completion. Query methods read pageGroups by page
 * number, or by position through pageIds. setViewState must be called before loadPages or
 * releasePages, which read viewState.viewWidth, and most public methods synchronize on the loader
 * so reads line up with the background merge.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.loader;

import android.content.Intent;
import android.os.AsyncTask;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database3.DatabaseTasks;
import com.bravano.vvportal.database.ContentDao2;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.helper.PageLayout;
import com.bravano.vvportal.viewer.pdf.state2.PdfViewState;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.LinkInfo;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItem;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItemInfo;
import com.bravano.vvportal.viewer.pdf.mediacontroll.helper.LinkSettingHelper;
import com.bravano.vvportal.viewer.pdf.mediacontroll.widget.PdfLinkView;
import com.bravano.vvportal.viewer.questionbank.data.model.Question;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class MediaLoader {

    /**
     * At most one task is tracked; startLoadTask cancels the previous one before creating the
     * next.
     */
    private LoadTask loadTask;
    /**
     * Keyed by page number; filled by updateGroups on the worker thread and pruned by
     * releaseGroups, which also calls release on each removed group.
     */
    public HashMap<Integer, MediaItemInfo> pageGroups = new HashMap<>();
    /**
     * Ordered page numbers; getItemsAt, findNextItem, collectItemsOfType and hasMediaItems walk or
     * index this list, and pages listed here need not have a cached group.
     */
    public ArrayList<Integer> pageIds = new ArrayList<>();
    /**
     * Book-level items; null means the book query has not run, and once the list exists the query
     * is skipped.
     */
    public ArrayList<MediaItem> mediaItems;
    /**
     * Pages kept by the last loadPages call that were not cached at that moment; null until the
     * first loadPages.
     */
    public HashSet<Integer> pendingPageIds;
    private PdfViewState viewState;

    private static LinkInfo findPageState(int pageNum, HashMap<Integer, LinkInfo> mediaPages) {
        if (mediaPages != null) {
            return mediaPages.get(pageNum);
        }
        return null;
    }

    // Media types 1, 2 and 4 map to link keys 1, 2 and 3; any other type to 0.
    public static LinkInfo findPageStateByType(MediaItem item, HashMap<Integer, LinkInfo> mediaPages) {
        return LinkSettingHelper.findSetting(item, mediaPages);
    }

    // Picks the item list of the page group that holds the given group type.
    private ArrayList<MediaItem> getGroup(int type, MediaItemInfo group) {
        if (group == null) {
            return null;
        }
        // Types with no case here, such as 4 or 9, yield null, and callers then skip the page or
        // return an empty list.
        switch (type) {
            case 1:
            case 3:
            case 7:
            case 8:
                return group.linkItems;
            case 2:
                return group.imageItems;
            case 5:
            case 10:
                return group.audioItems;
            case 6:
            case 11:
                return group.overlayItems;
            default:
                return null;
        }
    }

    /**
     * Runs on the worker thread under the loader lock; a new group replaces any cached group for
     * the same page, and the broadcast is sent even when no group was built.
     */
    private synchronized void updateGroups(HashMap<Integer, MediaItemInfo> newGroups,
                                boolean isZoomIn, boolean isFirstChange, boolean isLoopChange) {
        if (!newGroups.isEmpty()) {
            pageGroups.putAll(newGroups);
        }
        sendLoadCompleteBroadcast(isZoomIn, isFirstChange, isLoopChange);
    }

    /**
     * One load pass over a fixed page set; the three flags are carried unchanged into the
     * completion broadcast.
     */
    private class LoadTask extends AsyncTask<Void, Void, Void> {
        private final HashSet<Integer> pageIdSet;
        private final int bookId;
        private final boolean changed;
        private final int typeId;
        private final String ownerKey;
        private final boolean firstChange;
        private final boolean firstCreateView;
        private final boolean loopChange;

        LoadTask(int bookId, boolean changed, int typeId,  String ownerKey,
                 boolean firstChange, boolean firstCreateView, boolean loopChange, HashSet<Integer> pageIdSet) {
            this.pageIdSet = pageIdSet;
            this.bookId = bookId;
            this.changed = changed;
            this.typeId = typeId;
            this.ownerKey = ownerKey;
            this.firstChange = firstChange;
            this.firstCreateView = firstCreateView;
            this.loopChange = loopChange;
        }

        /**
         * Never returns null: the group is created first, filled by queryPageLinks, and the
         * page-level item from queryPageBgm is appended to its audioItems.
         */
        private MediaItemInfo buildGroup(TertiaryDatabase db, int bookId, int pageNum,
                                          HashMap<String, ArrayList<Object>> mediaDataMap,
                                          HashMap<String, Question> questionDataMap) {
            MediaItemInfo group = new MediaItemInfo(pageNum);
            fillGroup(db, bookId, pageNum, group, mediaDataMap, questionDataMap, viewState.mediaPages);
            loadItemInto(db, bookId, pageNum, group.audioItems);
            return group;
        }

        private void loadMediaCover(TertiaryDatabase db, int bookId) {
            // The list is created before the query, so a failing query leaves an empty list and
            // the query is not retried.
            if (mediaItems == null) {
                mediaItems = new ArrayList<>();
                try {
                    MediaItem item = ContentDao2.getInstance().queryBookBgm(db, bookId);
                    if (item != null) {
                        mediaItems.add(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private void fillGroup(TertiaryDatabase db, int bookId, int pageNum, MediaItemInfo group,
                                HashMap<String, ArrayList<Object>> mediaDataMap,
                                HashMap<String, Question> questionDataMap,
                                HashMap<Integer, LinkInfo> mediaPages) {
            // Page numbers of 0 or below get no link query, so their group can hold at most the
            // queryPageBgm item.
            if (pageNum > 0) {
                ContentDao2.getInstance().queryPageLinks(db, bookId, pageNum, group,
                        mediaDataMap, questionDataMap, mediaPages);
            }
        }

        private void loadItemInto(TertiaryDatabase db, int bookId, int pageNum, ArrayList<MediaItem> group) {
            // Errors are printed and swallowed so that one page's failure does not stop the page
            // loop.
            try {
                MediaItem item = ContentDao2.getInstance().queryPageBgm(db, bookId, pageNum);
                if (item != null) {
                    group.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Deletes the book's cached media files except the one in use; each file is renamed before deletion.
        private void deleteOldFiles(int bookId, String currentPath) {
            // Queued on the shared executor, so the load continues without waiting for the
            // cleanup.
            VVPApplication.instance.executor.execute(() -> {
                // Holds the PdfLinkView class lock while scanning, so the cleanup is serialized
                // with any other code that locks on that class.
                synchronized (PdfLinkView.class) {
                    try {
                        File[] files = CacheFileUtils.getMediaCacheDir(bookId).listFiles();
                        if (files != null) {
                            for (File file : files) {
                                // With a null currentPath, every file in the book's media cache
                                // directory is removed.
                                if (currentPath == null ||
                                        !file.getAbsolutePath().equals(currentPath)) {
                                    if (file.exists()) {
                                        File tmp = new File(file.getAbsolutePath() + "_delete");
                                        file.renameTo(tmp);
                                        tmp.delete();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {
            HashMap<Integer, MediaItemInfo> newGroups = new HashMap<>();
            // currentPath from loadPages arrives here as ownerKey and marks the one cached file to
            // keep.
            deleteOldFiles(bookId, ownerKey);

            MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
            TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            // Both database managers are released in finally, including on the early returns for
            // cancellation.
            try {
                if (viewState != null) {
                    DatabaseTasks.updateRecord(mainDatabase, bookId, viewState.pageScale);
                }
                loadMediaCover(tertiaryDatabase, bookId);
                // Returning on cancellation skips updateGroups, so groups built so far are dropped
                // and no broadcast is sent.
                if (isCancelled()) return null;
                for (Integer pageNum : pageIdSet) {
                    MediaItemInfo item = buildGroup(tertiaryDatabase, bookId,
                            pageNum, viewState.mediaDataMap, viewState.questionDataMap);
                    if (item != null) newGroups.put(pageNum, item);
                    if (isCancelled()) return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                MainDatabaseManager.getInstance().release();
                TertiaryDatabaseManager.getInstance().release();
            }
            updateGroups(newGroups, firstChange, firstCreateView, loopChange);
            return null;
        }
    }

    /**
     * Maps a position in pageIds to a page number; a position at or past the end gives an empty
     * list, and pageIndex must not be negative.
     */
    public synchronized ArrayList<MediaItem> getItemsAt(int pageIndex, int groupType) {
        if (pageIndex < pageIds.size()) {
            return getItemsOfType(pageIds.get(pageIndex), groupType);
        }
        return new ArrayList<>();
    }

    /**
     * The running task reads this field live, so replacing it mid-load changes which maps later
     * pages are built from.
     */
    public void setViewState(PdfViewState state) {
        this.viewState = state;
    }

    /**
     * Sent both after a background load and directly from loadPages when nothing needs loading.
     */
    private void sendLoadCompleteBroadcast(boolean isZoomIn, boolean isFirstChange, boolean isLoopChange) {
        Intent intent = new Intent("com.bravano.vvportal.viewer.media.data.load.complete");
        intent.putExtra("KEY_MEDIA_FIRST_CHANGE", isZoomIn);
        intent.putExtra("KEY_MEDIA_FIRST_CREATE_VIEW", isFirstChange);
        intent.putExtra("KEY_MEDIA_LOOP_CHANGE", isLoopChange);
        BroadcastHelper.sendBroadcast(intent);
    }

    public void cancelLoadTask() {
        // cancel(true) may interrupt the worker; the task also stops at its next isCancelled
        // check, returning without merging.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Releases and removes the cached group of every page in averagePages that is not excluded by
     * protectedPages; pages with no cached group are ignored.
     */
    private synchronized void releaseGroups(HashSet<Integer> averagePages, HashSet<Integer> protectedPages) {
        if (protectedPages != null) {
            averagePages = PageLayout.subtractPages(averagePages, protectedPages);
        }
        if (!averagePages.isEmpty()) {
            for (Integer page : averagePages) {
                MediaItemInfo item = pageGroups.get(page);
                if (item != null) {
                    item.release();
                    pageGroups.remove(page);
                }
            }
        }
    }

    /**
     * Keeps only the pages PageLayout selects from extraPages for the current view width and
     * releases every other cached group; a null argument does nothing, and pageIds is left
     * unchanged.
     */
    public synchronized void releasePages(HashSet<Integer> extraPages) {
        if (extraPages != null) {
            HashSet<Integer> protectedSet = PageLayout.filterPageSet(extraPages, viewState.viewWidth);
            HashSet<Integer> loadedSet = new HashSet<>();
            loadedSet.addAll(pageGroups.keySet());
            releaseGroups(loadedSet, protectedSet);
        }
    }

    public synchronized void loadPages(HashSet<Integer> averagePages, ArrayList<Integer> fullPages,
                                       String currentPath, boolean isZoomIn, boolean isFirstChange) {
        if (averagePages != null && fullPages != null) {
            HashSet<Integer> protectedSet = PageLayout.filterPageSet(averagePages, viewState.viewWidth);
            ArrayList<Integer> cleanList = PageLayout.keepPagesInRange(fullPages, viewState.viewWidth);
            // The snapshot of cached pages is taken before release, so the pending set below
            // excludes pages that were already cached and stay kept.
            HashSet<Integer> loadedSet = new HashSet<>();
            loadedSet.addAll(pageGroups.keySet());
            releaseGroups(loadedSet, protectedSet);
            pendingPageIds = PageLayout.subtractPages(protectedSet, loadedSet);
            // True when the ordered page list differs from the previous one; pageIds then refers
            // to cleanList itself.
            boolean isLoopChange = updatePageIds(cleanList);
            if (!pendingPageIds.isEmpty()) {
                startLoadTask(pendingPageIds, currentPath, isFirstChange, isZoomIn, isLoopChange);
            } else {
                // Nothing to load, so completion is broadcast synchronously on the caller's thread
                // using the groups already cached.
                sendLoadCompleteBroadcast(isFirstChange, isZoomIn, isLoopChange);
            }
        }
    }

    /**
     * With a null viewState no task is started and no broadcast is sent for this request.
     */
    private void startLoadTask(HashSet<Integer> pageIdSet, String ownerKey,
                               boolean firstChange, boolean firstCreateView, boolean loopChange) {
        cancelLoadTask();
        if (viewState != null) {
            loadTask = new LoadTask(viewState.bookId, viewState.isFirstOpen, viewState.viewWidth, ownerKey,
                    firstChange, firstCreateView, loopChange, pageIdSet);
            loadTask.executeOnExecutor(VVPApplication.instance.executor);
        }
    }

    public synchronized boolean containsPage(int pageNum) {
        return pageIds.contains(pageNum);
    }

    /**
     * Element-by-element comparison, so the same pages in a different order count as a different
     * list.
     */
    public synchronized boolean isSamePageList(ArrayList<Integer> newPageList) {
        return pageIds.equals(newPageList);
    }

    // Returns {1 if found else 0, page index, item index}; both indices are 0 when nothing is found.
    public synchronized int[] findNextItem(int pageIndex, int itemIndex, int groupType) {
        boolean found = false;
        int foundIndex = pageIndex;
        int foundItemIdx = itemIndex;
        while (pageIndex < pageIds.size()) {
            int pageId = pageIds.get(pageIndex);
            MediaItemInfo group = pageGroups.get(pageId);
            if (group != null) {
                ArrayList<MediaItem> mediaGroup = getGroup(groupType, group);
                if (mediaGroup != null) {
                    if (itemIndex < mediaGroup.size()) {
                        found = true;
                        foundIndex = pageIndex;
                        foundItemIdx = itemIndex;
                        break;
                    } else {
                        itemIndex = pageIndex < pageIds.size() ? 0 : itemIndex;
                    }
                }
            }
            itemIndex = 0;
            pageIndex++;
        }
        if (!found) {
            pageIndex = 0;
            itemIndex = 0;
        } else {
            pageIndex = foundIndex;
            itemIndex = foundItemIdx;
        }
        return new int[]{found ? 1 : 0, pageIndex, itemIndex};
    }

    public void clearAll() {
        // Cancels before releasing so that a running task stops at its next cancellation check
        // rather than filling groups back in; viewState is kept.
        cancelLoadTask();
        releaseAll();
        pageIds.clear();
        if (pendingPageIds != null) {
            pendingPageIds.clear();
        }
        if (mediaItems != null) {
            mediaItems.clear();
        }
    }

    public synchronized boolean updatePageIds(ArrayList<Integer> newPageIds) {
        boolean changed = !pageIds.equals(newPageIds);
        if (changed) {
            // Stores the caller's list itself, so later changes the caller makes to it show up in
            // pageIds.
            pageIds = newPageIds;
        }
        return changed;
    }

    /**
     * Returns pageItems followed by audioItems in a new list; a page with no cached group gives an
     * empty list.
     */
    public synchronized ArrayList<MediaItem> getPageItems(int pageNum) {
        ArrayList<MediaItem> result = new ArrayList<>();
        MediaItemInfo group = pageGroups.get(pageNum);
        if (group != null) {
            ArrayList<MediaItem> pageItems = group.pageItems;
            ArrayList<MediaItem> mediaItems = group.audioItems;
            if (pageItems != null && !pageItems.isEmpty()) {
                result.addAll(pageItems);
            }
            if (mediaItems != null && !mediaItems.isEmpty()) {
                result.addAll(mediaItems);
            }
        }
        return result;
    }

    public synchronized ArrayList<MediaItem> getItemsOfType(int pageNum, int groupType) {
        // A new list, so callers may change it without touching the cached group, though the items
        // themselves are shared.
        ArrayList<MediaItem> result = new ArrayList<>();
        MediaItemInfo group = pageGroups.get(pageNum);
        if (group != null) {
            ArrayList<MediaItem> mediaGroup = getGroup(groupType, group);
            if (mediaGroup != null && !mediaGroup.isEmpty()) {
                result.addAll(mediaGroup);
            }
        }
        return result;
    }

    public void releaseAll() {
        // Copies the keys first because releaseGroups removes entries while iterating, which would
        // fail if it iterated the live key set.
        HashSet<Integer> keys = new HashSet<>();
        keys.addAll(pageGroups.keySet());
        releaseGroups(keys, null);
    }

    /**
     * Concatenates the type's items across pages in pageIds order, skipping pages that are listed
     * but not cached.
     */
    public synchronized ArrayList<MediaItem> collectItemsOfType(int groupType) {
        ArrayList<MediaItem> result = new ArrayList<>();
        for (Integer pageNum : pageIds) {
            MediaItemInfo group = pageGroups.get(pageNum);
            if (group != null) {
                ArrayList<MediaItem> mediaGroup = getGroup(groupType, group);
                if (mediaGroup != null && !mediaGroup.isEmpty()) {
                    result.addAll(mediaGroup);
                }
            }
        }
        return result;
    }

    /**
     * Checks only audioItems of the pages in pageIds, and expects every cached group to have a
     * non-null audioItems list.
     */
    public synchronized boolean hasMediaItems() {
        boolean hasItems = false;
        for (Integer pageNum : pageIds) {
            MediaItemInfo group = pageGroups.get(pageNum);
            if (group != null && !group.audioItems.isEmpty()) {
                hasItems = true;
                break;
            }
        }
        return hasItems;
    }

    /**
     * Null when no view state has been set or when the page has no entry in mediaPages.
     */
    public LinkInfo getPageState(int pageNum) {
        if (viewState != null) {
            return findPageState(pageNum, viewState.mediaPages);
        }
        return null;
    }
}
