package com.bravano.vvportal.epubx.activity.fragment;

import android.app.Fragment;
import android.app.FragmentManager;

import com.bravano.vvportal.epubx.turning.EPubXPageFragment;
import com.bravano.vvportal.viewer.epub.state.EpubState;

// One WebView page per chapter; a book with a fixed chapter count (epubState.paged) has one more page at
// the end, where its reading ends.
public class ReaderPagerAdapter extends android.support.v13.app.FragmentStatePagerAdapter {

    private final EpubState epubState;
    private final int pageCount;

    // refresh is the reader's split-file switch (never on): the pages always build chapters from the book
    public ReaderPagerAdapter(FragmentManager fm, EpubState epubState, int pageCount, boolean refresh) {
        super(fm);
        this.epubState = epubState;
        this.pageCount = pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        int pageNo = position + 1;
        return EPubXPageFragment.newInstance(epubState, pageNo, pageNo > pageCount);
    }

    @Override
    public int getCount() {
        return epubState.paged ? pageCount + 1 : pageCount;
    }
}
