/*
 * Base for book adapters that reads the book cell width and height in pixels once, at
 * construction, so subclasses can size their cells.
 */
package com.bravano.vvportal.recyclerview.adapter.base;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;

public abstract class BaseBookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final int bookWidth;
    protected final int bookHeight;

    public BaseBookAdapter() {
        // Reads the application-wide instance, so VVPApplication.instance must already be set when
        // any subclass is constructed.
        Resources res = VVPApplication.instance.getResources();
        bookWidth = res.getDimensionPixelSize(R.dimen.series_detail_book_width);
        bookHeight = res.getDimensionPixelSize(R.dimen.series_detail_book_height);

    }
}
