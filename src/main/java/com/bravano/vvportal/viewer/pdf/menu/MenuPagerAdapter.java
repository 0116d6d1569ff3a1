/*
 * Supplies the menu dialog's ViewPager with a new fragment per tab. The count is PAGE_COUNT, so
 * the tab constants, the count and this switch must change together.
 */
package com.bravano.vvportal.viewer.pdf.menu;

import android.app.Fragment;
import android.app.FragmentManager;

public class MenuPagerAdapter extends android.support.v13.app.FragmentPagerAdapter {

    public MenuPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return MenuDialogFragment.PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        // PAGE_MENU builds a MenuBookmarkFragment, PAGE_THUMBNAIL a MenuThumbnailFragment and
        // PAGE_BOOKMARK a BookmarkFragment; any other position returns null.
        switch (position) {
            case MenuDialogFragment.PAGE_MENU:
                return MenuBookmarkFragment.newInstance();
            case MenuDialogFragment.PAGE_THUMBNAIL:
                return MenuThumbnailFragment.newInstance();
            case MenuDialogFragment.PAGE_BOOKMARK:
                return BookmarkFragment.newInstance();
        }
        return null;
    }
}
