package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.helper.TextUtil;
import com.bravano.vvportal.image.ImageUtil;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.model.SeriesSlot;
import com.bravano.vvportal.util.BookViewUtils;

/**
 * The head of a series' page: cover, name, introduction and the buy button, shown only while the series is
 * for sale and not bought (BookViewUtils.setCoverVisibility).
 */
public class SeriesHeaderViewHolder extends RecyclerView.ViewHolder {

    public interface SeriesHeaderListener {
        void onSeriesBuy(SeriesSlot series);
    }

    private final NetworkImageView coverView;
    private final TextView nameView;
    private final TextView introView;
    private final ImageView buyView;
    private SeriesHeaderListener listener;

    public SeriesHeaderViewHolder(View itemView) {
        super(itemView);
        coverView = itemView.findViewById(R.id.iv_series_header_cover);
        nameView = itemView.findViewById(R.id.tv_series_header_name);
        introView = itemView.findViewById(R.id.tv_series_header_intro);
        buyView = itemView.findViewById(R.id.iv_series_header_buy);
    }

    public void setListener(SeriesHeaderListener listener) {
        this.listener = listener;
    }

    public void bind(SeriesSlot slot) {
        Series series = slot.series;
        ImageUtil.loadNetworkImage(coverView, ChannelBaseHolder.fileUrl(series.summary));
        TextUtil.setItemText(nameView, series);
        TextUtil.setTextOrEmpty(introView, series.coverUrl);
        BookViewUtils.setCoverVisibility(series, buyView);
        buyView.setOnClickListener(v -> {
            if (listener != null) listener.onSeriesBuy(slot);
        });
    }
}
