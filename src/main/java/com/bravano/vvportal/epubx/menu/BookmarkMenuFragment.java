/*
 * Lists the book's menu entries from an EpubState in a RecyclerView, indenting each title by its
 * level and passing taps to the host activity's page data listener. newInstance stores the state
 * in the fragment arguments. onCreateView reads it back and binds the list view, and
 * onActivityCreated, which runs after it, builds the adapter. In trial mode, entries past
 * trialPageLimit are drawn in the invalid color and their taps are ignored.
 */
package com.bravano.vvportal.epubx.menu;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.epubx.activity.EpubActivity2;
import com.bravano.vvportal.viewer.epub.model.EpubMenuItem;
import com.bravano.vvportal.viewer.epub.state.EpubState;

import java.util.ArrayList;

/**
 * 书签
 */

public class BookmarkMenuFragment extends BaseFragment {

    private EpubActivity2 activity;
    private Context context;

    private EpubState epubState;
    private RecyclerView recyclerView;

    /**
     * The state travels as a Serializable in the arguments Bundle, so it comes back with the
     * fragment; onCreateView reads it under the same "epubState" key.
     */
    public static BookmarkMenuFragment newInstance(EpubState epubState) {
        BookmarkMenuFragment fragment = new BookmarkMenuFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("epubState", epubState);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onAttachContext(Context context) {
        this.context = context;
        // The cast requires the host to be EpubActivity2; any other host throws ClassCastException
        // here.
        activity = (EpubActivity2) getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setupList needs recyclerView and epubState, both set in onCreateView, which runs before
        // this callback.
        setupList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewer_fragement_menu_menu, container, false);

        epubState = (EpubState) getArguments().getSerializable("epubState");

        bindViews(view);

        return view;
    }

    private void setupList() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // When the state has no menu, null is passed and the adapter substitutes an empty list, so
        // the view simply shows nothing.
        final ArrayList<EpubMenuItem> bookmarks = epubState.hasMenu ? epubState.menuItems : null;

        final BookmarkAdapter adapter = new BookmarkAdapter(context, activity.getPageDataListener(), bookmarks);

        // The adapter is attached in a posted runnable, so it is set on a later turn of the main
        // message loop, after the layout setup above.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        });
    }

    private void bindViews(View view) {
        recyclerView = view.findViewById(R.id.rv_menu_menu);
    }

    @Override
    public void onDetach() {
        // Both references are dropped on detach; holders read epubState and the listener they were
        // given, not the activity.
        activity = null;
        context = null;
        super.onDetach();
    }

    // 点击响应
    public interface OnBookmarkClickListener {
        void onItemClick(EpubMenuItem bookmark);
    }

    // 适配器
    class BookmarkAdapter extends RecyclerView.Adapter {

        private ArrayList<EpubMenuItem> bookmarks;
        private OnBookmarkClickListener listener;
        private final LayoutInflater inflater;

        public BookmarkAdapter(Context context, OnBookmarkClickListener listener, ArrayList<EpubMenuItem> bookmarks) {

            inflater = LayoutInflater.from(context);

            this.listener = listener;

            this.bookmarks = new ArrayList<>();
            if (null != bookmarks) {
                this.bookmarks = bookmarks;
            }
        }

        @Override
        public int getItemCount() {
            return bookmarks.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            // The cast holds because createHolder only ever makes BookmarkHolder.
            bindHolder((BookmarkHolder) holder, i);
        }

        public void bindHolder(BookmarkHolder bookmarkHolder, int position) {
            bookmarkHolder.bind(bookmarks.get(position));
        }

        public BookmarkHolder createHolder(ViewGroup viewGroup, int i) {
            View view = inflater.inflate(R.layout.viewer_item_menu_bookmark, viewGroup, false);
            BookmarkHolder holder = new BookmarkHolder(view);
            holder.setListener(listener);
            return holder;
        }
    }

    class BookmarkHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView titleView;
        private TextView pageView;

        private OnBookmarkClickListener listener;

        private EpubMenuItem bookmark;

        private final int colorNormal;
        private final int colorInvalid;

        public BookmarkHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
            itemView.setOnClickListener(this);
            // Colors come from the enclosing fragment's resources, which is why the holder is an
            // inner class of the fragment.
            colorInvalid = getResources().getColor(R.color.text_outline_title_invalid);
            colorNormal = getResources().getColor(R.color.text_outline_title);
        }

        private void bindViews(View itemView) {
            titleView = itemView.findViewById(R.id.tv_viewer_bookmark_title);
            pageView = itemView.findViewById(R.id.tv_viewer_bookmark_page);

            // The page label is hidden, yet bind still sets its text and color.
            pageView.setVisibility(View.GONE);
        }

        public void setListener(OnBookmarkClickListener listener) {
            this.listener = listener;
        }

        public void bind(EpubMenuItem bookmark) {
            if (bookmark == null) return;
            this.bookmark = bookmark;

            StringBuilder s = new StringBuilder();
            // Level 1 gets two leading spaces and level 2 gets four; any other level gets no
            // indent.
            switch (bookmark.level) {
                case 1:
                    s.append("  ");
                    break;

                case 2:
                    s.append("  ");
                    s.append("  ");
                    break;
            }
            s.append(bookmark.title);

            int color;
            // An entry is invalid only in trial mode and only past the limit: with a limit of 30,
            // page 31 is grayed and page 30 is not.
            if (epubState.trialMode && bookmark.pageNo > epubState.trialPageLimit) {
                color = colorInvalid;
            } else {
                color = colorNormal;
            }

            titleView.setTextColor(color);
            pageView.setTextColor(color);

            titleView.setText(s.toString());
            pageView.setText(String.valueOf(bookmark.pageNo));
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // 非trial 或
                if (!epubState.trialMode || bookmark.pageNo <= epubState.trialPageLimit) {
                    listener.onItemClick(bookmark);
                }
            }
        }
    }
}
