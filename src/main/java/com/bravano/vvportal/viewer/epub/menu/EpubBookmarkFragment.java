/*
 * Menu page that lists the current EPUB's bookmarks, taken from the activity's EpubState.
 * setupRecyclerView drops bookmarks whose text is the literal "epubx_book_mark". The adapter then
 * removes bookmarks past the book's section count and sorts the rest oldest first. Each row shows
 * a relative or absolute time and the bookmark text. A tap passes the section and the position,
 * scaled down from its stored form, to the activity, which serves as the BookmarkClickListener.
 */
package com.bravano.vvportal.viewer.epub.menu;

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
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.epub.model.EpubBookmark;
import com.bravano.vvportal.viewer.epub.state.EpubState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class EpubBookmarkFragment extends BaseFragment {

    private RecyclerView recyclerView;

    private EpubActivity activity;
    private EpubState readerState;

    public static EpubBookmarkFragment newInstance() {
        return new EpubBookmarkFragment();
    }

    @Override
    protected void onAttachContext(Context context) {
        // The host must be an EpubActivity; any other host fails on this cast.
        activity = (EpubActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewer_fragement_menu_bookmark, container, false);
        // Reads the state from the attached activity, so the view must be created while the
        // fragment is attached.
        readerState = activity.epubState;

        bindViews(view);

        setupRecyclerView();

        return view;
    }

    private void bindViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_menu_bookmark);
    }

    private void setupRecyclerView() {
        recyclerView.setHasFixedSize(true);

        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        ArrayList<EpubBookmark> temp = new ArrayList<>();
        // Copies into a new list so the filtering and sorting in the adapter leave
        // readerState.bookmarks unchanged.
        for (int i = 0; i < readerState.bookmarks.size(); i++) {
            EpubBookmark bookmark = readerState.bookmarks.get(i);
            if (!bookmark.text.equals("epubx_book_mark")) {
                temp.add(bookmark);
            }
        }
        // The activity is both the inflater context and the click listener, so EpubActivity must
        // implement BookmarkClickListener.
        BookmarkAdapter adapter = new BookmarkAdapter(activity, activity, temp);

        // The adapter is attached on a later pass of the view's message queue rather than during
        // onCreateView.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        });
    }

    @Override
    public void onDetach() {
        // Cleared so the fragment keeps no reference to the activity after detaching.
        activity = null;
        super.onDetach();
    }

    class BookmarkAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private ArrayList<EpubBookmark> bookmarks;
        private BookmarkClickListener listener;

        public BookmarkAdapter(Context context, BookmarkClickListener listener, ArrayList<EpubBookmark> bookmarks) {
            this.inflater = LayoutInflater.from(context);
            this.bookmarks = bookmarks;
            this.listener = listener;
            // A null list becomes empty, so getItemCount is never asked about null.
            if (this.bookmarks == null) {
                this.bookmarks = new ArrayList<>();
            } else {
                //移除超出章节总数的书签
                for (int i = this.bookmarks.size() - 1; i > -1; i--) {
                    EpubBookmark bookmark = this.bookmarks.get(i);
                    if (bookmark.sectionNo > readerState.sectionSum) {
                        this.bookmarks.remove(bookmark);
                    }
                }

                //时间排序，旧的在前
                Collections.sort(this.bookmarks, new Comparator<EpubBookmark>() {
                    @Override
                    public int compare(EpubBookmark o1, EpubBookmark o2) {
                        // Sorts in ascending timestamp order, so the oldest bookmark comes first.
                        return o1.timestamp - o2.timestamp;
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return bookmarks.size();
        }

        @Override
        public BookmarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = inflater.inflate(R.layout.viewer_item_epub_menu_bookmark, parent, false);
            BookmarkViewHolder holder = new BookmarkViewHolder(view);
            holder.setListener(listener);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof BookmarkViewHolder) {
                EpubBookmark bookmark = bookmarks.get(position);
                ((BookmarkViewHolder) holder).bind(bookmark);
            }
        }
    }

    class BookmarkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView timeView;
        private TextView pageView;
        private TextView textView;

        private BookmarkClickListener listener;

        private int sectionNo;
        private float position;

        public BookmarkViewHolder(View itemView) {
            super(itemView);

            bindViews(itemView);

            itemView.setOnClickListener(this);
        }

        private void bindViews(View view) {
            timeView = (TextView) view.findViewById(R.id.tv_viewer_bookmark_time);
            pageView = (TextView) view.findViewById(R.id.tv_viewer_bookmark_page);
            textView = (TextView) view.findViewById(R.id.tv_viewer_bookmark_text);
        }

        public void bind(EpubBookmark bookmark) {
            if (bookmark == null) {
                return;
            }

            sectionNo = bookmark.sectionNo;
            position = bookmark.position;

            Resources r = VVPApplication.instance.getResources();

            long now = System.currentTimeMillis();
            // Bookmark timestamps are in seconds, so the current time is divided by 1000 before
            // subtracting.
            long diff = now / 1000L - bookmark.timestamp;

            // Under 60 s shows a fixed string. Under an hour shows whole minutes, so 125 s gives
            // 2. Under a day shows whole hours, so 7300 s gives 2. Anything older shows a
            // formatted date.
            if (diff < 60) {
                timeView.setText(r.getString(R.string.s0029));
            } else if (diff < 3600) {
                timeView.setText(String.format(r.getString(R.string.s0005), (int) (diff / 60)));
            } else if (diff < 86400) {
                timeView.setText(String.format(r.getString(R.string.s0007), (int) (diff / 3600)));
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.sts_19032));

                // Converts seconds back to milliseconds for Date.
                timeView.setText(sdf.format(new Date(bookmark.timestamp * 1000L)));
            }

            textView.setText(bookmark.text);
        }

        public void setListener(BookmarkClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // 书签位置按 100000 的比例存储
                listener.onBookmarkClick(sectionNo, position * 1.0f / 100000.0F);
            }
        }
    }

    public interface BookmarkClickListener {
        void onBookmarkClick(int sectionNo, float position);
    }
}
