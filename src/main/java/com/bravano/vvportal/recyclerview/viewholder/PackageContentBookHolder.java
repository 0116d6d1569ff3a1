package com.bravano.vvportal.recyclerview.viewholder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.helper.TextUtil;
import com.bravano.vvportal.image.ImageUtil;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;

/** A book of a package page: its cover and name; a tap opens the book. */
public class PackageContentBookHolder extends RecyclerView.ViewHolder {

    private final NetworkImageView coverView;
    private final TextView nameView;
    private final PageListener pageListener;

    public PackageContentBookHolder(View itemView, Activity activity, float height, float width, Series series, PageListener pageListener) {
        super(itemView);
        this.pageListener = pageListener;
        coverView = itemView.findViewById(R.id.iv_package_book_cover);
        nameView = itemView.findViewById(R.id.tv_package_book_name);
        ViewGroup.LayoutParams lp = coverView.getLayoutParams();
        lp.width = (int) width;
        lp.height = (int) height;
    }

    public void bind(int position, Section book) {
        ImageUtil.loadNetworkImageWithDefault(coverView, ImageUtil.buildItemUrl(book), book.columns);
        TextUtil.setItemText(nameView, book);
        itemView.setOnClickListener(v -> pageListener.onBookClick(book));
    }
}
