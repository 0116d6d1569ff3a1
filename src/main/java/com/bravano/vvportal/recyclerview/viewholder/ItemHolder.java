package com.bravano.vvportal.recyclerview.viewholder;

import android.app.Activity;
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
import com.bravano.vvportal.model.Section;

/**
 * A book of an item page (item_big_small_list / item_big_img / item_small_img): its cover in the size of
 * its list and its name; a tap opens the book. Covers are square when every item of the page is a course
 * (showFlag).
 */
public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final NetworkImageView coverView;
    private final TextView nameView;
    private final boolean imageMode;
    private final boolean bigSmallMode;
    private final HomeLayoutSizes sizes;
    private final PageListener pageListener;
    private Section book;

    public ItemHolder(View itemView, Activity activity, boolean imageMode, boolean bigSmallMode, int columns,
                      HomeLayoutSizes sizes, PageListener pageListener, int itemCount) {
        super(itemView);
        this.imageMode = imageMode;
        this.bigSmallMode = bigSmallMode;
        this.sizes = sizes;
        this.pageListener = pageListener;
        coverView = itemView.findViewById(R.id.iv_item_cover);
        nameView = itemView.findViewById(R.id.tv_item_name);
        itemView.setOnClickListener(this);
    }

    public void bind(int position, Section book, Boolean showFlag, Channel channel) {
        this.book = book;
        int[] size = coverSize(sizes, imageMode, bigSmallMode, showFlag != null && showFlag);
        ViewGroup.LayoutParams lp = coverView.getLayoutParams();
        lp.width = size[0];
        lp.height = size[1];
        coverView.setLayoutParams(lp);
        ImageUtil.loadNetworkImageWithDefault(coverView, ImageUtil.buildItemUrl(book), book.columns);
        TextUtil.setItemText(nameView, book);
    }

    /** {width, height} of a cover: big or small, list or picture; square for courses. */
    public static int[] coverSize(HomeLayoutSizes sizes, boolean imageMode, boolean bigSmallMode, boolean square) {
        int width, height;
        if (bigSmallMode) {
            width = imageMode ? sizes.bigListItemWidth : sizes.smallListItemWidth;
            height = imageMode ? sizes.bigListItemHeight : sizes.smallListItemHeight;
        } else {
            width = imageMode ? sizes.ivBigImgW : sizes.ivSmallImgW;
            height = imageMode ? sizes.ivBigImgH : sizes.ivSmallImgH;
        }
        return new int[]{width, square ? width : height};
    }

    @Override
    public void onClick(View v) {
        if (book != null && pageListener != null) {
            pageListener.onBookClick(book);
        }
    }
}
