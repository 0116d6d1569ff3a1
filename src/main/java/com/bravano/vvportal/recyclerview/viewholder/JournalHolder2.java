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
import com.bravano.vvportal.transfer.BookHolder;
import com.bravano.vvportal.util.BookViewUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * A journal issue on its page: the daily cover (else the item's picture), title, date and summary. A tap
 * posts the issue (BookHolder) for the host to open.
 */
public class JournalHolder2 extends RecyclerView.ViewHolder {

    private final BookData journal;
    private final NetworkImageView coverView;
    private final TextView titleView;
    private final TextView dateView;
    private final TextView summaryView;

    public JournalHolder2(View itemView, HomeLayoutSizes sizes, BookData journal, ItemActionListener actionListener) {
        super(itemView);
        this.journal = journal;
        coverView = itemView.findViewById(R.id.iv_journal_cover);
        titleView = itemView.findViewById(R.id.tv_journal_title);
        dateView = itemView.findViewById(R.id.tv_journal_date);
        summaryView = itemView.findViewById(R.id.tv_journal_summary);
        ViewGroup.LayoutParams lp = coverView.getLayoutParams();
        lp.width = sizes.journalContentWidth;
        lp.height = sizes.journalCoverHeight;
    }

    public void bind(int position, int pagerPosition) {
        String cover = TextUtils.isEmpty(journal.journalImgUrl) ? journal.imageUrl : journal.journalImgUrl;
        ImageUtil.loadNetworkImage(coverView, ChannelBaseHolder.fileUrl(cover));
        titleView.setText(journal.title);
        BookViewUtils.setDateText(journal, dateView);
        BookViewUtils.setDescriptionText(journal, summaryView);
        itemView.setOnClickListener(v -> EventBus.getDefault().post(new BookHolder(journal)));
    }
}
