package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.toolbox.NetworkImageView;
import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.customview.ChannelTitleBar;
import com.bravano.vvportal.image.ImageUtil;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.util.BookViewUtils;

/**
 * A recommendation row of cover cards: the first books of the channel's first series, one a card (cards
 * without a book are hidden); a card opens its book.
 */
public abstract class ChannelCardHolder extends RecyclerView.ViewHolder {

    private final ChannelTitleBar titleBar;
    private final NetworkImageView[] cards;
    private final PageListener pageListener;

    public ChannelCardHolder(View itemView, PageListener pageListener, int... cardIds) {
        super(itemView);
        this.pageListener = pageListener;
        titleBar = itemView.findViewById(R.id.ctb_channel);
        cards = new NetworkImageView[cardIds.length];
        for (int i = 0; i < cardIds.length; i++) {
            cards[i] = itemView.findViewById(cardIds[i]);
        }
    }

    public void bindData(int position, Channel channel, Integer savedPage) {
        BookViewUtils.setTopMargin(itemView, channel);
        BookViewUtils.setTitleBar(channel.position, channel.title, channel.code, titleBar, false);
        Series series = ChannelBaseHolder.firstSeries(channel);
        for (int i = 0; i < cards.length; i++) {
            NetworkImageView card = cards[i];
            if (series == null || series.bookList == null || i >= series.bookList.size()) {
                card.setVisibility(View.INVISIBLE);
                card.setOnClickListener(null);
                continue;
            }
            Section book = series.bookList.get(i);
            card.setVisibility(View.VISIBLE);
            ImageUtil.loadNetworkImageWithDefault(card, ImageUtil.buildItemUrl(book), book.columns);
            card.setOnClickListener(v -> pageListener.onBookClick(book));
        }
    }
}
