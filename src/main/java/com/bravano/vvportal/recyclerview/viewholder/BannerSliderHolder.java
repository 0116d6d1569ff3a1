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
import com.bravano.vvportal.listener.BookSelectListener;
import com.bravano.vvportal.model.Section;

/** A slide of the slider: the book's picture, its name when the slides carry titles; a tap selects the book. */
public class BannerSliderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final NetworkImageView imageView;
    private final TextView titleView;
    private BookSelectListener selectListener;
    private Section book;

    public BannerSliderHolder(View itemView, HomeLayoutSizes sizes) {
        super(itemView);
        imageView = itemView.findViewById(R.id.iv_banner_slider);
        titleView = itemView.findViewById(R.id.tv_banner_slider_title);
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        lp.width = sizes.sliderWidth;
        lp.height = sizes.sliderHeight;
        itemView.setOnClickListener(this);
    }

    public void setSelectListener(BookSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void bind(Section book, boolean hasTitles) {
        this.book = book;
        ImageUtil.loadNetworkImageWithDefault(imageView, ImageUtil.buildItemUrl(book), book.columns);
        titleView.setVisibility(hasTitles ? View.VISIBLE : View.GONE);
        TextUtil.setItemText(titleView, book);
    }

    @Override
    public void onClick(View v) {
        if (selectListener != null && book != null) {
            selectListener.onBookSelected(book);
        }
    }
}
