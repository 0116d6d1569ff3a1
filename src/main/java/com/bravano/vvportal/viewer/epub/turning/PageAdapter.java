/*
 * Supplies one EpubPageFragment per pager position. The count comes only from setPageCount and
 * starts at 0, so the pager has no pages until it is set.
 */
package com.bravano.vvportal.viewer.epub.turning;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

public class PageAdapter extends FragmentStatePagerAdapter {
    private int pageCount;

    public PageAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int pagerPosition) {
        return EpubPageFragment.newInstance(pagerPosition);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
}
