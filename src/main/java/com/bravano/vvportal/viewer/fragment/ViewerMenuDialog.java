/*
 * Base for the viewer's menu dialogs, which show tabs in a ViewPager with a fixed scroll duration.
 * Two static flags shared by every instance track whether a menu is open. A dismiss that follows a
 * state save leaves menuClosed false, so a menu torn down for recreation still counts as open.
 */
package com.bravano.vvportal.viewer.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.animation.FixedDurationScroller;

import java.lang.reflect.Field;

public abstract class ViewerMenuDialog extends BaseDialogFragment {

    public static boolean menuClosed = true;
    public static boolean stateSaved;

    protected ViewPager pager;
    protected FixedDurationScroller pagerScroller;

    /**
     * Swaps in the scroller before the adapter is set, and sets the start tab afterwards, since
     * that tab needs the adapter. Up to two pages on each side of the current one are kept loaded.
     */
    protected void setupPager(PagerAdapter pagerAdapter, int tabIndex) {
        pager.setOffscreenPageLimit(2);
        pager.setPageMargin((int) getResources().getDimension(R.dimen.viewer_menu_pager_margin));
        fixPagerScrollSpeed();
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(tabIndex);
    }

    /**
     * Sets the ViewPager's private mScroller field by reflection. If the field cannot be found or
     * written, the error is printed and the pager keeps its own scroller.
     */
    protected void fixPagerScrollSpeed() {
        Field mScroller = null;
        try {
            // replace the pager's internal scroller via reflection
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);

            pagerScroller = new FixedDurationScroller(pager.getContext());
            mScroller.set(pager, pagerScroller);
            pagerScroller.scrollDuration = 400;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuClosed = false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // stateSaved is always reset here, so only the dismiss right after a save is exempt.
        if (!stateSaved) {
            menuClosed = true;
        }
        stateSaved = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }
}
