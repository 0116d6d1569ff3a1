package com.bravano.vvportal.viewer.epub.turning;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.f.a.c;

public class PageAdapter extends c {
    private int pageCount;

    public PageAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment a(int pagerPosition) {
        return EpubPageFragment.newInstance(pagerPosition);
    }

    @Override
    public int b() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
}
