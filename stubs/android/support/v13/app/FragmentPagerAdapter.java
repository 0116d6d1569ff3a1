// Stand-in for android.support.v13.app.FragmentPagerAdapter (the support-v13 library is not served).
// Every page fragment is kept in the FragmentManager under the tag "android:switcher:<container id>:<item id>";
// a page that leaves the ViewPager is detached (its view destroyed) and attached again when it comes back.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends FragmentAdapterBase {

    public FragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String tag = "android:switcher:" + container.getId() + ":" + getItemId(position);
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            transaction().attach(fragment);
        } else {
            fragment = getItem(position);
            transaction().add(container.getId(), fragment, tag);
        }
        if (!isPrimary(fragment)) {
            showAsPrimary(fragment, false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        transaction().detach((Fragment) object);
    }
}
