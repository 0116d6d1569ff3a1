package com.bravano.vvportal.recyclerview.viewholder;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.helper.TextUtil;
import com.bravano.vvportal.image.ImageUtil;
import com.bravano.vvportal.listener.StateListener;
import com.bravano.vvportal.model.ItemRecord;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.util.ItemTypes;

/**
 * A tile of the bookshelf: a book (count 1) or a series (count 2) with its cover, name, download state
 * (owner.pageCount: 1 downloading owner.duration %, 3 paused, 4 installing, 0 not downloaded) and, for a
 * series, the number of books added since it was last opened.
 * A long press selects the tile (ItemRecord.enabled) and shows its delete button; while a tile is selected
 * the next tap only clears the selection (StateListener of the adapter).
 */
public class ViewCallbacks extends RecyclerView.ViewHolder {

    public interface Callback {
        void onItemClick(ItemRecord item, int position);

        void onItemDelete(ItemRecord item, int position);
    }

    private final StateListener stateListener;
    private final int itemWidth;
    private final int itemHeight;
    private final NetworkImageView coverView;
    private final TextView nameView;
    private final TextView stateView;
    private final TextView badgeView;
    private final View deleteView;
    private Callback callback;
    private ItemRecord item;
    private int position;

    public ViewCallbacks(View itemView, StateListener stateListener, Handler handler, int itemWidth, int itemHeight,
                         int spacing, int margin) {
        super(itemView);
        this.stateListener = stateListener;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        coverView = itemView.findViewById(R.id.iv_shelf_cover);
        nameView = itemView.findViewById(R.id.tv_shelf_name);
        stateView = itemView.findViewById(R.id.tv_shelf_state);
        badgeView = itemView.findViewById(R.id.tv_shelf_badge);
        deleteView = itemView.findViewById(R.id.iv_shelf_delete);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) coverView.getLayoutParams();
        lp.setMargins(margin, spacing, margin, 0);

        itemView.setOnClickListener(v -> {
            if (item == null) return;
            if (stateListener.isEditing()) {
                stateListener.onStateChanged(false, -1);
                return;
            }
            if (callback != null) callback.onItemClick(item, position);
        });
        itemView.setOnLongClickListener(v -> {
            if (item == null || stateListener.isLoading()) return false;
            item.enabled = true;
            deleteView.setVisibility(View.VISIBLE);
            stateListener.onStateChanged(true, position);
            return true;
        });
        deleteView.setOnClickListener(v -> {
            if (item == null) return;
            item.enabled = false;
            stateListener.onStateChanged(false, -1);
            if (callback != null) callback.onItemDelete(item, position);
        });
    }

    public void setListener(Callback callback) {
        this.callback = callback;
    }

    /** mode 1: a list of books only; mode 2: the shelf, series too. */
    public void bind(ItemRecord item, int position, int mode) {
        this.item = item;
        this.position = position;
        boolean book = item.kind == 1;
        ViewGroup.LayoutParams lp = coverView.getLayoutParams();
        lp.width = itemWidth;
        lp.height = book && ItemTypes.isTypeFour(((Section) item.owner).columns) ? itemWidth : itemHeight;
        coverView.setLayoutParams(lp);
        if (book) {
            Section section = (Section) item.owner;
            ImageUtil.loadNetworkImageWithDefault(coverView, ImageUtil.buildItemUrl(section), section.columns);
        } else {
            ImageUtil.loadNetworkImage(coverView, ChannelBaseHolder.fileUrl(item.owner.summary));
        }
        TextUtil.setItemText(nameView, item.owner);
        stateView.setText(stateText(item));
        int added = mode == 2 && !book ? ((Series) item.owner).addBookCount : 0;
        badgeView.setVisibility(added > 0 ? View.VISIBLE : View.GONE);
        badgeView.setText(itemView.getContext().getString(R.string.store_shelf_new_books, added));
        deleteView.setVisibility(item.enabled ? View.VISIBLE : View.GONE);
    }

    private String stateText(ItemRecord item) {
        switch (item.owner.pageCount) {
            case 0:
                return itemView.getContext().getString(R.string.store_shelf_not_downloaded);
            case 1:
                return itemView.getContext().getString(R.string.store_shelf_downloading, item.owner.duration);
            case 3:
                return itemView.getContext().getString(R.string.store_shelf_paused);
            case 4:
                return itemView.getContext().getString(R.string.store_shelf_installing);
            default:
                return "";
        }
    }
}
