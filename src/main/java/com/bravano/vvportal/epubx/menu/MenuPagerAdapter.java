/*
 * Supplies the menu dialog's two pager pages, both built from the same EpubState. Position 0 is a
 * BookmarkMenuFragment and position 1 is a BookmarkFragment. getCount returns 2 to match the two
 * cases.
 */
package com.bravano.vvportal.epubx.menu;

import android.app.Fragment;
import android.app.FragmentManager;

import com.bravano.vvportal.viewer.epub.state.EpubState;

public class MenuPagerAdapter extends android.support.v13.app.FragmentPagerAdapter {

    private EpubState state;

    public MenuPagerAdapter(FragmentManager fm, EpubState state) {
        super(fm);
        this.state = state;
    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment exists yet for that position, so
     * each page is normally built once and then reused.
     */
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return BookmarkMenuFragment.newInstance(state);
            case 1:
                return BookmarkFragment.newInstance(state);
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

}
