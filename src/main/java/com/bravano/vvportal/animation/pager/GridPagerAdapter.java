/*
 * Splits a Series' book list into pages of rowCount Sections and shows each page as a RecyclerView
 * grid with the given column count, backed by a fresh ItemListAdapter. setData replaces the list,
 * records whether every book is type four, and notifies. Because getItemPosition returns
 * POSITION_NONE, all pages are then rebuilt with the new allFree flag and banner. setRowCount
 * changes the page size without notifying, so it takes effect at the next data change or rebuild.
 */
package com.bravano.vvportal.animation.pager;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.app.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.recyclerview.GridItemDecoration;
import com.bravano.vvportal.recyclerview.adapter.ItemListAdapter;
import com.bravano.vvportal.util.BookViewUtils;
import com.bravano.vvportal.util.ItemTypes;

import java.util.ArrayList;

public class GridPagerAdapter extends PagerAdapter {
    private final Activity activity;
    private final LayoutInflater inflater;
    private final ArrayList<Section> items;
    private final boolean showList;
    private final boolean showBig;
    private final int columns;
    private final HomeLayoutSizes controller;
    private int rowCount;
    private PageListener presenter;

    /**
     * Starts true and stays true for an empty list, since the loop in setData then has no book to
     * test.
     */
    private Boolean allFree;
    private Channel bannerInfo;

    public GridPagerAdapter(Activity activity, boolean showList, boolean showBig, int columns, HomeLayoutSizes controller, PageListener presenter) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.showList = showList;
        this.showBig = showBig;
        this.columns = columns;
        rowCount = 1;
        this.controller = controller;
        this.presenter = presenter;
        items = new ArrayList<>();
        allFree = true;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // showList picks the list layout over the image layout; both must contain rv_img for
        // bindGrid.
        View sectionRoot = inflater.inflate(showList ? R.layout.layout_list : R.layout.layout_img, container, false);
        // getPageItems receives the page index and rowCount, the same page size getCount divides
        // by.
        ArrayList<Section> currentPageBooks = BookViewUtils.getPageItems(position, rowCount, items);
        bindGrid(sectionRoot, currentPageBooks, position);
        container.addView(sectionRoot);
        return sectionRoot;
    }

    private void bindGrid(View sectionRoot, ArrayList<Section> currentPageBook, int position) {
        RecyclerView rvImg = sectionRoot.findViewById(R.id.rv_img);

        GridLayoutManager layoutManager = new GridLayoutManager(VVPApplication.instance, columns);
        ItemListAdapter itemListAdapter = new ItemListAdapter(activity, currentPageBook, showList, showBig, columns, allFree, controller, presenter, bannerInfo);

        rvImg.setHasFixedSize(true);
        rvImg.setLayoutManager(layoutManager);
        rvImg.setAdapter(itemListAdapter);
        rvImg.setFocusable(false);

        // Spacing decoration is added only in list mode; showBig chooses between the big and small
        // list divider dimensions.
        if (showList) {
            int horizontalDivider = showBig ? R.dimen.banner_big_list_item_divider : R.dimen.banner_small_list_item_divider;
            rvImg.addItemDecoration(new GridItemDecoration(activity, horizontalDivider, 0, -1, controller.channelBotSize));
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        int size = items.size();
        // Ceiling division: 7 items with rowCount 3 give 7/3 = 2 full pages plus one partial page,
        // so 3 pages; rowCount must not be zero.
        return size % rowCount == 0 ? size / rowCount : size / rowCount + 1;
    }

    public void setData(Series series, Channel bannerInfo) {
        items.clear();
        this.bannerInfo = bannerInfo;
        // series itself must be non-null; a null or empty bookList simply leaves zero pages.
        if (series.bookList != null && !series.bookList.isEmpty()) {
            items.addAll(series.bookList);
        }
        allFree = true;
        for (Section book : items) {
            if (!ItemTypes.isTypeFour(book.columns)) {
                allFree = false;
                break;
            }
        }
        notifyDataSetChanged();
    }
}
