/*
 * Pages a channel's banner content into grids of rowCount entries per page, each page a
 * RecyclerView with a HomeChannelAdapter. Three modes are fixed at construction. With flag set,
 * the pages show Group entries from the channel's details and no tags. Otherwise, big mode shows
 * CacheEntry items from groupList and normal mode shows Series from sections, with tag strings
 * sliced alongside. setBannerData refills the list for the active mode and notifies, and because
 * getItemPosition returns POSITION_NONE, every page then rebuilds from it.
 */
package com.bravano.vvportal.animation.pager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.app.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.listener.ActionListener;
import com.bravano.vvportal.listener.ItemOpenListener;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.microlib.model.CacheEntry;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Group;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.recyclerview.GridItemDecoration;
import com.bravano.vvportal.recyclerview.adapter.HomeChannelAdapter;
import com.bravano.vvportal.util.BookViewUtils;

import java.util.ArrayList;

public class NormalBannerPagerAdapter extends PagerAdapter {
    private final LayoutInflater inflater;
    private final ArrayList<Series> items;
    private final ArrayList<String> titles;
    private final ArrayList<Group> featured;
    private final ArrayList<CacheEntry> microLibs;
    private final int columns;
    private final PageListener presenter;
    private final ActionListener callback;
    private final ItemOpenListener listPresenter;
    /**
     * Selects which divider dimension each page's grid decoration uses.
     */
    private final boolean small;
    /**
     * Switches the adapter to featured Group entries; it takes precedence over isBig in every
     * method that checks both.
     */
    private final boolean flag;
    private final HomeLayoutSizes listener;
    /**
     * Taken from the constructor's deltaY and passed as the last argument of every page's
     * GridItemDecoration.
     */
    private final int gap;
    private final boolean isBig;
    /**
     * Items per page; starts at 1 and is replaced by setBannerData, so a zero passed there would
     * make getCount divide by zero.
     */
    private int rowCount;
    private Channel bannerInfo;
    private int divider;

    public NormalBannerPagerAdapter(Context context, int column, PageListener presenter, ActionListener callback, ItemOpenListener listPresenter, boolean small, boolean flag, int deltaY, HomeLayoutSizes listener, int divider, boolean isBig) {
        this.isBig = isBig;
        this.divider = divider;
        this.gap = deltaY;
        inflater = LayoutInflater.from(context);
        this.columns = column;
        rowCount = 1;
        items = new ArrayList<>();
        microLibs = new ArrayList<>();
        titles = new ArrayList<>();
        featured = new ArrayList<>();
        this.presenter = presenter;
        this.callback = callback;
        this.listPresenter = listPresenter;
        this.small = small;
        this.flag = flag;
        this.listener = listener;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View sectionRoot = inflater.inflate(R.layout.layout_normal_banner, container, false);
        ArrayList<Series> currentPageBook = null;
        ArrayList<Group> currentPageFeature = null;
        ArrayList<CacheEntry> currentPageMicroLibs = null;

        ArrayList<String> currentPageTag;
        // In featured mode the tag slice is null, so HomeChannelAdapter receives no titles.
        if (flag) {
            currentPageFeature = BookViewUtils.getPageItems(position, rowCount, featured);
            currentPageTag = null;
        } else {
            // Exactly one of the three page slices is non-null, matching the list that
            // setBannerData fills for this mode.
            if (isBig) {
                currentPageMicroLibs = BookViewUtils.getPageItems(position, rowCount, microLibs);
            } else {
                currentPageBook = BookViewUtils.getPageItems(position, rowCount, items);
            }
            currentPageTag = BookViewUtils.getPageItems(position, rowCount, titles);
        }
        bindNormalList(sectionRoot, currentPageBook, currentPageTag, currentPageFeature, currentPageMicroLibs);
        container.addView(sectionRoot);
        return sectionRoot;
    }

    private void bindNormalList(View sectionRoot, ArrayList<Series> currentPageBook, ArrayList<String> currentPageTag, ArrayList<Group> currentPageFeature, ArrayList<CacheEntry> currentPageMicroLibs) {
        RecyclerView rvBannerNormal = sectionRoot.findViewById(R.id.rv_banner_normal_small);

        // Each page gets a new layout manager, because a RecyclerView's LayoutManager cannot be
        // shared.
        GridLayoutManager layoutManager = new GridLayoutManager(VVPApplication.instance, columns);
        HomeChannelAdapter itemAdapter = new HomeChannelAdapter(VVPApplication.instance, bannerInfo, currentPageBook, currentPageTag, currentPageFeature,
                currentPageMicroLibs, isBig, presenter, callback, listPresenter, small, flag, listener, divider);

        rvBannerNormal.setHasFixedSize(true);
        rvBannerNormal.setLayoutManager(layoutManager);
        rvBannerNormal.setAdapter(itemAdapter);
        rvBannerNormal.setFocusable(false);
        int horizontalDivider = small ? R.dimen.banner_normal_divider : R.dimen.banner_small_divider;
        rvBannerNormal.addItemDecoration(new GridItemDecoration(VVPApplication.instance, horizontalDivider, 0, -1, gap));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * rowCount and bannerInfo are stored even when bannerInfo is null. In that case the lists keep
     * their previous contents, but notifyDataSetChanged still rebuilds the pages with the new row
     * count.
     */
    public void setBannerData(Channel bannerInfo, int rowCount) {
        this.rowCount = rowCount;
        this.bannerInfo = bannerInfo;
        if (bannerInfo != null) {
            items.clear();
            microLibs.clear();
            titles.clear();
            featured.clear();
            if (flag) {
                if (bannerInfo.details != null && !bannerInfo.details.isEmpty()) {
                    featured.addAll(bannerInfo.details);
                }
            } else {
                if (isBig) {
                    if (bannerInfo.groupList != null && !bannerInfo.groupList.isEmpty()) {
                        microLibs.addAll(bannerInfo.groupList);
                    }
                } else {
                    if (bannerInfo.sections != null && !bannerInfo.sections.isEmpty()) {
                        items.addAll(bannerInfo.sections);
                    }
                }
                if (bannerInfo.tags != null && !bannerInfo.tags.isEmpty()) {
                    titles.addAll(bannerInfo.tags);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        int size;
        if (flag) {
            size = featured.size();
        } else {
            if (isBig) {
                size = microLibs.size();
            } else {
                size = items.size();
            }
        }
        // Ceiling division over the active mode's list: 5 Group entries with rowCount 2 give 2 + 1
        // = 3 pages.
        return size % rowCount == 0 ? size / rowCount : size / rowCount + 1;
    }
}
