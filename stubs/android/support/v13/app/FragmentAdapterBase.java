// Part of the stand-in for the support-v13 library (not served): what FragmentPagerAdapter and
// FragmentStatePagerAdapter share. Pages are android.app.Fragment; changes are gathered in one transaction
// and committed when the ViewPager finishes an update.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

abstract class FragmentAdapterBase extends PagerAdapter {
    final FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    private Fragment primaryItem;

    FragmentAdapterBase(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    FragmentTransaction transaction() {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        return transaction;
    }

    /** A page that is not the current one is hidden from the menu and marked as not visible to the user. */
    void showAsPrimary(Fragment fragment, boolean primary) {
        fragment.setMenuVisibility(primary);
        fragment.setUserVisibleHint(primary);
    }

    boolean isPrimary(Fragment fragment) {
        return fragment == primaryItem;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment == primaryItem) {
            return;
        }
        if (primaryItem != null) {
            showAsPrimary(primaryItem, false);
        }
        if (fragment != null) {
            showAsPrimary(fragment, true);
        }
        primaryItem = fragment;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
