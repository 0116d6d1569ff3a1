/*
 * Shows a course's lesson tree as a flat, expandable menu in which folder rows and lesson rows use
 * different holders. The rows come from LessonTreeUtil.buildTree over the Course's nodes, run in a
 * background LoadTask. The first load and every updateData simply replace the rows. A folder
 * toggle instead rebuilds the list, then dispatches a DiffUtil result so that only the changed
 * rows update. Folder clicks return through the FolderListener callback and flip the item's
 * expanded flag before the rebuild. UpdateCallback.onUpdated tells the owner when a newly expanded
 * folder that was the last row may need scrolling into view.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.listener.MediaListener;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.multimedia.media.Course;
import com.bravano.vvportal.multimedia.media.MultimediaItem;
import com.bravano.vvportal.multimedia.media.TrackItem;
import com.bravano.vvportal.multimedia.playlist.LessonTreeUtil;
import com.bravano.vvportal.recyclerview.viewholder.FolderViewHolder;
import com.bravano.vvportal.recyclerview.viewholder.LessonViewHolder;

import java.util.ArrayList;

public class CourseMenuAdapter extends RecyclerView.Adapter implements FolderViewHolder.FolderListener {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * The visible rows in order. loadData copies this list, and applyLoadResult replaces its
     * contents, each while holding a lock on the list itself.
     */
    public ArrayList<TrackItem> items;


    private Course lessonSource;
    private Section courseInfo;
    private UpdateCallback menuCallback;
    private MediaListener lessonListener;
    private final boolean isEditable;

    /**
     * Indents for tree depths 0, 1 and 2, read once from application resources and passed to every
     * holder.
     */
    private final int marginLevel0;
    private final int marginLevel1;
    private final int marginLevel2;

    public CourseMenuAdapter(Context context, Section course, Course source,
                             boolean isEditable, MediaListener listener, UpdateCallback callback) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = new ArrayList<>();
        this.isEditable = isEditable;
        this.lessonListener = listener;
        this.menuCallback = callback;
        this.courseInfo = course;
        this.lessonSource = source;

        // The load touches none of the margins set below, and its rows reach the list only in
        // onPostExecute.
        new LoadTask().execute();

        marginLevel0 = VVPApplication.instance.getResources().getDimensionPixelSize(R.dimen.course_menu_margin_level_0);
        marginLevel1 = VVPApplication.instance.getResources().getDimensionPixelSize(R.dimen.course_menu_margin_level_1);
        marginLevel2 = VVPApplication.instance.getResources().getDimensionPixelSize(R.dimen.course_menu_margin_level_2);
    }

    @Override
    public int getItemCount() {
        // While no Course is set the menu reports no rows, even if items still holds some.
        if (lessonSource != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // nodeType selects the holder: 1 is a folder and any other value is a lesson, as
        // onCreateViewHolder shows.
        return items.get(position).nodeType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.holder_course_menu_folder, parent, false);
            return new FolderViewHolder(view, isEditable, this, marginLevel0, marginLevel1, marginLevel2);
        } else {
            View view = inflater.inflate(R.layout.holder_course_menu_lesson, parent, false);
            return new LessonViewHolder(view, isEditable, lessonListener, marginLevel0, marginLevel1, marginLevel2);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TrackItem item = items.get(position);
        // Lesson rows are told whether they are the final row. With 10 rows, only position 9 gets
        // true.
        boolean isLast = (position == getItemCount() - 1);

        if (holder instanceof FolderViewHolder) {
            ((FolderViewHolder) holder).bind(item, courseInfo, lessonSource);
        } else if (holder instanceof LessonViewHolder) {
            ((LessonViewHolder) holder).bind(item, courseInfo, lessonSource, isLast);
        }
    }

    public void updateData(Section course, Course source) {
        this.lessonSource = source;
        this.courseInfo = course;
        // Takes the first-load path, so the new tree replaces the rows with a full redraw and no
        // diff.
        new LoadTask().execute();
    }

    @Override
    public void onFolderClick(TrackItem item) {
        toggleFolder(item);
    }

    private void toggleFolder(TrackItem item) {
        if (item != null && !item.isLeaf()) {
            // This is checked before the flag flips. Only a collapsed folder that is currently the
            // last row asks for a scroll, since its children will appear below it. Expanding the
            // last of 10 rows sets needScroll, and collapsing it does not.
            boolean needScroll = (!item.expanded && items.get(items.size() - 1).equals(item));
            item.setExpanded(!item.expanded);
            new LoadTask(item, needScroll).execute();
        }
    }

    public void selectLesson(int position) {
        // position indexes lessonSource.mediaItems, not the menu rows. The loop clears only the
        // first looping item it finds. The chosen item then gets loop = 1, and the whole menu is
        // redrawn.
        if (position >= 0 && position < lessonSource.mediaItems.size()) {

            for (MultimediaItem lp : lessonSource.mediaItems) {
                if (lp.isLooping()) {
                    lp.loop = 0;
                    break;
                }
            }

            MultimediaItem item = lessonSource.mediaItems.get(position);
            item.loop = 1;

            notifyDataSetChanged();
        }
    }

    public void refreshItem(int position) {
        // Positions outside the current rows are ignored rather than passed on.
        if (position >= 0 && position < items.size()) notifyItemChanged(position);
    }

    public interface UpdateCallback {
        void onUpdated();
    }

    /**
     * Runs in two modes. The no-argument constructor builds the tree and replaces the rows
     * outright. The anchor constructor, used for folder toggles, also computes a DiffUtil result
     * off the UI thread.
     */
    private class LoadTask extends AsyncTask<Void, Void, Object[]> {
        private boolean isInitialLoad;        // 标记第一次加载
        private final TrackItem anchorItem;       // 新展开的文件夹，用于定位
        private final boolean scrollToAnchor;     // 是否需要滚动到新展开的项
        /**
         * Written in doInBackground and read in onPostExecute. It stays -1 when the anchor is not
         * found in the rebuilt list.
         */
        private int position = -1;                // 要刷新的位置

        LoadTask() {
            this.isInitialLoad = true;
            this.anchorItem = null;
            this.scrollToAnchor = false;
        }

        LoadTask(TrackItem anchor, boolean scroll) {
            this.isInitialLoad = false;
            this.anchorItem = anchor;
            this.scrollToAnchor = scroll;
        }

        @Override
        protected Object[] doInBackground(Void... params) {
            if (!isInitialLoad) {
                // 非第一次加载
                Object[] results = loadData();

                // 计算要刷新的位置
                if (anchorItem != null) {
                    ArrayList<TrackItem> newItems = (ArrayList<TrackItem>) results[0];
                    for (int i = 0; i < newItems.size(); i++) {
                        // The anchor is matched with TrackItem.equals, the same test DiffCallback
                        // uses.
                        if (newItems.get(i).equals(anchorItem)) {
                            position = i;
                            break;
                        }
                    }
                }
                return results;
            } else {
                // 第一次加载，只在非UI现场构建树，取消diff比较
                Course source = lessonSource;
                // The field is copied to a local so that the null check and buildTree see the same
                // Course. A null Course yields a null list.
                ArrayList<TrackItem> trackItemList = source != null ? LessonTreeUtil.buildTree(source.nodes) : null;
                return new Object[]{
                    trackItemList
                };
            }
        }

        @Override
        protected void onPostExecute(Object[] results) {
            if (!isInitialLoad) {
                applyLoadResult(results);
                // 只刷新展开的文件夹的位置
                if (position != -1) {
                    // The anchor folder's row is rebound explicitly, on top of whatever the diff
                    // dispatched.
                    notifyItemChanged(position);
                }
                /*
                需要定位展开项
                通知外部存在展开项需要滚动
                 */
                if (scrollToAnchor && menuCallback != null) {
                    // This runs only after the new rows have been applied, so the owner can scroll
                    // to rows that now exist.
                    menuCallback.onUpdated();
                }
            } else {
                // 第一次加载
                items.clear();
                ArrayList<TrackItem> newItems = (ArrayList<TrackItem>) results[0];
                if (newItems != null) {
                    // A null list, which means there was no Course, leaves the menu empty.
                    items.addAll(newItems);
                }
                notifyDataSetChanged();
            }
        }
    }

    private void applyLoadResult(Object[] results) {
        ArrayList<TrackItem> newItems = (ArrayList<TrackItem>) results[0];
        DiffUtil.DiffResult diffResult = (DiffUtil.DiffResult) results[1];
        ArrayList<TrackItem> oldItems = (ArrayList<TrackItem>) results[2];

        synchronized (items) {
            // The diff was computed against a snapshot. It is dispatched only if the rows still
            // equal that snapshot; otherwise the whole menu is redrawn. In both cases the
            // notification is sent before the contents are swapped.
            if (items.equals(oldItems)) {
                diffResult.dispatchUpdatesTo(this);
            } else {
                notifyDataSetChanged();
            }
            items.clear();
            items.addAll(newItems);
        }
    }

    private Object[] loadData() {
        ArrayList<TrackItem> oldItems;
        synchronized (items) {
            // The copy is taken under the lock so the diff compares against a fixed snapshot while
            // the background thread works.
            oldItems = new ArrayList<>(items);
        }
        // Runs on the background thread. For a toggle, buildTree sees the expanded flag that
        // toggleFolder has already flipped.
        ArrayList<TrackItem> newItems = LessonTreeUtil.buildTree(lessonSource.nodes);
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffCallback(oldItems, newItems));
        // Packed as new rows, diff result and old snapshot, in that order. applyLoadResult unpacks
        // them by these indices.
        return new Object[]{newItems, diffResult, oldItems};
    }

    private class DiffCallback extends DiffUtil.Callback {

        private final ArrayList<TrackItem> oldItems;
        private final ArrayList<TrackItem> newItems;

        public DiffCallback(ArrayList<TrackItem> oldItems, ArrayList<TrackItem> newItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }


        @Override
        public int getOldListSize() {
            // A null list counts as empty.
            if (oldItems == null) {
                return 0;
            }
            return oldItems.size();
        }

        @Override
        public int getNewListSize() {
            if (newItems == null) {
                return 0;
            }
            return newItems.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Identity and content both use TrackItem.equals, so rows that compare equal are kept
            // without a change event.
            return newItems.get(newItemPosition).equals(oldItems.get(oldItemPosition));
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return newItems.get(newItemPosition).equals(oldItems.get(oldItemPosition));
        }
    }
}
