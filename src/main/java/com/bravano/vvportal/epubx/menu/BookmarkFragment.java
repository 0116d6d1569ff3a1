/*
 * Shows the book's bookmarks as a RecyclerView list. onCreateView reads the EpubState from the
 * arguments and binds the list view. setupList then drops bookmarks whose text is the marker
 * "epubx_book_mark". The adapter also drops entries past pageCount and sorts the rest by
 * timestamp. Each row shows an age or a date plus the bookmark text, and tapping a row hands its
 * stored position to the activity's scroll listener. Context and activity are cached on attach and
 * cleared on detach.
 */
package com.bravano.vvportal.epubx.menu;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.epubx.activity.EpubActivity2;
import com.bravano.vvportal.viewer.epub.model.EpubBookmark;
import com.bravano.vvportal.viewer.epub.state.EpubState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class BookmarkFragment extends BaseFragment {

    /**
     * Read from the arguments in onCreateView before setupList runs; both setupList and the
     * adapter read bookmarks and pageCount from it.
     */
    private EpubState epubState;

    private Context context;

    private EpubActivity2 activity;

    private RecyclerView recyclerView;

    /**
     * Stores the state under "epubState", the same key that onCreateView reads back.
     */
    public static BookmarkFragment newInstance(EpubState epubState) {

        BookmarkFragment fragment = new BookmarkFragment();
        Bundle args = new Bundle();
        args.putSerializable("epubState", epubState);
        fragment.setArguments(args);
        return fragment;
    }

    private void setupList() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        // Filtering into a new list means the adapter's removals and sort below never touch
        // epubState.bookmarks itself.
        ArrayList<EpubBookmark> bookmarks_list_no_series = new ArrayList<>();
        for (int i = 0; i < epubState.bookmarks.size(); i++) {
            EpubBookmark bookmark = epubState.bookmarks.get(i);
            // Bookmarks whose text equals the marker string are kept out of this list.
            if (!bookmark.text.equals("epubx_book_mark")) {
                bookmarks_list_no_series.add(bookmark);
            }
        }

        // The click listener comes from the activity cached in onAttachContext, so the fragment
        // must be attached by now.
        final BookmarkAdapter adapter = new BookmarkAdapter(context, activity.getScrollListener(), bookmarks_list_no_series);
        // post queues the adapter assignment on the view's UI thread instead of running it inside
        // onCreateView.
        recyclerView.post(() -> recyclerView.setAdapter(adapter));
    }

    ///////////////////////////////////Life Cycle/////////////////////////////////////////
    @Override
    protected void onAttachContext(Context context) {
        this.context = context;
        // The hosting activity must be an EpubActivity2, or this cast throws ClassCastException.
        activity = (EpubActivity2) getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewer_fragement_menu_bookmark, container, false);

        // Arguments exist only when the fragment was built through newInstance.
        epubState = (EpubState) getArguments().getSerializable("epubState");

        bindViews(view);
        setupList();

        return view;
    }

    private void bindViews(View view) {
        recyclerView = view.findViewById(R.id.rv_menu_bookmark);
    }

    @Override
    public void onDetach() {
        context = null;
        activity = null;
        super.onDetach();
    }

    public interface OnBookmarkClickListener {
        void onBookmarkClick(int page, float offset, int currentIndex);
    }

    class BookmarkAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        private ArrayList<EpubBookmark> bookmarks;

        private OnBookmarkClickListener listener;

        BookmarkAdapter(Context context, OnBookmarkClickListener listener, ArrayList<EpubBookmark> bookmarks) {
            inflater = LayoutInflater.from(context);
            this.bookmarks = bookmarks;
            this.listener = listener;

            if (this.bookmarks == null) {
                this.bookmarks = new ArrayList<>();
            } else {
                // drop bookmarks beyond the book's page count, then order by time
                for (int i = this.bookmarks.size() - 1; i > -1; i--) {
                    EpubBookmark epubBookmark = this.bookmarks.get(i);
                    if (epubBookmark.sectionNo > epubState.pageCount) {
                        this.bookmarks.remove(epubBookmark);
                    }
                }
                // Sorts ascending, so timestamps 200 and 100 end up as 100 then 200, oldest first.
                Collections.sort(this.bookmarks, (o1, o2) -> o1.timestamp - o2.timestamp);
            }
        }

        @Override
        public int getItemCount() {
            return bookmarks.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
            final View view = inflater.inflate(R.layout.viewer_item_epub_menu_bookmark, parent, false);

            // Each holder gets the listener when it is created, not on every bind.
            final BookmarkViewHolder holder = new BookmarkViewHolder(view);
            holder.setListener(listener);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            if (holder instanceof BookmarkViewHolder) {
                final EpubBookmark bookmark = bookmarks.get(pos);
                ((BookmarkViewHolder) holder).bind(bookmark);
            }
        }
    }

    /**
     * Caches the values from bind so that onClick can pass them on without the bookmark.
     */
    class BookmarkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView timeText;
        private TextView pageText;
        private TextView contentText;
        private int page;
        private float progress;
        private int chapter;

        private OnBookmarkClickListener listener;

        BookmarkViewHolder(View itemView) {
            super(itemView);

            bindViews(itemView);

            itemView.setOnClickListener(this);
        }

        private void bindViews(View itemView) {
            timeText = itemView.findViewById(R.id.tv_viewer_bookmark_time);
            pageText = itemView.findViewById(R.id.tv_viewer_bookmark_page);
            contentText = itemView.findViewById(R.id.tv_viewer_bookmark_text);
        }

        public void setListener(OnBookmarkClickListener listener) {
            this.listener = listener;
        }

        public void bind(EpubBookmark bookmark) {
            if (bookmark == null) {
                return;
            }

            // sectionNo, position and isLand become the page, offset and currentIndex arguments of
            // onBookmarkClick.
            page = bookmark.sectionNo;
            progress = bookmark.position;
            chapter = bookmark.isLand;

            Resources r = VVPApplication.instance.getResources();

            // time
            long t = System.currentTimeMillis();
            // Divides current milliseconds by 1000 to get seconds, since timestamp is compared in
            // seconds. For example, a delta of 150 passes 2 whole minutes to template s0005, and a
            // delta of 7300 passes 2 whole hours to s0007.
            long delta = t / 1000 - bookmark.timestamp;

            if (delta < 60) {
                timeText.setText(r.getString(R.string.s0029));
            } else if (delta < 3600) {
                String template = r.getString(R.string.s0005);
                int value = (int) (delta / 60);
                String timeStr = String.format(template, value);
                timeText.setText(timeStr);
            } else if (delta < 86400) {
                String template = r.getString(R.string.s0007);
                int value = (int) (delta / 3600);
                String timeStr = String.format(template, value);
                timeText.setText(timeStr);
            } else {
                // The fragment's own getString is used here, unlike the application resources
                // above, so it needs the fragment attached.
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        getString(R.string.sts_19032), Locale.getDefault());
                // Multiplying by 1000L turns the seconds back into milliseconds as a long before
                // the Date is built.
                Date date = new Date(bookmark.timestamp * 1000L);
                String timeStr = dateFormat.format(date);
                timeText.setText(timeStr);
            }

            // content
            contentText.setText(bookmark.text);
        }

        @Override
        public void onClick(View v) {
            // Does nothing on a row tap when no listener was given.
            if (listener != null) {
                listener.onBookmarkClick(page, progress, chapter);
            }
        }
    }
}
