package com.bravano.vvportal.recyclerview.viewholder;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.listener.BookSelectListener;
import com.bravano.vvportal.listener.ItemOpenListener;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.recyclerview.adapter.BannerSliderAdapter;
import com.bravano.vvportal.util.BookViewUtils;

/**
 * Channel type 4: a slider of the first series' books (at most 8), one slide at a time; while the row is
 * on screen it moves on to the next slide every few seconds.
 */
public class SliderHolder extends ChannelBaseHolder {

    static final long SLIDE_INTERVAL = 4000;

    private final RecyclerView slider;
    private final LinearLayoutManager layoutManager;
    private final BannerSliderAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    private final Runnable nextSlide = new Runnable() {
        @Override
        public void run() {
            int count = adapter.getItemCount();
            if (count > 1) {
                int current = layoutManager.findFirstVisibleItemPosition();
                slider.smoothScrollToPosition(current < 0 ? 0 : (current + 1) % count);
            }
            handler.postDelayed(this, SLIDE_INTERVAL);
        }
    };

    public SliderHolder(View itemView, HomeLayoutSizes sizes, BookSelectListener selectListener, ItemOpenListener openListener) {
        super(itemView);
        slider = itemView.findViewById(R.id.rv_channel_slider);
        layoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        slider.setLayoutManager(layoutManager);
        adapter = new BannerSliderAdapter(itemView.getContext(), sizes);
        adapter.setListener(selectListener);
        slider.setAdapter(adapter);
        new PagerSnapHelper().attachToRecyclerView(slider);
    }

    public void bindData(Channel channel) {
        BookViewUtils.setTopMargin(itemView, channel);
        Series series = firstSeries(channel);
        adapter.setSlides(series == null ? null : series.bookList);
    }

    @Override
    public void bindData(int position, Channel channel, Integer savedPage) {
        bindData(channel);
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(nextSlide, SLIDE_INTERVAL);
        }
    }

    @Override
    public void stop() {
        running = false;
        handler.removeCallbacks(nextSlide);
    }
}
