/*
 * Pages through one large cover per Section: each page is inflated from a layout, sized from
 * HomeLayoutSizes, and wired so taps on both the cover image and the action button come back to
 * this adapter's onClick. bindItem stores the Section, and on the cover its action kind, as view
 * tags. The click path reads these tags back to choose between a purchase through the
 * PageListener, a PageListener callback, or opening the book via BookLauncher. hideAction and
 * freeFlag are read from the user's role once, in the constructor, so a later role change needs a
 * new adapter.
 */
package com.bravano.vvportal.animation.pager;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.qianhuaz.app.R;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.helper.ScreenHelper;
import com.bravano.vvportal.helper2.BookLauncher;
import com.bravano.vvportal.image.ImageUtil;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.model.PeriodGoods;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.util.BookViewUtils;
import com.bravano.vvportal.util.ItemTypes;
import com.bravano.vvportal.util.UserTypeUtil;

import java.util.ArrayList;

public class BigCoverPagerAdapter extends PagerAdapter implements View.OnClickListener {
    private final LayoutInflater inflater;
    private final ArrayList<Section> items;
    /**
     * Supplies the block height and the cover height and width that layoutCover reads for every
     * page it lays out.
     */
    private final HomeLayoutSizes listener;
    private boolean allowAction;
    private PageListener presenter;

    public BigCoverPagerAdapter(Activity activity, HomeLayoutSizes listener, ArrayList<Section> data, PageListener presenter) {
        inflater = LayoutInflater.from(activity);
        this.mActivity = activity;
        this.listener = listener;
        this.presenter = presenter;

        hideAction = UserTypeUtil.isRole3Or5();
        freeFlag = UserTypeUtil.isRole1OrRole4();

        // A non-null list is kept by reference, not copied, so setItems later clears and refills
        // the caller's own list.
        if (data == null) {
            items = new ArrayList<>();
        } else {
            items = data;
        }

        allowAction = true;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes ViewPager destroy and re-create every page on
        // notifyDataSetChanged, so a refreshed list is always rebound instead of showing stale
        // covers.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Section item = items.get(position);
        View bigCover = inflater.inflate(R.layout.layout_big_cover, container, false);
        bindItem(bigCover, item);
        container.addView(bigCover);
        return bigCover;
    }

