/*
 * Shows the book's table of contents as a vertical list of indented titles with page numbers, and
 * reports a tapped entry's page to the host BookActivity. The fragment takes the host when
 * attached and reads its PdfViewState in onCreateView. It then builds the list in
 * onActivityCreated, so the state is already set when the adapter is made. BookmarkAdapter hands
 * each BookMenuItem to a BookmarkViewHolder, which greys out pages beyond the readable limit and
 * ignores clicks on them. The same pageLimited/offsetY test is applied both when drawing a row and
 * when it is tapped.
 */
package com.bravano.vvportal.viewer.pdf.menu;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qianhuaz.app.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.pdf.BookActivity;
import com.bravano.vvportal.viewer.pdf.model.BookMenuItem;
import com.bravano.vvportal.viewer.pdf.state2.PdfViewState;

import java.util.ArrayList;

public class MenuBookmarkFragment extends BaseFragment{
    /**
     * Host activity, cast from getActivity() on attach and cleared on detach; it is used both as
     * the inflater Context and as the BookmarkClickListener.
     */
    private BookActivity activity;
    private PdfViewState viewerState;
    private RecyclerView bookmarkList;

    //创建书签目录Fragment
    public static MenuBookmarkFragment newInstance() {
        MenuBookmarkFragment fragment = new MenuBookmarkFragment();
        return fragment;
    }

    //绑定RecyclerView
    private void bindViews(View view) {
        bookmarkList = (RecyclerView) view.findViewById(R.id.rv_menu_menu);
    }

    /**
     * Needs bookmarkList and viewerState from onCreateView, which it has because it is called from
     * onActivityCreated.
     */
    private void setupRecyclerView() {
        bookmarkList.setHasFixedSize(true);
        bookmarkList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayoutManager lm = new LinearLayoutManager(activity);
        bookmarkList.setLayoutManager(lm);
        // With no menu, items stays null and the adapter substitutes an empty list, so the list
        // simply shows zero rows.
        ArrayList<BookMenuItem> items = null;
        if (viewerState.hasMenu) {
            items = viewerState.pageElements;//目录可用时才取目录列表
        }
        // Passing the activity as the listener compiles only because BookActivity implements
        // BookmarkClickListener.
        final BookmarkAdapter bookmarkAdapter = new BookmarkAdapter(activity, activity, items);//活动同时作为点击监听
        // Attaching the adapter is posted to the view's queue, so the rows are built on a later
        // pass of the UI thread rather than inside onActivityCreated.
        bookmarkList.post(new Runnable() {
            @Override
            public void run() {
                bookmarkList.setAdapter(bookmarkAdapter);
            }
        });
    }

    @Override
    protected void onAttachContext(Context context) {
        // A host that is not a BookActivity makes this cast throw ClassCastException.
        activity = (BookActivity) getActivity();//取得宿主活动
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupRecyclerView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //加载布局
        View view = inflater.inflate(R.layout.viewer_fragement_menu_menu, container, false);
        // Relies on onAttachContext having set activity; the fragment lifecycle attaches before it
        // creates views.
        viewerState = activity.pdfViewState;
        bindViews(view);
        return view;
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    //列表对应点击的个体View
    class BookmarkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleView;//标题的View
        private TextView pageView;//页码的View
        /**
         * Page of the currently bound entry, kept for onClick because the holder is reused for
         * different items.
         */
        private int page;
        private BookmarkClickListener listener;

        public BookmarkViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);//绑定标题，页码，个体View
            itemView.setOnClickListener(this);
        }

        private void bindViews(View itemView) {
            titleView = (TextView) itemView.findViewById(R.id.tv_viewer_bookmark_title);
            pageView = (TextView) itemView.findViewById(R.id.tv_viewer_bookmark_page);
        }

        /**
         * Level 1 gets two leading spaces and level 2 gets four; any other level gets none.
         * Example: a level-2 entry "Intro" on page 12, with pageLimited and offsetY 10, shows "
         * Intro" and "12", both grey.
         */
        public void bind(BookMenuItem bookmarkItem) {
            page = bookmarkItem.page;
            StringBuilder sbTitle = new StringBuilder();//创建一个可变字符串
            int color;
            //按层级缩进
            switch (bookmarkItem.level) {
                case 1:
                    sbTitle.append("  ");
                    break;
                case 2:
                    sbTitle.append("  ").append("  ");
                    break;
            }
            sbTitle.append(bookmarkItem.value);
            // offsetY acts as the last readable page here; onClick repeats the comparison, so grey
            // rows are also unclickable.
            if (viewerState.pageLimited && bookmarkItem.page > viewerState.offsetY) {
                color = Color.GRAY;//超出可阅读页数的标灰
            } else {
                color = Color.BLACK;
            }
            titleView.setTextColor(color);//文字颜色
            pageView.setTextColor(color);
            titleView.setText(sbTitle.toString());//文字
            pageView.setText(String.valueOf(bookmarkItem.page));
        }

        public void setOnBookmarkClickListener(BookmarkClickListener listener) {//BookmarkClickListener是一个定义的interface
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            // A tap passes only with a listener set and either no page limit or a page not above
            // offsetY; with offsetY 10, page 10 opens and page 11 is ignored.
            if (listener != null && (!viewerState.pageLimited || page <= viewerState.offsetY)) {
                listener.onBookmarkClick(page);
            }
        }
    }


    class BookmarkAdapter extends RecyclerView.Adapter {// 书签列表的Adapter
        private BookmarkClickListener listener;
        /**
         * Never null after construction: a null argument becomes a new empty list, and a non-null
         * one is held as given.
         */
        private final ArrayList<BookMenuItem> items;
        private final LayoutInflater inflater;

        public BookmarkAdapter(Context context, BookmarkClickListener listener, ArrayList<BookMenuItem> items) {
            inflater = LayoutInflater.from(context);
            this.listener = listener;
            if (items == null) {
                this.items = new ArrayList<>();
            } else {
                this.items = items;
            }
        }
        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because inflateViewHolder is the only place holders are created and
            // it makes BookmarkViewHolder.
            bindItem((BookmarkViewHolder) holder, position);
        }

        public void bindItem(BookmarkViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        public BookmarkViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.viewer_item_menu_bookmark, parent, false);
            BookmarkViewHolder vh = new BookmarkViewHolder(view);
            // Each holder gets the listener once at creation; rebinding it to another item only
            // changes its page.
            vh.setOnBookmarkClickListener(listener);
            return vh;
        }
    }

    /**
     * Receives the page number of a tapped, readable entry; BookActivity fills this role.
     */
    public interface BookmarkClickListener {
        void onBookmarkClick(int page);//只有一个函数接口
    }
}
