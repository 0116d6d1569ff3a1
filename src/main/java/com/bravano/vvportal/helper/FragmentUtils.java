/*
 * Adds fragments on a back-stack entry and removes them; popFragmentByTag pops the top entry,
 * whatever it holds, only when a fragment with that tag exists.
 */
package com.bravano.vvportal.helper;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

public class FragmentUtils {
    public static void addFragment(FragmentManager fm, int contentId, Fragment f, String tag) {
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(contentId, f, tag);
        ft.addToBackStack(null);
        ft.commit();
    }
    public static void popFragmentByTag(FragmentManager fm, String tag) {
        if (fm.findFragmentByTag(tag) != null) fm.popBackStack();
    }
}
