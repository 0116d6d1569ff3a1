/*
 * Splits a series' sections into pages of six and gives each page an ItemFragment with its slice
 * and page index. The constructor copies the series' book list. setData later replaces the
 * contents and reports whether the result is empty, and getItemPosition forces all pages to be
 * rebuilt after each change.
 */
package com.bravano.vvportal.animation.pager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.bravano.vvportal.fragment.ItemFragment;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;

import java.util.ArrayList;

public class SixItemPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Section> items;

    public SixItemPagerAdapter(FragmentManager fm, Series mediaSource) {
        super(fm);
        if (mediaSource != null) {
            // Copied, so later changes to the series' own list do not reach the adapter until
            // setData is called.
            items = mediaSource.bookList != null
                    ? new ArrayList<Section>(mediaSource.bookList) : new ArrayList<Section>();
        } else {
            items = new ArrayList<>();
        }
    }

    @Override
    public int getCount() {
        int size = items.size();
        if (size == 0) {
            return 0;
        } else if (size % 6 == 0){
            return size / 6;
        } else {
            return size / 6 + 1;
        }
    }

    @Override
    public Fragment getItem(int position) {
        ArrayList<Section> itemList = new ArrayList<>();

        int itemSize = items.size();
        int index = position * 6;

        // At most six items per page, and the loop stops at the list end. With 14 items, position
        // 2 starts at index 12, adds 12 and 13, then breaks at 14.
        int count = itemSize < 6 ? itemSize : 6;

        for (int i = 0; i < count; i++) {
            if (index + i > itemSize - 1) {
                break;
            }
            itemList.add(items.get(index + i));
        }

        return ItemFragment.newInstance(itemList, position);
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes notifyDataSetChanged recreate every fragment with the new data.
        return POSITION_NONE;
    }

    /**
     * @return 系列专辑为空时 return true
     */
    public boolean setData(Series series) {
        // series must be non-null. The list is cleared before refilling, so a null or empty
        // bookList leaves zero pages.
        items.clear();
        boolean empty = true;
        if (series.bookList != null && !series.bookList.isEmpty()) {
            items.addAll(series.bookList);
            empty = false;
        }
        notifyDataSetChanged();
        return empty;
    }
}