    private void bindItem(View bigCover, Section item) {
        ImageView btnAction = bigCover.findViewById(R.id.btn_big_cover_action);
        NetworkImageView imgCover = bigCover.findViewById(R.id.iv_big_cover);
        View rlCard = bigCover.findViewById(R.id.rl_big_cover_card);

        layoutCover(item, imgCover, rlCard, bigCover);

        String coverURL = ImageUtil.buildItemUrl(item);
        ImageUtil.loadNetworkImageWithDefault(imgCover, coverURL, item.columns);

        // The Section is attached to both clickable views so the click handlers can recover it
        // from the view alone, without tracking positions.
        btnAction.setTag(R.id.book_set_goods_obj, item);
        imgCover.setTag(R.id.book_set_goods_obj, item);

        // INVISIBLE rather than GONE keeps the button's space in the layout when the role hides
        // the action.
        if (hideAction) {
            btnAction.setVisibility(View.INVISIBLE);
        } else {
            btnAction.setVisibility(View.VISIBLE);
        }

        // The action kind returned by BookViewUtils is stored on the cover view; handleCoverClick
        // and handleActionTap both switch on this tag.
        int actionTag = BookViewUtils.setActionButton(freeFlag, item, btnAction, hideAction);
        imgCover.setTag(R.id.book_set_action_free_type, actionTag);

        btnAction.setOnClickListener(this);
        imgCover.setOnClickListener(this);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * A null or empty list still clears the adapter and notifies, leaving zero pages.
     */
    public void setItems(ArrayList<Section> list) {
        items.clear();
        if (list == null || list.isEmpty()) {
            notifyDataSetChanged();
            return;
        }
        items.addAll(list);

        allowAction = true;
        for (Section item : list) {
            if (!ItemTypes.isTypeFour(item.columns)) {
                allowAction = false;
                break;
            }
        }
        notifyDataSetChanged();
    }

    private void layoutCover(Section item, NetworkImageView imgCover, View rlCard, View bigCover) {
        int size = listener.bigCoverItemHeight;
        int bookSize = listener.bigCoverItemWidth;

        RelativeLayout.LayoutParams paramsCard = (RelativeLayout.LayoutParams) rlCard.getLayoutParams();
        ViewGroup.LayoutParams paramsBigCover = bigCover.getLayoutParams();
        ViewGroup.LayoutParams paramsCover = imgCover.getLayoutParams();

        // The page root's height is set on its existing layout params, truncating the block height
        // to whole pixels.
        int outSize = (int) listener.bigCoverBlockHeight;
        paramsBigCover.height = outSize;

        boolean flag = ItemTypes.isTypeFour(item.columns);

        // Type-four items use the item height for both sides, giving a square cover. For example,
        // height 300 and width 220 give a 300 by 300 cover for type four, and 220 wide by 300 tall
        // for any other type.
        paramsCover.height = size;
        paramsCover.width = flag ? size : bookSize;

        // Type-four cards are centred vertically in the block; for every other type the rule is
        // removed, so the card keeps the position the layout otherwise gives it.
        if (flag) {
            paramsCard.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            paramsCard.removeRule(RelativeLayout.CENTER_VERTICAL);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Reads back the tags bindItem stored; getGridType combines the action kind with item.rows. A
     * result of 0 starts a purchase, 1 calls the presenter's onDataLoaded, and any other value
     * opens the book with item.type and item.columns.
     */
    public void handleCoverClick(View obj) {
        Section item = (Section) obj.getTag(R.id.book_set_goods_obj);
        int actionTag = (int) obj.getTag(R.id.book_set_action_free_type);
        if (item != null) {
            int type = BookViewUtils.getGridType(actionTag, item.rows);
            switch (type) {
                case 0:
                    buyGoods(item);
                    break;
                case 1:
                    openBookAction();
                    break;
                default:
                    BookLauncher.getInstance().openBook(mActivity, item.type, item.columns);
                    break;
            }
        }
    }

    private void openBookAction() {
        presenter.onDataLoaded();
    }

    private void buyGoods(Section item) {
        // Field mapping for the purchase call: item.type becomes the goods id, item.columns the
        // goods type and item.status the pay type; the series title is always empty here.
        int goodsId = item.type;
        int goodsType = item.columns;
        String coverUrl = item.cover;
        String goodsUrl = item.url;
        String goodsTitle = item.title;
        int payType = item.status;
        String sumDescription = item.summary;
        ArrayList<PeriodGoods> goodsDescription = item.items;
        String author = item.author;
        String seriesTitle = "";
        presenter.onBookListUpdated(goodsId, 1, goodsType, coverUrl, goodsUrl, goodsTitle, payType, sumDescription, goodsDescription, author, seriesTitle);
    }

    @Override
    public void onClick(View view) {
        // Taps that arrive while ScreenHelper reports the throttle are dropped before any tag is
        // read.
        if (ScreenHelper.isLongClickThrottled()) return;
        switch (view.getId()) {
            case R.id.iv_big_cover:
                handleCoverClick(view);
                break;
            case R.id.btn_big_cover_action:
                handleActionTap(view);
            default:
                break;
        }
    }

    /**
     * Switches directly on the action-kind tag of the tapped view: 0 defers to the cover logic, 1
     * calls onDataLoaded, 2 buys straight away, and any other value does nothing.
     */
    private void handleActionTap(View view) {
        int actionTag = (int) view.getTag(R.id.book_set_action_free_type);
        switch (actionTag) {
            case 0:
                handleCoverClick(view);
                break;
            case 1:
                openBookAction();
                break;
            case 2:
                purchaseFromTag(view);
                break;
            default:
                break;
        }
    }

    /**
     * A view that carries no Section tag is ignored.
     */
    private void purchaseFromTag(View obj) {
        Section item = (Section) obj.getTag(R.id.book_set_goods_obj);
        if (item != null) {
            buyGoods(item);
        }
    }

    private Activity mActivity;
    private boolean hideAction;
    private boolean freeFlag;
}
