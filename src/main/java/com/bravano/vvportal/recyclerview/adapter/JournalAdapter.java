/*
 * Displays exactly one journal, given as a BookData at construction. The holder receives the
 * journal, listeners and layout sizes when created. On bind it gets the adapter position and a
 * separate position value supplied by the caller.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.listener.ItemActionListener;
import com.bravano.vvportal.model.BookData;
import com.bravano.vvportal.recyclerview.viewholder.JournalHolder2;

public class JournalAdapter extends RecyclerView.Adapter{

    private final LayoutInflater inflater;

    private final BookData journal;

    private final HomeLayoutSizes clickListener;

    private final ItemActionListener downloadManager;

    /**
     * Caller-supplied and unrelated to the adapter position, which is always 0 here.
     */
    private final int position;

    public JournalAdapter(Activity activity, BookData journal, HomeLayoutSizes clickListener,
                          ItemActionListener downloadManager, int position) {
        inflater = LayoutInflater.from(activity);
        this.journal = journal;
        this.clickListener = clickListener;
        this.downloadManager = downloadManager;
        this.position = position;
    }

    @Override
    public int getItemCount() {
        // A fixed single row, whatever the journal holds.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createJournalHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindJournal((JournalHolder2)holder, position);
    }

    /**
     * Since there is only one row, p is always 0. The constructor's position is passed alongside
     * it.
     */
    public void bindJournal (final JournalHolder2 h, int p) {
        h.bind(p,position);
    }

    public JournalHolder2 createJournalHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.layout_journal, parent, false);
        return new JournalHolder2(v, clickListener, journal,downloadManager);
    }
}
