/*
 * Pages a channel's banner entries into grids of rowCount cells per page, each page a RecyclerView
 * with a MicroItemAdapter. In big mode the pages come from the channel's groupList of CacheEntry
 * items, otherwise from its sections. In both modes the tag strings are sliced with the same page
 * index and size. setBannerConfig must run before refresh, which dereferences bannerInfo, and
 * before any page is built, since columns starts at 0 and GridLayoutManager rejects a span count
 * below 1.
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
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.microlib.model.CacheEntry;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.recyclerview.GridItemDecoration;
import com.bravano.vvportal.recyclerview.adapter.MicroItemAdapter;
import com.bravano.vvportal.util.BookViewUtils;

import java.util.ArrayList;

public class MicroBannerPagerAdapter extends PagerAdapter {
    private final Context context;
    private LayoutInflater inflater;
    private final ArrayList<Series> items;
    private final ArrayList<String> titles;
    private final ArrayList<CacheEntry> microLibs;
    /**
     * Items per page; starts at 1 and must stay non-zero because getCount divides by it.
     */
    private int rowCount;
    private Channel bannerInfo;
    private int columns;
    private final boolean isBig;
    private final int source;
    private final HomeLayoutSizes controller;
    private final PageListener presenter;
    /**
     * Passed to GridItemDecoration for every page; stays 0 until setBannerConfig sets it.
     */
    private int divider;

    public MicroBannerPagerAdapter(Context context, HomeLayoutSizes controller, PageListener presenter, int source, boolean isBig) {
        this.isBig = isBig;
        this.source = source;
        this.controller = controller;
        this.context = context;
        inflater = LayoutInflater.from(context);
        rowCount = 1;
        items = new ArrayList<>();
        titles = new ArrayList<>();
        microLibs = new ArrayList<>();
        this.presenter = presenter;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View sectionRoot = inflater.inflate(R.layout.layout_banner_micro, container, false);
        // Only one of the two slices is filled, depending on isBig; the other reaches
        // MicroItemAdapter as null.
        ArrayList<Series> currentPageBook = null;
        ArrayList<CacheEntry> currentPageMicroLibs = null;
        if (isBig) {
            currentPageMicroLibs = BookViewUtils.getPageItems(position, rowCount, microLibs);
        } else {
            currentPageBook = BookViewUtils.getPageItems(position, rowCount, items);
        }
        // Titles are sliced with the same position and rowCount, so each page's tag list follows
        // the same paging as its entries.
        ArrayList<String> currentPageTag = BookViewUtils.getPageItems(position, rowCount, titles);
        bindMicroList(sectionRoot, currentPageBook, currentPageTag, currentPageMicroLibs);
        container.addView(sectionRoot);
        return sectionRoot;
    }

    private void bindMicroList(View sectionRoot, ArrayList<Series> currentPageBook, ArrayList<String> currentPageTag, ArrayList<CacheEntry> currentPageMicroLibs) {
        RecyclerView rvBannerMicro = sectionRoot.findViewById(R.id.rv_banner_micro);

        // VVPApplication.instance serves as the Context for the layout manager and the item
        // adapter, while the decoration gets the constructor's context.
        GridLayoutManager layoutManager = new GridLayoutManager(VVPApplication.instance, columns);
        MicroItemAdapter itemAdapter = new MicroItemAdapter(VVPApplication.instance, bannerInfo, currentPageBook, currentPageMicroLibs, isBig, currentPageTag, presenter,
                controller, source);
        rvBannerMicro.setHasFixedSize(true);
        rvBannerMicro.setLayoutManager(layoutManager);
        rvBannerMicro.setAdapter(itemAdapter);
        rvBannerMicro.setFocusable(false);
        rvBannerMicro.addItemDecoration(new GridItemDecoration(context, -1, divider, -1, controller.channelBotSizeSmall));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Stores the layout settings and the channel but does not notify; call refresh afterwards to
     * load the channel's lists and rebuild the pages.
     */
    public void setBannerConfig(int row, Channel bannerInfo, int columnConfig, int divider) {
        this.rowCount = row;
        this.columns = columnConfig;
        this.bannerInfo = bannerInfo;
        this.divider = divider;
    }

    /**
     * Clears all three lists first, so entries from a previous channel never survive; a null or
     * empty source list leaves zero pages.
     */
    public void refresh() {
        items.clear();
        titles.clear();
        microLibs.clear();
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
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int size;
        if (isBig) {
            size = microLibs.size();
        } else {
            size = items.size();
        }
        // Ceiling division: 10 entries at 4 per page give 2 full pages plus 1 partial page, so 3
        // pages.
        return size % rowCount == 0 ? size / rowCount : size / rowCount + 1;
    }
}
