package com.bravano.vvportal.viewer.pdf.turning;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

/**
 * The spreads of the left-right reader: one page fragment per spread.
 */
public class TurningPagerAdapter extends FragmentStatePagerAdapter {

    private int pageCount;

    public TurningPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return PdfPageFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
