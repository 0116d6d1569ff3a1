/*
 * Splits sections into pages of pageSize and gives each page a PackageFragment holding its slice.
 * getCount and getItem share the same page arithmetic. instantiateItem attaches the download
 * listener to whatever fragment the base class returns, whether it is new from getItem or one the
 * manager already holds.
 */
package com.bravano.vvportal.animation.pager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.bravano.vvportal.fragment.PackageFragment;
import com.bravano.vvportal.listener.DownloadListener;
import com.bravano.vvportal.model.Section;

import java.util.ArrayList;

public class PackageFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Section> items;
    private final int pageSize;
    private final DownloadListener listener;

    public PackageFragmentPagerAdapter(FragmentManager fm, ArrayList<Section> items, int pageSize, DownloadListener listener) {
        super(fm);
        if (items != null) {
            this.items = items;
        } else {
            this.items = new ArrayList<>();
        }
        this.pageSize = pageSize;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // An empty list yields 0 pages. Otherwise this is ceiling division, so 14 items with
        // pageSize 6 give 3 pages.
        if (!items.isEmpty()) {
            int size = items.size();
            return size % pageSize == 0 ? size / pageSize : size / pageSize + 1;
        }
        return 0;
    }

    @Override
    public Fragment getItem(int position) {
        int total = getCount();
        ArrayList<Section> itemList = new ArrayList<>();
        // A single page gets the adapter's own list rather than a copy, while each page of a
        // multi-page set gets a new list.
        if (total == 1) {
            itemList = items;
        } else {
            int startLoc;
            int endLoc;
            // The last page runs to the end of the list. With 14 items and pageSize 6, position 2
            // covers indexes 12 and 13, while positions 0 and 1 take 0–5 and 6–11.
            if (position == total - 1) {
                startLoc = position * pageSize;
                endLoc = items.size();
            } else {
                startLoc = position * pageSize;
                endLoc = startLoc + pageSize;
            }
            for (int i = startLoc; i < endLoc; i++) {
                itemList.add(items.get(i));
            }
        }
        return PackageFragment.newInstance(itemList);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The cast relies on getItem producing only PackageFragment instances.
        PackageFragment fragment = (PackageFragment) super.instantiateItem(container, position);
        fragment.setListener(listener);
        return fragment;
    }
}
