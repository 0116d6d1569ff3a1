package com.bravano.vvportal.microlib.page;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.customview.FlowLayout;
import com.bravano.vvportal.helper.FontSizeCalculator;
import com.bravano.vvportal.helper2.BookDataHelper;
import com.bravano.vvportal.microlib.event.CacheSource;
import com.bravano.vvportal.microlib.model.CacheKey;
import com.bravano.vvportal.microlib.model.PageInfo;
import com.bravano.vvportal.model.Channel;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * The search channel of a micro library with its picture: a search box and the hot words (mode 0).
 * Tapping the box posts CacheSource(component), tapping a word posts CacheSource(word).
 */
public class ChannelSearchImgHolder extends RecyclerView.ViewHolder {

    private final int mode;
    private final String label;
    private final String keyword;

    private final NetworkImageView ivImage;
    private final TextView tvSearchBox;
    private final FlowLayout flHotWords;

    private CacheKey component;

    public ChannelSearchImgHolder(View itemView, int mode, String label, String keyword) {
        super(itemView);
        this.mode = mode;
        this.label = label;
        this.keyword = keyword;
        ivImage = itemView.findViewById(R.id.iv_channel_search_img);
        tvSearchBox = itemView.findViewById(R.id.tv_channel_search_box);
        flHotWords = itemView.findViewById(R.id.fl_channel_search_hot);
        tvSearchBox.setOnClickListener(v -> EventBus.getDefault().post(new CacheSource(component)));
    }

    public void bindData(Channel channel) {
        component = FontSizeCalculator.isNotEmpty(channel.componentList) ? channel.componentList.get(0) : null;
        if (!TextUtils.isEmpty(keyword)) {
            tvSearchBox.setText(keyword);
        } else {
            tvSearchBox.setHint(!TextUtils.isEmpty(label) ? label : component != null ? component.componentPlaceHolder : null);
        }
        if (!TextUtils.isEmpty(channel.label)) {
            ivImage.setImageUrl(VVPApplication.instance.appInfo.fileBaseUrl + "/" + channel.label, VVPApplication.instance.imageLoader);
        }
    }

    public void setResults(List<PageInfo> results) {
        if (mode != 0) {
            flHotWords.setVisibility(View.GONE);
            return;
        }
        BookDataHelper.bindHistoryTags(results, flHotWords,
                v -> EventBus.getDefault().post(new CacheSource(((PageInfo) v.getTag()).word)));
    }
}
