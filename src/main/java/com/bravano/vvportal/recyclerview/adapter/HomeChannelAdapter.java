/*
 * Shows one of three lists, chosen once at construction. In category mode it shows Group
 * categories, in banner mode CacheEntry banners, and otherwise Series channel items. Banners and
 * channel items are bound alongside a titles list read at the same position. Category rows pick
 * their holder from the application-wide category type, while every other row uses a
 * NormalBannerHolder.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.listener.ActionListener;
import com.bravano.vvportal.listener.ItemOpenListener;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.microlib.model.CacheEntry;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Group;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.recyclerview.viewholder.CategoryImgHolder;
import com.bravano.vvportal.recyclerview.viewholder.CategoryListHolder;
import com.bravano.vvportal.recyclerview.viewholder.ChannelNoneHolder;
import com.bravano.vvportal.recyclerview.viewholder.NormalBannerHolder;

import java.util.ArrayList;

public class HomeChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final HomeLayoutSizes clickListener;

    private final PageListener downloadManager;

    private final ActionListener categoryListener;

    private final ItemOpenListener userManager;

    private final LayoutInflater inflater;

    /**
     * These flags are final, so the active list and the holder kinds never change for an instance.
     */
    private final boolean isTablet, categoryMode, bannerMode;

    private Channel bookSet;

    private ArrayList<Series> channelItems;

    private ArrayList<String> titles;

    private ArrayList<Group> categories;

    private ArrayList<CacheEntry> bannerItems;

    /**
     * Forwarded to each NormalBannerHolder. It is not used for the item count.
     */
    private int columnCount;

    public HomeChannelAdapter(Context context, Channel bookSet, ArrayList<Series> channelItems, ArrayList<String> titles, ArrayList<Group> categories, ArrayList<CacheEntry> bannerItems, boolean bannerMode,
                              PageListener dm, ActionListener categoryListener, ItemOpenListener openManager,
                              boolean tablet, boolean categoryMode, HomeLayoutSizes listener, int size) {
        columnCount = size;
        this.bookSet = bookSet;
        clickListener = listener;
        downloadManager = dm;
        this.categoryListener = categoryListener;
        userManager = openManager;
        isTablet = tablet;
        this.categoryMode = categoryMode;
        inflater = LayoutInflater.from(context);
        this.bannerMode = bannerMode;
        // Category mode stores only the categories, so titles, bannerItems and channelItems stay
        // null in that mode.
        if (categoryMode) {
            if (categories == null) {
                this.categories = new ArrayList<>();
            } else {
                this.categories = categories;
            }
        } else {
            // A null list is replaced by an empty one, so the count becomes 0 instead of reading
            // null.
            if (bannerMode) {
                if (bannerItems == null) {
                    this.bannerItems = new ArrayList<>();
                } else {
                    this.bannerItems = bannerItems;
                }
            } else {
                if (channelItems == null) {
                    this.channelItems = new ArrayList<>();
                } else {
                    this.channelItems = channelItems;
                }
            }

            // Titles are read at the same position as the banner or channel item, so they must
            // have at least as many entries as that list.
            if (titles == null) {
                this.titles = new ArrayList<>();
            } else {
                this.titles = titles;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts only the list for the active mode. Category mode takes precedence over banner
        // mode.
        if (categoryMode) {
            return categories == null ? 0 : categories.size();
        } else {
            if (bannerMode) {
                return bannerItems == null ? 0 : bannerItems.size();
            } else {
                return channelItems == null ? 0 : channelItems.size();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // An empty category list gives -1, which leads to the none holder. Outside category mode
        // the view type is always -1.
        if (categoryMode && categories != null) {
            // every category item uses the application-wide category view type
            return categories.isEmpty() ? -1 : VVPApplication.instance.appInfo.categoryType;
        }

        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (categoryMode) {
            // Type 2 gives the image holder and type 1 gives the list holder. Any other value,
            // including -1, gives the empty-channel holder. Outside category mode the view type is
            // ignored.
            if (viewType == 2) {
                v = inflater.inflate(R.layout.holder_category_img, parent, false);
                return new CategoryImgHolder(v, clickListener, categoryListener);
            } else if (viewType == 1) {
                v = inflater.inflate(R.layout.holder_category_list, parent, false);
                return new CategoryListHolder(v, inflater, userManager);
            } else {
                v = inflater.inflate(R.layout.holder_channel_none, parent, false);
                return new ChannelNoneHolder(v);
            }
        } else {
            v = inflater.inflate(R.layout.item_normal_banner, parent, false);
            return new NormalBannerHolder(v, isTablet, downloadManager, clickListener, columnCount, bannerMode);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Banner rows pass a null Series and channel rows pass a null CacheEntry, so the holder
        // can tell the two sources apart.
        if (holder instanceof NormalBannerHolder) {
            if (bannerMode) {
                if (bannerItems == null || titles == null) {
                    return;
                }
                ((NormalBannerHolder) holder).bind(position, bookSet, null, titles.get(position), bannerItems.get(position));
            } else {
                if (channelItems == null || titles == null) {
                    return;
                }
                ((NormalBannerHolder) holder).bind(position, bookSet, channelItems.get(position), titles.get(position), null);
            }
        } else if (holder instanceof CategoryImgHolder) {
            // ChannelNoneHolder has no branch here, so it is never bound.
            if (categories != null) {
                ((CategoryImgHolder) holder).bind(position, categories.get(position), bookSet);
            }
        } else if (holder instanceof CategoryListHolder) {
            if (categories != null) {
                ((CategoryListHolder) holder).bind(categories.get(position), bookSet);
            }
        }
    }
}
