package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.config.DisplayUtils;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.listener.ActionListener;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Group;
import com.bravano.vvportal.recyclerview.adapter.CategoryChildAdapter;
import com.bravano.vvportal.recyclerview.adapter.HomeChannelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The Catalog tab: the categories the server sent with the store's channels (kept in the database, read through
 * DataFragment: get_category_data / return_category_data). A category with sub-categories shows them below;
 * the books of a category are its detail screen, which the activity opens.
 */
public class CatalogFragment extends BaseFragment implements ActionListener {

    private BookStoreActivity activity;
    private CatalogReceiver receiver;

    private RecyclerView rvCategory;
    private RecyclerView rvChild;
    private View tvEmpty;
    private ArrayList<Group> categories = new ArrayList<>();
    private Group selected;

    public static CatalogFragment newInstance() {
        return new CatalogFragment();
    }

    @Override
    protected void onAttachContext(Context context) {
        activity = (BookStoreActivity) getActivity();
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        receiver = new CatalogReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("return_category_data");
        // the store page came from the server: its categories may have changed
        filter.addAction("update_item_list_success");
        BroadcastHelper.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_catalog, container, false);
        tvEmpty = view.findViewById(R.id.tv_catalog_empty);
        rvCategory = (RecyclerView) view.findViewById(R.id.rv_catalog_category);
        rvChild = (RecyclerView) view.findViewById(R.id.rv_catalog_child);
        rvCategory.setLayoutManager(new GridLayoutManager(activity, DisplayUtils.isPad() ? 4 : 2));
        rvChild.setLayoutManager(new LinearLayoutManager(activity));
        requestCategories(true);
        return view;
    }

    @Override
    public void onDestroy() {
        BroadcastHelper.unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void requestCategories(boolean fromDb) {
        Intent intent = new Intent("get_category_data");
        intent.putExtra("WHETHER_GET_DB_DATA", fromDb);
        intent.putExtra("WHETHER_SCROLL_RV", false);
        BroadcastHelper.sendBroadcast(intent);
    }

    private void showCategories() {
        if (activity == null || rvCategory == null) {
            return;
        }
        List<Group> list = activity.getPageDataCache().getCategories();
        categories = list == null ? new ArrayList<>() : new ArrayList<>(list);
        tvEmpty.setVisibility(categories.isEmpty() ? View.VISIBLE : View.GONE);
        rvCategory.setAdapter(new HomeChannelAdapter(activity, null, null, null, categories, null, false,
                activity, this, activity, DisplayUtils.isPad(), true, new HomeLayoutSizes(getResources()), 0));
        if (selected != null) {
            for (Group group : categories) {
                if (group.sequence == selected.sequence) {
                    showChildren(group);
                    return;
                }
            }
        }
        showChildren(null);
    }

    private void showChildren(Group group) {
        selected = group;
        if (group == null || group.children == null || group.children.isEmpty()) {
            rvChild.setVisibility(View.GONE);
            rvChild.setAdapter(null);
            return;
        }
        // a sub-category opens its own books (as a category line's sub-category does: CategoryListHolder)
        rvChild.setAdapter(new CategoryChildAdapter(activity, group, (position, child) -> activity.onItemOpened(group.sequence,
                group.note, 0, group.code, child.sequence, child.path, null)));
        rvChild.setVisibility(View.VISIBLE);
    }

    public List<Group> getCategories() {
        return categories;
    }

    public Group getSelected() {
        return selected;
    }

    // a category: its sub-categories when it has any, else its books (the activity's category screen)
    @Override
    public void onAction(Channel channel, Group group) {
        if (group.children != null && !group.children.isEmpty()) {
            showChildren(group);
        } else if (activity != null) {
            activity.onAction(channel, group);
        }
    }

    class CatalogReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("return_category_data".equals(action)) {
                showCategories();
            } else if ("update_item_list_success".equals(action)) {
                requestCategories(true);
            }
        }
    }
}
