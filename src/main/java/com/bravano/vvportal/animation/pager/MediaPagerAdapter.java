/*
 * Supplies a pager with a catalog page and, when dual-page mode is on, a second page showing a
 * course's playlist for one section. The constructor only stores the models and listeners. getItem
 * builds each fragment and hands it the matching listeners, so the fragments get their callbacks
 * only through this adapter.
 */
package com.bravano.vvportal.animation.pager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.bravano.vvportal.fragment.MultimediaFragment;
import com.bravano.vvportal.listener.DownloadListener;
import com.bravano.vvportal.listener.ItemOpenListener;
import com.bravano.vvportal.listener.MediaListener;
import com.bravano.vvportal.listener.ResultListener;
import com.bravano.vvportal.model.Catalog;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.multimedia.media.Course;
import com.bravano.vvportal.multimedia.playlist.PlaylistFragment;

public class MediaPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Drives getCount: true gives two pages, false gives only the catalog page.
     */
    private final boolean dualPage;
    private final Course mediaSource;
    private final Section book;
    private final Catalog catalog;
    private MediaListener playerCallback;
    private final DownloadListener pageListener;
    private final ResultListener navListener;
    private final ItemOpenListener shareListener;

    public MediaPagerAdapter(FragmentManager fm, boolean dualPage, Catalog catalog, Course mediaSource, Section book, MediaListener playerCallback, DownloadListener pageListener, ResultListener navListener, ItemOpenListener shareListener) {
        super(fm);
        this.dualPage = dualPage;
        this.mediaSource = mediaSource;
        this.book = book;
        this.catalog = catalog;
        this.playerCallback = playerCallback;
        this.pageListener = pageListener;
        this.navListener = navListener;
        this.shareListener = shareListener;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            MultimediaFragment fragment = MultimediaFragment.newInstance(catalog);
            // The listeners are set here, after newInstance. A fragment that the manager restores
            // from saved state without calling getItem does not receive them from this adapter.
            fragment.setListeners(pageListener, navListener, shareListener);
            return fragment;
        } else {
            // Every position other than 0 gets the playlist. With dualPage false, getCount returns
            // 1, so only position 0 is ever requested.
            PlaylistFragment fragment = PlaylistFragment.newInstance(mediaSource, book, -1, true);
            fragment.setListener(playerCallback);
            return fragment;
        }
    }

    @Override
    public int getCount() {
        return dualPage ? 2 : 1;
    }
}
