package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.helper.TextUtil;
import com.bravano.vvportal.image.ImageUtil;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;

/**
 * The cover page of a book package (tablet book-set screen): the package's cover and name; the cover opens
 * the package's series, the button turns to the package's contents (BookPackageCallback).
 */
public class BookPackageCoverHolder extends RecyclerView.ViewHolder {

    public interface BookPackageCallback {
        void onPackageOpen(Channel channel);
    }

    private final NetworkImageView coverView;
    private final TextView nameView;
    private final View openButton;
    private final PageListener pageListener;
    private final BookPackageCallback callback;

    public BookPackageCoverHolder(View itemView, PageListener pageListener, HomeLayoutSizes sizes, BookPackageCallback callback) {
        super(itemView);
        this.pageListener = pageListener;
        this.callback = callback;
        coverView = itemView.findViewById(R.id.iv_book_package_cover);
        nameView = itemView.findViewById(R.id.tv_book_package_name);
        openButton = itemView.findViewById(R.id.btn_book_package_open);
        ViewGroup.LayoutParams lp = coverView.getLayoutParams();
        lp.width = sizes.bigCoverItemWidth;
        lp.height = sizes.bigCoverItemHeight;
    }

    public void bindData(Channel channel) {
        Series series = ChannelBaseHolder.firstSeries(channel);
        String cover = channel.tags == null || channel.tags.isEmpty() ? null : channel.tags.get(0);
        ImageUtil.loadNetworkImage(coverView, ChannelBaseHolder.fileUrl(cover));
        if (series != null) {
            TextUtil.setItemText(nameView, series);
            coverView.setOnClickListener(v -> pageListener.onPageOpened(channel, series, false, 0));
        } else {
            nameView.setText(channel.title);
        }
        openButton.setOnClickListener(v -> callback.onPackageOpen(channel));
    }
}
