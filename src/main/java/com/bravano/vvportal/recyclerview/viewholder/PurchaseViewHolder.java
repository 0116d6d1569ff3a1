package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.helper.TextUtil;
import com.bravano.vvportal.image.ImageUtil;
import com.bravano.vvportal.model.DownloadTask;
import com.bravano.vvportal.model.Section;

/**
 * A bought book or series (a buy order; retryCount 1 book, 2 series, parent the item): cover, name and
 * download state (pageIndex as on the shelf); a tap hands it on.
 */
public class PurchaseViewHolder extends RecyclerView.ViewHolder {

    public interface PurchaseListener {
        void onPurchaseClick(DownloadTask order, int position);
    }

    private final NetworkImageView coverView;
    private final TextView nameView;
    private final TextView stateView;
    private PurchaseListener listener;

    public PurchaseViewHolder(View itemView, int width, int height) {
        super(itemView);
        coverView = itemView.findViewById(R.id.iv_purchase_cover);
        nameView = itemView.findViewById(R.id.tv_purchase_name);
        stateView = itemView.findViewById(R.id.tv_purchase_state);
        ViewGroup.LayoutParams lp = coverView.getLayoutParams();
        lp.width = width;
        lp.height = height;
    }

    public void setListener(PurchaseListener listener) {
        this.listener = listener;
    }

    public void bind(DownloadTask order, int position) {
        if (order.parent instanceof Section) {
            Section book = (Section) order.parent;
            ImageUtil.loadNetworkImageWithDefault(coverView, ImageUtil.buildItemUrl(book), book.columns);
        } else {
            ImageUtil.loadNetworkImage(coverView, ChannelBaseHolder.fileUrl(order.parent.summary));
        }
        TextUtil.setItemText(nameView, order.parent);
        switch (order.pageIndex) {
            case 1:
                stateView.setText(itemView.getContext().getString(R.string.store_shelf_downloading, order.parent.duration));
                break;
            case 3:
                stateView.setText(R.string.store_shelf_paused);
                break;
            case 0:
                stateView.setText(R.string.store_shelf_not_downloaded);
                break;
            default:
                stateView.setText("");
        }
        itemView.setOnClickListener(v -> {
            if (listener != null) listener.onPurchaseClick(order, position);
        });
    }
}
