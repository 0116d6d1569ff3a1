/*
 * Shows the lyric lines of the media playing in MultimediaActivity as a scrolling list, highlights
 * the line the player reports and seeks the player when a line is tapped. Lines come from the
 * activity's LrcData when the view is created, or later through setLessonData, and are copied into
 * the inner LrcAdapter. highlightLine moves the highlight from lastIndex to the new index and
 * scrolls to it unless the user has dragged the list within the last two seconds. Both indexes
 * survive recreation through the saved-instance bundle, and -1 means no line is highlighted.
 */
package com.bravano.vvportal.multimedia.lrc;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.multimedia.MultimediaActivity;
import com.bravano.vvportal.multimedia.media.MultimediaItem;
import com.bravano.vvportal.recyclerview.FadeItemAnimator;
import com.bravano.vvportal.recyclerview.viewholder.LrcLineHolder;

import java.util.ArrayList;

public class LrcFragment extends BaseFragment implements LrcLineHolder.OnLineClickListener {

    private MultimediaActivity activity;

    private RecyclerView lrcView;

    /**
     * Index whose highlight is currently set in the adapter; highlightLine compares against it so
     * an unchanged index causes no redraw.
     */
    private int lastIndex;
    /**
     * Index most recently passed to highlightLine; the scroll listener jumps back to it after a
     * fling settles.
     */
    private int currentIndex;

    /**
     * True from the start of a user drag until two seconds after the list leaves the dragging
     * state; while it is set, highlightLine does not auto-scroll.
     */
    private boolean isScrolling;

    /**
     * Lyric data last given to setLessonData; onLineClick reads its lines to find the seek time.
     */
    private LrcData lessonData;

    private LrcAdapter adapter;

    private Handler handler;

    public static LrcFragment newInstance() {
        Bundle args = new Bundle();
        LrcFragment fragment = new LrcFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_multimedia_lrc, container, false);

        restoreState(savedInstanceState);

        bindViews(rootView);

        setupList();

        return rootView;
    }

    /**
     * With a bundle, the indexes are read back under the keys written in onSaveInstanceState, and
     * getInt yields 0 for an absent key; without one, both start at -1.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            lastIndex = savedInstanceState.getInt("key_last_index");
            currentIndex = savedInstanceState.getInt("key_cur_index");
        } else {
            resetIndexes();
        }
    }

    private void bindViews(View parent) {
        lrcView = parent.findViewById(R.id.rv_multimedia_lrc);
    }

    private void setupList() {
        // Uses activity, so onAttachContext must have run before onCreateView.
        lrcView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new LrcAdapter(activity, this);

        lrcView.setAdapter(adapter);
        lrcView.setItemAnimator(new FadeItemAnimator());

        // 手动拖动时暂停自动滚动，两秒后恢复
        lrcView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    isScrolling = true;
                } else {
                    // Every state other than dragging schedules a two-second delayed reset of
                    // isScrolling; a settling state (after a fling) also jumps the list back to
                    // currentIndex, so a fling does not leave the highlighted line off screen.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isScrolling = false;
                            if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                                lrcView.scrollToPosition(currentIndex);
                            }
                        }
                    }, 2 * 1000);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }
        });

        LrcData lessonData = activity.getLrcData();
        if (lessonData != null) {
            MultimediaItem mediaItem = activity.getCurrentItem();
            // Data is shown only when its group and media ids match the activity's current item
            // and media; otherwise the list stays empty until setLessonData is called.
            if (mediaItem != null && lessonData.groupId == mediaItem.groupId && lessonData.mediaId == activity.currentMediaId) {
                setLessonData(lessonData);
            }
        }
    }

    /**
     * Keeps the data for onLineClick even before the view exists; the adapter copies the lines
     * only if it has already been created.
     */
    public void setLessonData(LrcData data) {
        lessonData = data;
        if (adapter != null) {
            adapter.setData(lessonData);
        }
    }

    public void resetIndexes() {
        // -1 marks no highlighted line; updateHighlight skips out-of-range indexes, so -1 touches
        // no row.
        currentIndex = lastIndex = -1;
    }

    /**
     * Empties only the adapter's copy; lessonData keeps its lines, so onLineClick can still seek
     * using them.
     */
    public void clearLines() {
        if (adapter != null) adapter.clear();
    }

    public void highlightLine(int index) {
        currentIndex = index;

        if (lastIndex != index) {
            if (adapter != null) adapter.updateHighlight(lastIndex, index);

            lastIndex = index;
        }

        if (isScrolling) return;

        lrcView.scrollToPosition(index);
    }

    @Override
    public void onLineClick(int position) {
        if (lessonData == null) return;

        // Bounds are checked against lessonData rather than the adapter, so a position outside the
        // lyric lines is ignored.
        if (position >= 0 && position < lessonData.lines.size()) {
            LrcLine line = lessonData.lines.get(position);
            activity.seekTo(line.time);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onCreateView because the scroll listener posts its delayed resets on it.
        handler = new Handler();
    }

    @Override
    protected void onAttachContext(Context context) {
        // The host must be a MultimediaActivity or the cast fails; the reference is cleared again
        // in onDetach.
        activity = (MultimediaActivity) getActivity();
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("key_last_index", lastIndex);
        outState.putInt("key_cur_index", currentIndex);
    }

    /**
     * Holds its own list of line references, so clear empties it without touching lessonData; the
     * highlight flag lives on the LrcLine objects, which are shared with the data's list.
     */
    private class LrcAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;

        private LrcLineHolder.OnLineClickListener listener;

        private ArrayList<LrcLine> lines;

        private boolean showIndex;

        public LrcAdapter(Context context, LrcLineHolder.OnLineClickListener listener) {
            super();
            inflater = LayoutInflater.from(context);
            lines = new ArrayList<>();
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return lines.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createLineHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindLine((LrcLineHolder) holder, position);
        }

        /**
         * Replaces all lines with those of data, which must be non-null, and keeps its showIndex
         * flag for every later bind.
         */
        public void setData(LrcData data) {
            lines.clear();
            lines.addAll(data.lines);
            showIndex = data.showIndex;
            notifyDataSetChanged();
        }

        public void bindLine(LrcLineHolder holder, int position) {
            holder.bind(lines.get(position), position, showIndex);
        }

        public LrcLineHolder createLineHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.holder_lrc, parent, false);
            return new LrcLineHolder(view, listener);
        }

        /**
         * Each index is applied only if it lies within 0..size-1, so -1 or an index made stale by
         * clear is ignored; both the line's flag and its row are refreshed.
         */
        public void updateHighlight(int lastIndex, int currentIndex) {
            int size = lines.size();
            if (lastIndex >= 0 && lastIndex < size) {
                LrcLine lastLine = lines.get(lastIndex);
                lastLine.highlighted = false;
                notifyItemChanged(lastIndex);
            }

            if (currentIndex >= 0 && currentIndex < size) {
                LrcLine currentLine = lines.get(currentIndex);
                currentLine.highlighted = true;
                notifyItemChanged(currentIndex);
            }
        }

        public void clear() {
            lines.clear();
            notifyDataSetChanged();
        }
    }
}
