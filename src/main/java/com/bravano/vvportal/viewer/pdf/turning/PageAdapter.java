package com.bravano.vvportal.viewer.pdf.turning;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.bravano.vvportal.pdf.BookActivity;
import com.bravano.vvportal.viewer.pdf.state2.PdfViewState;

import java.util.HashSet;

/**
 * The pages of the vertical reader, one row per page; the item id is the page index (page number - 1).
 */
public class PageAdapter extends RecyclerView.Adapter<TurningPageView> {

    private final BookActivity activity;
    private final PdfViewState state;
    private final HashSet<TurningPageView> holders = new HashSet<>();
    private int pageCount;

    public PageAdapter(BookActivity activity, PdfViewState state) {
        this.activity = activity;
        this.state = state;
        setHasStableIds(true);
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void release() {
        for (TurningPageView holder : holders) holder.release();
        holders.clear();
    }

    @Override
    public TurningPageView onCreateViewHolder(ViewGroup parent, int viewType) {
        TurningPageView holder = TurningPageView.create(activity, state, parent);
        holders.add(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(TurningPageView holder, int position) {
        holder.bind(position + 1);
    }

    @Override
    public void onViewAttachedToWindow(TurningPageView holder) {
        holder.prepare();
    }

    @Override
    public void onViewDetachedFromWindow(TurningPageView holder) {
        holder.stop();
    }

    @Override
    public void onViewRecycled(TurningPageView holder) {
        holder.recycle();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return pageCount;
    }
}
