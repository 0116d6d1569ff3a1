/*
 * Shows one page per BookData, each a JournalInnerView list driven by a JournalAdapter built for
 * that item and its page index. setJournals replaces the contents, and because getItemPosition
 * returns POSITION_NONE, every page is then rebuilt. setPrimaryItem keeps currentView pointing at
 * the page ViewPager currently treats as primary, so other code can reach that page.
 */
package com.bravano.vvportal.animation.pager;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.app.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.customview.JournalInnerView;
import com.bravano.vvportal.listener.ItemActionListener;
import com.bravano.vvportal.model.BookData;
import com.bravano.vvportal.recyclerview.adapter.JournalAdapter;

import java.util.ArrayList;

public class JournalPagerAdapter extends PagerAdapter {
    private final LayoutInflater inflater;
    private final HomeLayoutSizes controller;
    private ArrayList<BookData> journals;
    private Activity activity;

    private final ItemActionListener presenter;

    /**
     * Null until ViewPager first calls setPrimaryItem; after that it tracks the current page's
     * root view.
     */
    public View currentView;

    public JournalPagerAdapter(ViewPager viewPager, Activity activity, HomeLayoutSizes controller, ItemActionListener presenter, ArrayList<BookData> list) {
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.controller = controller;
        this.presenter = presenter;
        // A non-null list is kept by reference, so setJournals clears and refills the caller's
        // list too.
        if (list == null) {
            journals = new ArrayList<>();
        } else {
            journals = list;
        }
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Returns the page count after the refill; a null or empty argument yields 0.
     */
    public int setJournals(ArrayList<BookData> data) {
        journals.clear();
        if (data != null && !data.isEmpty())
            journals.addAll(data);
        notifyDataSetChanged();
        return journals.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BookData item = journals.get(position);
        View sectionRoot = inflater.inflate(R.layout.layout_journal_rv, container, false);
        JournalInnerView rvJournal = sectionRoot.findViewById(R.id.rv_journal);

        // Each page gets its own layout manager, because a RecyclerView cannot share a
        // LayoutManager with another RecyclerView.
        LinearLayoutManager layoutManager = new LinearLayoutManager(VVPApplication.instance);

        JournalAdapter journalAdapter = new JournalAdapter(activity, item, controller, presenter, position);

        rvJournal.setHasFixedSize(true);
        rvJournal.setLayoutManager(layoutManager);
        rvJournal.setAdapter(journalAdapter);
        rvJournal.setFocusable(false);

        container.addView(sectionRoot);
        return sectionRoot;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return journals.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        currentView = ((View) object);
    }
}
