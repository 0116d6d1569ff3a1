/*
 * Menu page that lists the EPUB table of contents from the activity's EpubState. Entries are
 * indented by level. In trial mode, entries past the trial page limit are greyed out and ignore
 * taps. Other taps pass the entry's page number to the activity, which serves as the
 * MenuItemClickListener.
 */
package com.bravano.vvportal.viewer.epub.menu;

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
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.epub.model.EpubMenuItem;
import com.bravano.vvportal.viewer.epub.state.EpubState;

import java.util.ArrayList;

public class EpubMenuListFragment extends BaseFragment {
    private RecyclerView recyclerView;

    private EpubActivity activity;
    private EpubState readerState;

    public static EpubMenuListFragment newInstance() {
        return new EpubMenuListFragment();
    }

    @Override
    protected void onAttachContext(Context context) {
        activity = (EpubActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewer_fragement_menu_menu, container, false);
        // Captured here and read later by the view holders, when they bind and handle taps.
        readerState = activity.epubState;

        bindViews(view);

        return view;
    }

    private void bindViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_menu_menu);
    }

    /**
     * The list is built once the host activity has been created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupRecyclerView();
    }

    private void setupRecyclerView() {
        recyclerView.setHasFixedSize(true);

        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        // A book without a table of contents gives null, which the adapter turns into an empty
        // list.
        ArrayList<EpubMenuItem> temp = readerState.hasMenu ? readerState.menuItems : null;

        // The activity is both context and listener, so EpubActivity must implement
        // MenuItemClickListener.
        MenuItemAdapter adapter = new MenuItemAdapter(activity, activity, temp);

        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        });
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    class MenuItemAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private MenuItemClickListener listener;
        private ArrayList<EpubMenuItem> items;

        public MenuItemAdapter(Context context, MenuItemClickListener listener, ArrayList<EpubMenuItem> items) {
            this.inflater = LayoutInflater.from(context);
            this.listener = listener;
            this.items = new ArrayList<>();
            // Uses the caller's list directly, so it is not copied.
            if (items != null) {
                this.items = items;
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public MenuItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemHolder((MenuItemViewHolder) holder, position);
        }

        public MenuItemViewHolder createItemHolder(ViewGroup parent, int viewType) {

            View view = inflater.inflate(R.layout.viewer_item_menu_bookmark, parent, false);
            MenuItemViewHolder holder = new MenuItemViewHolder(view);
            holder.setListener(listener);
            return holder;
        }

        public void bindItemHolder(MenuItemViewHolder holder, final int position) {
            EpubMenuItem menuItem = items.get(position);
            holder.bind(menuItem);
        }
    }

    class MenuItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private MenuItemClickListener listener;

        private TextView titleView;
        private TextView pageView;

        private int page;

        private final int colorInvalid;
        private final int colorNormal;

        public MenuItemViewHolder(View itemView) {
            super(itemView);

            bindViews(itemView);

            itemView.setOnClickListener(this);

            // Both colors are resolved once per holder rather than on every bind.
            colorInvalid = getResources().getColor(R.color.text_outline_title_invalid);
            colorNormal = getResources().getColor(R.color.text_outline_title);
        }

        private void bindViews(View view) {
            titleView = (TextView) view.findViewById(R.id.tv_viewer_bookmark_title);
            pageView = (TextView) view.findViewById(R.id.tv_viewer_bookmark_page);

            // The page number view is hidden, although bind still sets its text and color.
            pageView.setVisibility(View.GONE);
        }

        public void bind(EpubMenuItem menu) {
            if (menu == null) {
                return;
            }

            page = menu.pageNo;
            StringBuilder title = new StringBuilder();
            // Level 1 gets two leading spaces and level 2 gets four; any other level gets no
            // indentation.
            switch (menu.level) {
                case 1:

                    title.append("  ");

                    break;
                case 2:

                    title.append("  ");
                    title.append("  ");

                    break;
            }
            title.append(menu.title);
            // With trialPageLimit 10, an entry on page 12 is greyed out while one on page 10 keeps
            // the normal color.
            if (readerState.trialMode &&
                    menu.pageNo > readerState.trialPageLimit) {
                titleView.setTextColor(colorInvalid);
                pageView.setTextColor(colorInvalid);
            } else {
                titleView.setTextColor(colorNormal);
                pageView.setTextColor(colorNormal);
            }
            titleView.setText(title.toString());
            pageView.setText(String.valueOf(menu.pageNo));
        }

        public void setListener(MenuItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Taps on entries past the trial limit are dropped, so the greyed-out entries
                // cannot be opened.
                if (readerState.trialMode && page > readerState.trialPageLimit) {
                    return;
                }
                listener.onMenuItemClick(page);
            }
        }
    }

    public interface MenuItemClickListener {
        void onMenuItemClick(int pageNo);
    }
}
