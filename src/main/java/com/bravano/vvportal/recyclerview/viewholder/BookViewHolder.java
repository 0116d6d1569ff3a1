package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.helper.TextUtil;
import com.bravano.vvportal.image.ImageUtil;
import com.bravano.vvportal.listener.DownloadListener;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.util.ItemTypes;

/** A book of a book grid (search results, more books, a series): cover, name and author; a tap hands it on. */
public class BookViewHolder extends RecyclerView.ViewHolder {

    private final NetworkImageView coverView;
    private final TextView nameView;
    private final TextView authorView;
    private final int width;
    private final int height;
    private DownloadListener listener;

    public BookViewHolder(View itemView, int width, int height) {
        super(itemView);
        this.width = width;
        this.height = height;
        coverView = itemView.findViewById(R.id.iv_more_book_cover);
        nameView = itemView.findViewById(R.id.tv_more_book_name);
        authorView = itemView.findViewById(R.id.tv_more_book_author);
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void bind(int position, Section book) {
        ViewGroup.LayoutParams lp = coverView.getLayoutParams();
        lp.width = width;
        lp.height = ItemTypes.isTypeFour(book.columns) ? width : height;
        coverView.setLayoutParams(lp);
        ImageUtil.loadNetworkImageWithDefault(coverView, ImageUtil.buildItemUrl(book), book.columns);
        TextUtil.setItemText(nameView, book);
        TextUtil.setTextOrEmpty(authorView, book.author);
        itemView.setOnClickListener(v -> {
            if (listener != null) listener.onBookDownloaded(book);
        });
    }
}
