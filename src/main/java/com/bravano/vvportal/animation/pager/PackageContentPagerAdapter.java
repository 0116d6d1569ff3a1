/*
 * Splits a list of sections into fixed-size pages and shows each page as an inflated view holding
 * a grid RecyclerView, not as a fragment. instantiateItem builds the view for a position from
 * BookViewUtils.getPageItems and adds it to the container. destroyItem removes it, and
 * isViewFromObject matches by identity because the page object is the view itself. setData refills
 * the list and stores the series; getItemPosition then returns POSITION_NONE, so the pager
 * rebuilds every page.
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
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.recyclerview.adapter.PackageContentBookAdapter;
import com.bravano.vvportal.util.BookViewUtils;

import java.util.ArrayList;

public class PackageContentPagerAdapter extends PagerAdapter {

    private final LayoutInflater inflater;

    private final Activity activity;
    private final float itemWidth;
    private final float itemHeight;
    private final int columns;
    private final int pageSize;
    private final PageListener listener;

    /**
     * The caller's list is kept as is, not copied, so setData clears and refills that same list
     * object.
     */
    private final ArrayList<Section> items;
    /**
     * Null until setData is first called, so pages built before then pass null to their book
     * adapter.
     */
    private Series series;

    public PackageContentPagerAdapter(Activity activity, int pageSize, int columns, ArrayList<Section> items, float itemWidth, float itemHeight, PageListener listener) {
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.columns = columns;
        this.pageSize = pageSize;

        this.listener = listener;
        //设置item
        if (items == null) {
            this.items = new ArrayList<>();
        } else {
            this.items = items;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // Inflated with attachToRoot false and added explicitly below, because the pager expects
        // instantiateItem to add the view it returns.
        final View view = inflater.inflate(R.layout.layout_package_content_page, collection, false);
        initRecyclerView(view, BookViewUtils.getPageItems(position, pageSize, items));
        collection.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object o) {
        View view = (View) o;
        collection.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    @Override
    public int getCount() {
        int size = items.size();
        // Ceiling division: 13 items with pageSize 6 give 2 full pages plus 1 for the remaining
        // item, so 3. Twelve items give exactly 2 and zero items give 0. pageSize must be
        // positive.
        return size % pageSize == 0 ? size / pageSize : size / pageSize + 1;
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every page as changed, so notifyDataSetChanged in setData destroys and
        // reinstantiates all pages with the new series.
        return POSITION_NONE;
    }

    private void initRecyclerView(View v, ArrayList<Section> pageItemList) {
        RecyclerView rvPackageContent = (RecyclerView) v.findViewById(R.id.rv_package_content);
        // Built with the application instance as context, while the book adapter still gets the
        // activity.
        GridLayoutManager glm = new GridLayoutManager(VVPApplication.instance, columns);
        PackageContentBookAdapter bookAdapter = new PackageContentBookAdapter(activity, pageItemList, itemWidth, itemHeight, series, listener);
        rvPackageContent.setHasFixedSize(true);
        rvPackageContent.setLayoutManager(glm);
        rvPackageContent.setAdapter(bookAdapter);
        rvPackageContent.setFocusable(false);
    }

    public void setData(Series series) {
        // series must be non-null. A null or empty bookList leaves items empty, so getCount drops
        // to 0.
        items.clear();
        this.series = series;
        if (series.bookList != null && !series.bookList.isEmpty()) {
            items.addAll(series.bookList);
        }
        notifyDataSetChanged();
    }
}
