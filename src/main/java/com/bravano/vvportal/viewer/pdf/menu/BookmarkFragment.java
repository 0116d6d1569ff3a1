/*
 * Shows bookmarked pages as a vertical list on one page of the menu dialog. onCreateView reads the
 * page list, outline items and page-to-outline index map from the host BookActivity's
 * pdfViewState. BookmarkAdapter filters and sorts that list in place and binds each page number to
 * a row. A row shows the outline title when the map has one and a formatted fallback otherwise. A
 * tap hands the page number to the activity, which serves as the BookmarkListener.
 */
package com.bravano.vvportal.viewer.pdf.menu;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qianhuaz.app.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.pdf.BookActivity;
import com.bravano.vvportal.viewer.pdf.model.BookMenuItem;
import com.bravano.vvportal.viewer.pdf.state2.PdfViewState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class BookmarkFragment extends BaseFragment {

    private BookActivity activity;
    private PdfViewState readerConfig;
    private RecyclerView recyclerView;

    public static BookmarkFragment newInstance() {
        return new BookmarkFragment();
    }

    @Override
    protected void onAttachContext(Context context) {
        // The cast throws ClassCastException if the host is not a BookActivity; this one reference
        // later serves as both Context and BookmarkListener.
        activity = (BookActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.viewer_fragement_menu_bookmark, container, false);
        // Depends on onAttachContext having set activity before the view is created.
        readerConfig = activity.pdfViewState;
        bindViews(rootView);
        setupList();
        return rootView;
    }

    @Override
    public void onDetach() {
        // Cleared so the detached fragment keeps no reference to the activity.
        activity = null;
        super.onDetach();
    }

    private void bindViews(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_menu_bookmark);
    }

    private void setupList() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter gets readerConfig.pageList itself, not a copy, so its filtering and sorting
        // change that shared list.
        final BookmarkAdapter bookmarkAdapter = new BookmarkAdapter(activity, activity, readerConfig.pageList, readerConfig.viewWidth, readerConfig.fitWidth, readerConfig.pageElements, readerConfig.pageIndexMap);
        // Posted to the view's message queue, so the adapter is attached after onCreateView
        // returns rather than during it.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(bookmarkAdapter);
            }
        });
    }

    public interface BookmarkListener {
        void onBookmarkClick(int pageNo);
    }

    /**
     * Keeps the page number from the last bind so that a click reports that page; the adapter
     * injects the listener after construction.
     */
    class BookmarkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private int pageNo;
        private BookmarkListener listener;
        private TextView titleText;
        private TextView pageText;

        public BookmarkViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
            itemView.setOnClickListener(this);
        }

        private void bindViews(View itemView) {
            titleText = (TextView) itemView.findViewById(R.id.tv_viewer_bookmark_title);
            pageText = (TextView) itemView.findViewById(R.id.tv_viewer_bookmark_page);
        }

        public void setListener(BookmarkListener listener) {
            this.listener = listener;
        }

        public void bind(int pageNo, String pageTitle) {
            this.pageNo = pageNo;
            Resources rs = VVPApplication.instance.getResources();
            if (!TextUtils.isEmpty(pageTitle)) {
                titleText.setText(pageTitle);
            } else {
                // For a null or empty title, s0027 is used as a format string with pageNo as its
                // one argument.
                titleText.setText(String.format(rs.getString(R.string.s0027), pageNo));
            }
            pageText.setText(String.format(rs.getString(R.string.sts_11024), pageNo));
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onBookmarkClick(pageNo);
            }
        }
    }

    /**
     * Row data is the filtered, ascending page list; pageItems and pageIndexMap are only read at
     * bind time.
     */
    class BookmarkAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private BookmarkListener listener;
        private ArrayList<Integer> pageNumbers;
        private final ArrayList<BookMenuItem> pageItems;
        private final HashMap<Integer, Integer> pageIndexMap;

        /**
         * The fifth argument is the page bound and the sixth decides whether it is inclusive: with
         * bound 10 and false, pages up to 10 stay; with true, pages up to 9. BookmarkFragment
         * passes readerConfig.viewWidth and readerConfig.fitWidth here. A null list becomes empty,
         * giving zero rows.
         */
        public BookmarkAdapter(Context context, BookmarkListener listener, ArrayList<Integer> pages, int pageCount, boolean scrollPageEnabled, ArrayList<BookMenuItem> pageItems, HashMap<Integer, Integer> pageIndexMap) {
            this.inflater = LayoutInflater.from(context);
            this.pageNumbers = pages;
            this.listener = listener;

            if (pageNumbers == null) {
                pageNumbers = new ArrayList<>();
            } else {
                // drop pages past the last allowed one, then sort ascending
                for (int i = pageNumbers.size() - 1; i > -1; i--) {
                    Integer pageNo = pageNumbers.get(i);
                    if ((!scrollPageEnabled && pageNo > pageCount) || (scrollPageEnabled && pageNo > pageCount - 1)) {
                        // pageNo is an Integer, so this is remove(Object): it deletes the first
                        // element equal to that value, not the element at that index.
                        pageNumbers.remove(pageNo);
                    }
                }
                Collections.sort(pageNumbers, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer lhs, Integer rhs) {
                        return lhs - rhs;
                    }
                });
            }

            this.pageItems = pageItems;
            this.pageIndexMap = pageIndexMap;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.viewer_item_menu_bookmark, parent, false);
            BookmarkViewHolder holder = new BookmarkViewHolder(itemView);
            holder.setListener(listener);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof BookmarkViewHolder) {
                int pageNo = pageNumbers.get(position);
                // pageIndexMap gives a position in pageItems for a page; a page with no entry
                // keeps a null title and so gets the fallback text in bind.
                Integer outlineIndex = pageIndexMap.get(pageNo);
                String pageTitle = null;
                if (null != outlineIndex) {
                    BookMenuItem pageOutline = pageItems.get(outlineIndex);
                    pageTitle = pageOutline.value;
                }
                ((BookmarkViewHolder) holder).bind(pageNo, pageTitle);
            }
        }

        @Override
        public int getItemCount() {
            return pageNumbers.size();
        }
    }
}
