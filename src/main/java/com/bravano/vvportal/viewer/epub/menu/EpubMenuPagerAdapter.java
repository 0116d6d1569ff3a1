/*
 * Supplies the two pages of the EPUB menu pager. Each page is a new fragment chosen by
 * EpubMenuPage: the contents list at MENU and the bookmarks at BOOKMARK.
 */
package com.bravano.vvportal.viewer.epub.menu;

import android.app.Fragment;
import android.app.FragmentManager;

public class EpubMenuPagerAdapter extends android.support.v13.app.FragmentPagerAdapter {

    public EpubMenuPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case EpubMenuDialog.EpubMenuPage.MENU:

                return EpubMenuListFragment.newInstance();

            case EpubMenuDialog.EpubMenuPage.BOOKMARK:

                return EpubBookmarkFragment.newInstance();
        }
        // Any position other than the two menu pages gets no fragment.
        return null;
    }

    @Override
    public int getCount() {
        // Must match the number of EpubMenuPage constants handled in getItem.
        return 2;
    }
}
