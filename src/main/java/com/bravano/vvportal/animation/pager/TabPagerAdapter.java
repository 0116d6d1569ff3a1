/*
 * Supplies the main tab pages. Compact mode shows Home, Catalog and Search, while full mode
 * inserts Shelf at position 1 and shifts the others, giving four. As a FragmentPagerAdapter it
 * keeps created fragments in the manager, so getItem runs only when a position has no fragment
 * yet.
 */
package com.bravano.vvportal.animation.pager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.bravano.vvportal.fragment.CatalogFragment;
import com.bravano.vvportal.fragment.HomeFragment;
import com.bravano.vvportal.fragment.SearchFragment;
import com.bravano.vvportal.fragment.ShelfFragment;

public class TabPagerAdapter extends FragmentPagerAdapter {

    /**
     * Selects both the page count and the position-to-fragment mapping, so the two must stay in
     * step.
     */
    private final boolean compactTabs;

    public TabPagerAdapter(FragmentManager fm, boolean compactTabs) {
        super(fm);
        this.compactTabs = compactTabs;
    }

    @Override
    public Fragment getItem(int position) {
        if (compactTabs) {
            switch (position) {
                case 0:
                    return HomeFragment.newInstance();
                case 1:
                    return CatalogFragment.newInstance();
                case 2:
                    return SearchFragment.newInstance();
                // Reached only for positions past getCount, which the pager does not request.
                default:
                    return null;
            }
        } else {
            switch (position) {
                case 0:
                    return HomeFragment.newInstance();
                case 1:
                    return ShelfFragment.newInstance();
                case 2:
                    return CatalogFragment.newInstance();
                case 3:
                    return SearchFragment.newInstance();
                default:
                    return null;
            }
        }
    }

    @Override
    public int getCount() {
        // Must match the number of cases in the corresponding switch in getItem.
        return compactTabs ? 3 : 4;
    }
}
