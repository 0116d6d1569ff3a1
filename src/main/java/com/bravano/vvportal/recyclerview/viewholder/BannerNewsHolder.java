package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.image.ImageUtil;
import com.bravano.vvportal.listener.ItemActionListener;
import com.bravano.vvportal.model.BookData;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.transfer.BookHolder;
import com.bravano.vvportal.util.BookViewUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * A news item: its picture (when it has one), title, date and, when expanded, its summary; the last item
 * has no divider. A tap posts the item (BookHolder) for the host to open.
 */
public class BannerNewsHolder extends RecyclerView.ViewHolder {

    private final NetworkImageView coverView;
    private final TextView titleView;
    private final TextView dateView;
    private final TextView summaryView;
    private final View dividerView;

    public BannerNewsHolder(View itemView, HomeLayoutSizes sizes, ItemActionListener actionListener) {
        super(itemView);
        coverView = itemView.findViewById(R.id.iv_banner_news_cover);
        titleView = itemView.findViewById(R.id.tv_banner_news_title);
        dateView = itemView.findViewById(R.id.tv_banner_news_date);
        summaryView = itemView.findViewById(R.id.tv_banner_news_summary);
        dividerView = itemView.findViewById(R.id.v_banner_news_divider);
        ViewGroup.LayoutParams lp = coverView.getLayoutParams();
        lp.width = sizes.ivNewsCoverWidth;
        lp.height = sizes.ivNewsCoverHeight;
    }

    public void bind(int position, Channel channel, Series series, BookData news, boolean isLast) {
        coverView.setVisibility(TextUtils.isEmpty(news.imageUrl) ? View.GONE : View.VISIBLE);
        ImageUtil.loadNetworkImage(coverView, ChannelBaseHolder.fileUrl(news.imageUrl));
        titleView.setText(news.title);
        BookViewUtils.setDateText(news, dateView);
        BookViewUtils.setDescriptionText(news, summaryView);
        dividerView.setVisibility(isLast ? View.GONE : View.VISIBLE);
        itemView.setOnClickListener(v -> EventBus.getDefault().post(new BookHolder(news)));
    }
}
