package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.listener.ProgressListener;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;

/**
 * A channel row that pages through its items. ChannelAdapter starts a row when it comes on screen and
 * stops it when it leaves (rows that page by themselves run only meanwhile), and releases it with the page.
 * The page a row shows is kept by the host through ProgressListener.onProgressChanged(page, row position)
 * and handed back to bindData as savedPage.
 */
public abstract class ChannelBaseHolder extends RecyclerView.ViewHolder {

    public ChannelBaseHolder(View itemView) {
        super(itemView);
    }

    public abstract void bindData(int position, Channel channel, Integer savedPage);

    public void start() {
    }

    public void stop() {
    }

    public void release() {
        stop();
    }

    /** Reports the row's page to the host on every page change. */
    protected void keepPage(ViewPager pager, ProgressListener listener) {
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                if (listener != null) {
                    listener.onProgressChanged(page, getAdapterPosition());
                }
            }
        });
    }

    /** Shows the saved page once the pager has its pages. */
    protected static void restorePage(ViewPager pager, Integer savedPage) {
        int page = savedPage == null ? 0 : savedPage;
        int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        pager.setCurrentItem(page < count ? page : 0, false);
    }

    /** The channel's first series (most rows show the items of one series), or null. */
    public static Series firstSeries(Channel channel) {
        return channel.sections == null || channel.sections.isEmpty() ? null : channel.sections.get(0);
    }

    /** The file-server URL of a path the server sends (series and category covers). */
    public static String fileUrl(String path) {
        if (TextUtils.isEmpty(path) || path.startsWith("http")) return path;
        return VVPApplication.instance.appInfo.fileBaseUrl + "/" + path;
    }
}
