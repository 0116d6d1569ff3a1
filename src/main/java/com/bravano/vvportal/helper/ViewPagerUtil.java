/*
 * Finds a fragment that a fragment pager adapter added for a given ViewPager page, by rebuilding
 * the "android:switcher:<viewId>:<position>" tag that FragmentPagerAdapter gives its fragments.
 */
package com.bravano.vvportal.helper;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v4.view.ViewPager;

public class ViewPagerUtil {
    public static Fragment findPagerFragment(FragmentManager fm, ViewPager vp, int position) {
        // Returns null when no fragment with that tag has been added yet, for example for a page
        // that has not been instantiated.
        return fm.findFragmentByTag(buildSwitcherTag(vp.getId(), position));
    }

    private static String buildSwitcherTag(long viewId, int position) {
        return "android:switcher:" + viewId + ":" + position;
    }
}
