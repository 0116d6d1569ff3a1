/*
 * Turns a list of Channel rows into RecyclerView cells, with one holder class per channel type.
 * getItemViewType maps each position to a code: -1 when empty, 1001/1002 for book-package pages on
 * role-4 devices in BookSetActivity, 1401/1402 for type 14 by depth, otherwise the channel type.
 * onCreateViewHolder maps codes to factory methods, and onBindViewHolder dispatches on the
 * holder's class. ChannelBaseHolder instances are started on attach and stopped on detach, and the
 * attached ones are tracked so the host can start, stop or release them together. The latest
 * image-mode search holder is kept so search results arriving later can be pushed into it.
 */
package com.bravano.vvportal.recyclerview.adapter.base;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.activity.BookSetActivity;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.listener.ActionListener;
import com.bravano.vvportal.listener.BookSelectListener;
import com.bravano.vvportal.listener.ItemActionListener;
import com.bravano.vvportal.listener.ItemOpenListener;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.listener.ProgressListener;
import com.bravano.vvportal.microlib.model.PageInfo;
import com.bravano.vvportal.microlib.page.ChannelSearchImgHolder;
import com.bravano.vvportal.microlib.page.ChannelSearchSearchHolder;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.recyclerview.viewholder.BigBookHolder;
import com.bravano.vvportal.recyclerview.viewholder.BigCoverHolder;
import com.bravano.vvportal.recyclerview.viewholder.BigHolder;
import com.bravano.vvportal.recyclerview.viewholder.BookPackageContentHolder;
import com.bravano.vvportal.recyclerview.viewholder.BookPackageCoverHolder;
import com.bravano.vvportal.recyclerview.viewholder.ChannelBaseHolder;
import com.bravano.vvportal.recyclerview.viewholder.ChannelCardHolder;
import com.bravano.vvportal.recyclerview.viewholder.ChannelItemHolder;
import com.bravano.vvportal.recyclerview.viewholder.ChannelNoneHolder;
import com.bravano.vvportal.recyclerview.viewholder.ChannelNormalHolder;
import com.bravano.vvportal.recyclerview.viewholder.ChannelSpecialColumnHolder;
import com.bravano.vvportal.recyclerview.viewholder.ChannelTextHolder;
import com.bravano.vvportal.recyclerview.viewholder.ImgListGridHolder;
import com.bravano.vvportal.recyclerview.viewholder.ImgListHolder;
import com.bravano.vvportal.recyclerview.viewholder.ImgListLeftHolder;
import com.bravano.vvportal.recyclerview.viewholder.ImgListRightHolder;
import com.bravano.vvportal.recyclerview.viewholder.JournalHolder;
import com.bravano.vvportal.recyclerview.viewholder.MicroHolder;
import com.bravano.vvportal.recyclerview.viewholder.NewsHolder;
import com.bravano.vvportal.recyclerview.viewholder.NormalSmallBookHolder;
import com.bravano.vvportal.recyclerview.viewholder.NormalSmallCoverHolder;
import com.bravano.vvportal.recyclerview.viewholder.RecEqualHolder;
import com.bravano.vvportal.recyclerview.viewholder.RecSeparateHolder;
import com.bravano.vvportal.recyclerview.viewholder.SliderHolder;
import com.bravano.vvportal.util.UserTypeUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts empty and nothing in this class adds to it. getItems exposes the live list. When it
     * is empty, a single placeholder row is shown.
     */
    protected final ArrayList<Channel> items;
    /**
     * Keyed by adapter position. The value for a position is passed to the holders' bindData as
     * the extra type argument, and is 0 when the position has no entry.
     */
    protected final SparseIntArray itemTypes;

    /**
     * This and the two listeners below are handed to holders when the holders are created. They
     * must therefore be set before those rows are first created, or the earlier holders keep null.
     */
    private ItemOpenListener clickListener;
    private BookSelectListener slideListener;
    private BookPackageCoverHolder.BookPackageCallback bookPackageListener;

    protected final Activity activity;
    protected final LayoutInflater inflater;
    /**
     * Built from the activity's resources and shared by most holder types.
     */
    protected final HomeLayoutSizes imageLoader;

    /**
     * Holds the ChannelBaseHolder instances currently attached to the window, added in
     * onViewAttachedToWindow and removed in onViewDetachedFromWindow.
     */
    private final ArrayList<ChannelBaseHolder> visibleHolders;

    /**
     * Read once in the constructor from UserTypeUtil.isRole4(). It switches BookSetActivity pages
     * to the book-package layouts.
     */
    private final boolean isTablet;
    protected final PageListener dataSource;

    private ActionListener itemListener;
    private ItemActionListener selectListener;
    private final ProgressListener actionListener;

    private final int columnCount;

    /**
     * The most recently created holder for view type 9901. Each new 9901 holder replaces it.
     */
    private RecyclerView.ViewHolder searchHolder;
    // the search channel's results, for a search row bound after they came
    private List<PageInfo> searchResults;
    /**
     * These four values go to holder constructors only at creation: showNames to the normal, big
     * and micro holders, and the search values to ChannelSearchImgHolder.
     */
    private final boolean showNames;
    private String searchKeyword;
    private int searchMode;
    private String searchLabel;

    /**
     * The clickPos argument is stored as selectListener, which is used by the news and journal
     * holders. The selectPos argument is stored as itemListener, which is used by the normal small
     * holders.
     */
    public ChannelAdapter(Activity activity, ProgressListener actionListener, PageListener dataSource,
                          ItemActionListener clickPos, ActionListener selectPos, SparseIntArray itemTypes,
                          int columnCount, int mode, String label, String keyword, boolean showNames) {
        this.showNames = showNames;
        searchKeyword = keyword;
        searchMode = mode;
        searchLabel = label;
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        imageLoader = new HomeLayoutSizes(activity.getResources());
        items = new ArrayList<>();
        this.itemTypes = itemTypes;
        this.dataSource = dataSource;
        this.columnCount = columnCount;
        isTablet = UserTypeUtil.isRole4();
        visibleHolders = new ArrayList<>();
        this.actionListener = actionListener;
        selectListener = clickPos;
        itemListener = selectPos;
    }

    private RecyclerView.ViewHolder createNoneHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.holder_channel_none, parent, false);
        return new ChannelNoneHolder(view);
    }

    private RecyclerView.ViewHolder createSearchHolder(ViewGroup parent, boolean imgMode) {
        if (imgMode) {
            View view = inflater.inflate(R.layout.holder_channel_search_img, parent, false);
            return new ChannelSearchImgHolder(view, searchMode, searchLabel,searchKeyword);
        } else {
            View view = inflater.inflate(R.layout.holder_channel_search_search, parent, false);
            return new ChannelSearchSearchHolder(view);
        }
    }

    private RecyclerView.ViewHolder createImgListHolder(ViewGroup parent, boolean hasIcon, boolean left) {
        View view = inflater.inflate(R.layout.holder_channel_img_list, parent, false);
        // The nested ternary picks a holder from the two flags. As traced from onCreateViewHolder:
        // type 6 (no icon, left) gives ImgListGridHolder, type 7 gives ImgListHolder, type 8
        // (icon, left) gives ImgListLeftHolder, and type 9 gives ImgListRightHolder.
        return hasIcon ? left ? new ImgListLeftHolder(view, activity, imageLoader, actionListener, dataSource) : new ImgListRightHolder(view, activity, imageLoader, actionListener, dataSource) : left ? new ImgListGridHolder(view, activity, imageLoader, actionListener, dataSource) : new ImgListHolder(view, activity, imageLoader, actionListener, dataSource);
    }

    private RecyclerView.ViewHolder createBookPackageCoverHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.holder_channel_book_package_cover, parent, false);
        // bookPackageListener is captured here, so setBookPackageListener must run before the
        // cover row is created.
        return new BookPackageCoverHolder(view, dataSource, imageLoader, bookPackageListener);
    }

    private RecyclerView.ViewHolder createSpecialColumnHolder(ViewGroup parent, boolean detail) {
        View view = inflater.inflate(R.layout.holder_channel_special_column, parent, false);
        return new ChannelSpecialColumnHolder(view, activity, detail);
    }

    private RecyclerView.ViewHolder createNormalSmallHolder(ViewGroup parent, boolean book, boolean cover) {
        View view = inflater.inflate(R.layout.holder_channel_normal_small, parent, false);
        // The cover flag is checked first, so type 16 gives NormalSmallCoverHolder, which receives
        // no showNames. Otherwise type 2 gives NormalSmallBookHolder and type 3 gives
        // ChannelNormalHolder.
        if (cover) {
            return new NormalSmallCoverHolder(view, activity, imageLoader, actionListener, dataSource, itemListener, clickListener, columnCount);
        }
        return book ? new NormalSmallBookHolder(view, activity, imageLoader, actionListener, dataSource, itemListener, clickListener, columnCount, showNames) : new ChannelNormalHolder(view, activity, imageLoader, actionListener, dataSource, itemListener, clickListener, columnCount, showNames);
    }

    private RecyclerView.ViewHolder createBookPackageContentHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.holder_channel_book_package_content, parent, false);
        return new BookPackageContentHolder(view, activity, actionListener, dataSource, imageLoader);
    }

    private RecyclerView.ViewHolder createBigHolder(ViewGroup parent, boolean isBook) {
        View view = inflater.inflate(R.layout.holder_channel_big, parent, false);
        // Type 12 passes isBook = true and gets BigBookHolder. Type 1 gets BigHolder.
        return isBook ? new BigBookHolder(view, activity, imageLoader, actionListener, dataSource, columnCount, showNames) : new BigHolder(view, activity, imageLoader, actionListener, dataSource, columnCount, showNames);
    }

    private RecyclerView.ViewHolder createBigCoverHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.holder_channel_big_cover, parent, false);
        return new BigCoverHolder(view, activity, actionListener, dataSource, imageLoader);
    }

    private RecyclerView.ViewHolder createRecHolder(ViewGroup parent, boolean separate) {
        // Separate is true for view type 1401, the type 14 rows whose depth is 0 or 1.
        if (separate) {
            View view = inflater.inflate(R.layout.holder_channel_rec_separate, parent, false);
            return new RecSeparateHolder(view, imageLoader, dataSource, columnCount);
        } else {
            View view = inflater.inflate(R.layout.holder_channel_rec_equal, parent, false);
            return new RecEqualHolder(view, imageLoader, dataSource, columnCount);
        }
    }

    private RecyclerView.ViewHolder createSliderHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.holder_channel_slider, parent, false);
        return new SliderHolder(view, imageLoader, slideListener, clickListener);
    }

    /**
     * Only depth 0 or 1 counts as a list. Any other depth, negative values included, returns
     * false.
     */
    public static boolean isListType(int depth) {
        return depth == 1 || depth == 0;
    }

    private RecyclerView.ViewHolder createMicroHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.holder_channel_micro, parent, false);
        return new MicroHolder(view, activity, imageLoader, actionListener, dataSource, columnCount, showNames);
    }

    private RecyclerView.ViewHolder createNewsHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.holder_channel_news, parent, false);
        return new NewsHolder(view, imageLoader, selectListener);
    }

    private RecyclerView.ViewHolder createJournalHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.holder_channel_journal, parent, false);
        return new JournalHolder(view, columnCount, activity, selectListener, actionListener, dataSource, imageLoader);
    }

    @Override
    public int getItemCount() {
        int count = items.size();
        // Never returns 0: an empty list still reports one row, which becomes the placeholder.
        return count == 0 ? 1 : count;
    }

    @Override
    public int getItemViewType(int position) {
        // 无数据时显示空布局
        if (items.size() == 0) {
            // -1 has no case in onCreateViewHolder, so it falls to the default branch and creates
            // the none holder.
            return -1;
        }
        // 书包页面：0 显示封面，其他显示内容
        if (isTablet && activity instanceof BookSetActivity) {
            // This branch runs before the channel is read, so every position on such a page gets
            // the same type. pageType 0 gives 1002 (cover), and any other value gives 1001
            // (content).
            return ((BookSetActivity) activity).pageType == 0 ? 1002 : 1001;
        }
        Channel channel = getItem(position);
        int type = channel.type;
        // 推荐频道按层级分为两种布局
        if (type == 14) return isListType(channel.depth) ? 1401 : 1402;
        // Other channel types are used directly as the view type. A type with no matching case
        // falls to the default and shows the none holder.
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                return createBigHolder(parent, false);
            case 12:
                return createBigHolder(parent, true);
            case 5:
                return createBigCoverHolder(parent);
            case 6:
                return createImgListHolder(parent, false, true);
            case 7:
                return createImgListHolder(parent, false, false);
            case 8:
                return createImgListHolder(parent, true, true);
            case 9:
                return createImgListHolder(parent, true, false);
            case 1401:
                return createRecHolder(parent, true);
            case 1402:
                return createRecHolder(parent, false);
            case 4:
                return createSliderHolder(parent);
            case 3:
                return createNormalSmallHolder(parent, false, false);
            case 2:
                return createNormalSmallHolder(parent, true, false);
            case 16:
                return createNormalSmallHolder(parent, false, true);
            case 1001:
                return createBookPackageContentHolder(parent);
            case 1002:
                return createBookPackageCoverHolder(parent);
            case 20:
                return createSpecialColumnHolder(parent, false);
            case 21:
                return createSpecialColumnHolder(parent, true);
            case 15:
                return createJournalHolder(parent);
            case 13:
                return createNewsHolder(parent);
            case 11:
                return createMicroHolder(parent);
            case 9901:
                // Keeps a reference so setSearchResults can reach this holder after it has been
                // bound.
                searchHolder = createSearchHolder(parent,true);
                return searchHolder;
            case 9902:
                return createSearchHolder(parent,false);
            default:
                // Covers -1 (no data) and every code not listed above.
                return createNoneHolder(parent);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // 空布局
        if (holder instanceof ChannelNoneHolder) {
            ((ChannelNoneHolder)holder).bind();
            return;
        }
        Channel channel = items.get(position);
        // SparseIntArray.get returns 0 for a position with no entry, and the value is then boxed.
        Integer type = itemTypes.get(position);
        // The first matching instanceof wins. Reordering these branches can change which bindData
        // a holder receives when its class matches more than one of the checked types.
        if (holder instanceof BigCoverHolder) {
            BigCoverHolder vh = (BigCoverHolder) holder;
            vh.bindData(position, channel, type);
        } else if (holder instanceof ChannelItemHolder) {
            ChannelItemHolder vh = (ChannelItemHolder) holder;
            vh.bindData(position, channel, type);
        } else if (holder instanceof BookPackageContentHolder) {
            BookPackageContentHolder vh = (BookPackageContentHolder) holder;
            vh.bindData(position, channel, type);
        } else if (holder instanceof BookPackageCoverHolder) {
            BookPackageCoverHolder vh = (BookPackageCoverHolder) holder;
            vh.bindData(channel);
        } else if (holder instanceof SliderHolder) {
            SliderHolder vh = (SliderHolder) holder;
            vh.bindData(channel);
        } else if (holder instanceof ChannelTextHolder) {
            ChannelTextHolder vh = (ChannelTextHolder) holder;
            vh.bindData(position, channel);
        } else if (holder instanceof NewsHolder) {
            NewsHolder vh = (NewsHolder) holder;
            vh.bindData(position, channel);
        } else if (holder instanceof JournalHolder) {
            JournalHolder vh = (JournalHolder) holder;
            vh.bindData(position, channel, type);
        } else if (holder instanceof ChannelBaseHolder) {
            ChannelBaseHolder vh = (ChannelBaseHolder) holder;
            vh.bindData(position, channel, type);
        } else if (holder instanceof ChannelCardHolder) {
            ChannelCardHolder vh = (ChannelCardHolder) holder;
            vh.bindData(position, channel, type);
        } else if (holder instanceof MicroHolder){
            MicroHolder vh = (MicroHolder) holder;
            vh.bindData(position, channel, type);
        } else if (holder instanceof ChannelSpecialColumnHolder) {
            ChannelSpecialColumnHolder vh = (ChannelSpecialColumnHolder) holder;
            vh.bindData(position,channel);
        } else if (holder instanceof ChannelSearchImgHolder){
            ChannelSearchImgHolder vh = (ChannelSearchImgHolder) holder;
            vh.bindData(channel);
            // Applies results that were set before this row was bound, so a late-bound search row
            // still shows them.
            if (searchResults != null) vh.setResults(searchResults);
        } else if (holder instanceof ChannelSearchSearchHolder){
            ChannelSearchSearchHolder vh = (ChannelSearchSearchHolder) holder;
            vh.bindData(channel);
        }
    }

    protected void setListeners(ItemOpenListener clickListener, BookSelectListener slideListener) {
        this.clickListener = clickListener;
        this.slideListener = slideListener;
    }

    protected void setBookPackageListener(BookPackageCoverHolder.BookPackageCallback listener) {
        bookPackageListener = listener;
    }

    /**
     * The results are stored even when null, so a search row bound later picks up whatever value
     * was last set. Only non-null results are pushed straight into an existing search holder.
     */
    public void setSearchResults(List<PageInfo> results) {
        // 设置搜索结果
        searchResults = results;
        if (results != null && searchHolder != null) {
            if(searchHolder instanceof ChannelSearchImgHolder) {
                ((ChannelSearchImgHolder) searchHolder).setResults(results);
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Only ChannelBaseHolder subclasses are started and tracked. Other holder types are
        // ignored here and in the detach handler.
        if (holder instanceof ChannelBaseHolder) {
            ChannelBaseHolder baseHolder = (ChannelBaseHolder) holder;
            baseHolder.start();
            visibleHolders.add(baseHolder);
        }
    }

    protected Channel getItem(int position) {
        return items.get(position);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof ChannelBaseHolder) {
            ChannelBaseHolder baseHolder = (ChannelBaseHolder) holder;
            baseHolder.stop();
            // Stopping on detach keeps off-screen holders inactive, and removing it keeps
            // visibleHolders limited to attached holders.
            visibleHolders.remove(baseHolder);
        }
    }

    public List<Channel> getItems() {
        return items;
    }

    public void startHolders() {
        // Restarts only the holders currently attached, leaving recycled or detached ones
        // untouched.
        for (ChannelBaseHolder holder : visibleHolders) {
            if (holder != null) {
                holder.start();
            }
        }
    }

    public void stopHolders() {
        // Stops every attached holder without removing it, so startHolders can resume the same
        // set.
        for (ChannelBaseHolder holder : visibleHolders) {
            if (holder != null) {
                holder.stop();
            }
        }
    }

    public void releaseHolders() {
        // Releases and then forgets every tracked holder. Holders attached afterwards are tracked
        // again by onViewAttachedToWindow.
        for (ChannelBaseHolder holder : visibleHolders) {
            if (holder != null) {
                holder.release();
            }
        }
        visibleHolders.clear();
    }

    public int getDataCount(){
        // Unlike getItemCount, this returns the real number of channels, so it is 0 when the
        // placeholder row is shown.
        return items.size();
    }
}
