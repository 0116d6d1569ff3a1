/*
 * Static helpers that size, label, show and hide Android views for book lists, book details and
 * the shelf. Layout helpers read DisplayUtils (pad or phone, landscape or portrait) and
 * per-channel dp values, then turn them into pixel widths, margins and span counts. Text helpers
 * read fields from Catalog, Section, BookData and PeriodGoods, format them with string resources,
 * and set each target view to VISIBLE, INVISIBLE or GONE. Some methods chain: setActionButton maps
 * section fields through getItemViewType before it picks an icon, and updateBookInfoViews runs six
 * private field setters and reports whether all of them hid their views. The class keeps no state
 * of its own; it reads VVPApplication.instance for resources, theme and member.
 */
package com.bravano.vvportal.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.qianhuaz.app.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BookSetActivity;
import com.bravano.vvportal.animation.FixedDurationScroller;
import com.bravano.vvportal.animation.TwoSegmentInterpolator;
import com.bravano.vvportal.config.DisplayUtils;
import com.bravano.vvportal.customview.ChannelTitleBar;
import com.bravano.vvportal.database.BookShelfLoader;
import com.bravano.vvportal.helper.TextUtil;
import com.bravano.vvportal.image.ImageUtil;
import com.bravano.vvportal.model.BaseItem;
import com.bravano.vvportal.model.BookData;
import com.bravano.vvportal.model.Catalog;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.PeriodGoods;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.multimedia.media.MultimediaItem;
import com.bravano.vvportal.multimedia.media.TrackItem;
import com.bravano.vvportal.pay.PayFlow;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Has no fields, so each call reads the current screen size, orientation and application state at
 * the moment it runs.
 */
public final class BookViewUtils {
    /**
     * Parses catalog.note as a byte count and divides it by 1024 twice to get megabytes. For
     * example, "2097152" gives 2.0, and a note that is not a number gives 0.0 instead of throwing.
     */
    private static double getFileSizeMb(Catalog catalog) {
        double size;
        try {
            size = Double.parseDouble(catalog.note);
        } catch (NumberFormatException e) {
            return 0.0;
        }
        return size / 1024.0d / 1024.0d;
    }

    public static float getDefaultBannerWidth() {
        return getBannerWidth(false, 0);
    }

    /**
     * The result is (screen width − paddingHori) × ratio, where the ratio depends on shelf or not
     * and on pad or phone. For a pad in landscape outside the shelf, twice the landscape banner
     * margin is taken off the screen width first. Example: phone, not shelf, 1080 px wide, padding
     * 0 gives 1080 × 0.375 = 405.
     */
    public static float getBannerWidth(boolean isShelf, int paddingHori) {
        float screenWidthRatio;
        if (!isShelf) {
            screenWidthRatio = DisplayUtils.isPad() ? 0.358f : 0.375f;
        } else {
            screenWidthRatio = DisplayUtils.isPad() ? 0.208f : 0.31f;
        }

        int screenWidth;
        if (DisplayUtils.isPad() && DisplayUtils.isLandscape() && !isShelf) {
            screenWidth = DisplayUtils.getScreenWidth() - 2 * VVPApplication.instance.getResources().getDimensionPixelSize(R.dimen.iv_big_banner_margin_pad_land);
        } else {
            screenWidth = DisplayUtils.getScreenWidth();
        }

        screenWidth -= paddingHori;
        return screenWidth * screenWidthRatio;
    }


    /**
     * Returns 0 or 1 only when drmMode is 0 and itemViewType is 2 or 1; every other pair gives 2.
     * For example, (2, 0) gives 0, (1, 0) gives 1 and (1, 5) gives 2.
     */
    public static int getGridType(int itemViewType, int drmMode) {
        if (drmMode == 0) {
            if (itemViewType == 2) {
                return 0;
            } else if (itemViewType == 1) {
                return 1;
            }
        }

        return 2;
    }

    /**
     * Splits the screen into span equal columns, then removes both side margins and both shadows.
     * Example: 1200 / 6 = 200, margin 8, shadow 4 gives 200 − 16 − 8 = 176. Integer division drops
     * any remainder.
     */
    private static int calcItemWidth(int screenWidth, int itemMarginHori, int shadowHori, int span) {
        //每个item的宽度
        return screenWidth / span - itemMarginHori * 2 - shadowHori * 2;
    }

    /**
     * Starts from 1. When the current type is 1 or 2 and the item's rank is above drmMode, the
     * result is 6 for type 1 and 5 for type 2, and kind is not checked. In every other case, kind
     * 12 gives 4. Example: current type 1, rank 3, drmMode 2 gives 6.
     */
    public static int getMediaItemType(int currentItemViewType, MultimediaItem multimediaItem, int drmMode) {
        int itemViewType = 1;

        if (currentItemViewType == 2 || currentItemViewType == 1) {
            if (multimediaItem.rank > drmMode) {
                if (currentItemViewType == 1) {
                    itemViewType = 6;
                } else {
                    itemViewType = 5;
                }
            } else {
                if (multimediaItem.kind == 12) {
                    itemViewType = 4;
                }
            }
        } else {
            if (multimediaItem.kind == 12) {
                itemViewType = 4;
            }
        }

        return itemViewType;
    }

    /**
     * Maps a raw type to 0, 1 or 2. Type 3 gives 2, or 0 when isTry is set. Type 2 gives 1 only
     * when a member exists with type 2 and isTry is false; otherwise it gives 0. Types 1 and 4
     * give 0, and anything else gives 2. The result depends on the global member, so it can change
     * after login.
     */
    public static int getItemViewType(int itemViewType, boolean isTry) {
        if (itemViewType == 3) {
            if (!isTry)
                return 2;
            else
                return 0;
        }

        if (itemViewType == 2) {
            if (VVPApplication.instance.member == null ||
                    VVPApplication.instance.member.type != 2 || isTry)
                return 0;
            return 1;
        } else if (itemViewType == 1 || itemViewType == 4) return 0;

        return 2;
    }

    /**
     * The boolean is passed on as isTry. The mapped type then goes into getGridType, and the int
     * third argument is used there as its drmMode.
     */
    public static int getActionType(int actionType, boolean drmMode, int itemViewType) {
        int item = getItemViewType(actionType, drmMode);
        return getGridType(item, itemViewType);
    }

    /**
     * Picks a channel field by device and orientation: flags for pad landscape, level for pad
     * portrait, offset for phone. The dp value is scaled by screen density and truncated, so 16 ×
     * 2.75 gives 44 px.
     */
    public static int getHorizontalPadding(Channel channel) {
        int paddingP;

        if (DisplayUtils.isPad()) {
            if (DisplayUtils.isLandscape()) {
                paddingP = channel.flags;
            } else {
                paddingP = channel.level;
            }
        } else {
            paddingP = channel.offset;
        }

        return (int) (paddingP * DisplayUtils.getDisplayMetrics2().density);
    }

    /**
     * Returns 2 and hides the cover when either ItemTypes check fails. Otherwise a hidden series
     * gives 0 with the cover hidden, and a shown series gives 2 with the cover visible. INVISIBLE
     * keeps the cover's layout space.
     */
    public static int setCoverVisibility(Series series, ImageView iv) {
        int itemViewType = 2;
        if (!ItemTypes.isTypeThirteenOrSeven(series.type2) ||
                !ItemTypes.isTypeTwoOrThree(series.sellStatus)) {
            iv.setVisibility(View.INVISIBLE);
            return itemViewType;
        }

        if (series.hidden) {
            itemViewType = 0;
            iv.setVisibility(View.INVISIBLE);
        } else
            iv.setVisibility(View.VISIBLE);

        return itemViewType;
    }

    /**
     * section.hidden is passed in as the isTry flag. Visibility is set before the icon: in edit
     * mode the icon is GONE and its image is left alone, but the setter still writes the tag. The
     * tag value is 2 for buy, 1 for login and 0 for read, the same number this method returns.
     */
    public static int setActionButton(boolean isFreeUser, Section section, ImageView mIvActionIc, boolean isEditMode) {
        int type = getItemViewType(section.categoryId, section.hidden);

        mIvActionIc.setVisibility(isEditMode ? View.GONE : View.VISIBLE);

        if (type == 2) {
            setBuyActionIcon(isFreeUser, mIvActionIc, isEditMode);
        } else if (type == 1) {
            setLoginActionIcon(isFreeUser, mIvActionIc, isEditMode);
        } else {
            setReadActionIcon(isFreeUser, mIvActionIc, isEditMode);
        }

        return type;
    }

    /**
     * Uses three columns on a pad in landscape, two on a pad in portrait and one on a phone.
     */
    public static GridLayoutManager createGridLayoutManager(Context ctx) {
        int spanCount;
        if (DisplayUtils.isPad()) {

            if (DisplayUtils.isLandscape()) {
                spanCount = 3;
            } else {
                spanCount = 2;
            }

        } else {
            spanCount = 1;
        }

        return new GridLayoutManager(ctx, spanCount);
    }

    public static String formatTemplate(Context ctx, String original) {
        // Puts original into the s0013 template with String.format.
        return String.format(ctx.getString(R.string.s0013), original);
    }

    public static String formatRelativeTime(Context ctx, long time) {
        return formatRelativeTime(ctx, time, false);
    }

    /**
     * time is in seconds: it is compared with currentTimeMillis / 1000 and multiplied by 1000
     * before it becomes a Date. isDetail picks the second resource of each pair.
     */
    public static String formatRelativeTime(Context ctx, long time, boolean isDetail) {
        String res = "";
        long now = System.currentTimeMillis() / 1000;
        long date;
        // A zero or future timestamp is shown as one unit with the minute templates, so the gap
        // never goes negative.
        if (time == 0 || now <= time) {
            date = 1;
            if (isDetail) {
                res = String.format(ctx.getString(R.string.s0005), date);
            } else {
                res = String.format(ctx.getString(R.string.s0004), date);
            }
            return res;
        }
        date = now - time;

        // Up to an hour, the gap is shown in whole minutes with a minimum of 1, so 90 s gives 1.
        // Up to a day it is shown in hours, so 5400 s gives 5400 / 3600 = 1. Up to two days a
        // fixed string is used.
        if (date <= 60 * 60) {
            date = date / 60;
            if (date == 0) {
                date = 1;
            }

            if (isDetail) {

                res = String.format(ctx.getString(R.string.s0005), date);

            } else {
                res = String.format(ctx.getString(R.string.s0004), date);
            }

        } else if (date <= 60 * 60 * 24) {
            date = date / 60 / 60;
            if (date == 0) {
                date = 1;
            }
            if (isDetail) {
                res = String.format(ctx.getString(R.string.s0007), date);
            } else {
                res = String.format(ctx.getString(R.string.s0006), date);
            }

        } else if (date <= 60 * 60 * 24 * 2) {
            if (isDetail) {
                res = ctx.getString(R.string.s0009);
            } else {
                res = ctx.getString(R.string.s0008);
            }
        } else {
            // For gaps of more than two days, an absolute date is shown, using the pattern from
            // sts_19036 in the default locale.
            SimpleDateFormat format = new SimpleDateFormat(ctx.getString(R.string.sts_19036), Locale.getDefault());
            if (isDetail) {
                res = String.format(ctx.getString(R.string.s0011), format.format(new Date(time * 1000)));
            } else {
                res = String.format(ctx.getString(R.string.s0010), format.format(new Date(time * 1000)));
            }
        }

        return res;
    }

    /**
     * Builds the cover URL from the section and loads it with a default image chosen by columns.
     * It then changes the existing layout params in place: a square of the book width when
     * isTypeFour holds, otherwise book width by book height. Returns the URL it built.
     */
    public static String loadBookCover(Catalog catalogItem, NetworkImageView catalogBookCover, Resources resources) {

        //图片地址
        String coverUrl = ImageUtil.buildItemOriginalUrl(catalogItem.section);
        ImageUtil.loadNetworkImageWithDefault(catalogBookCover, coverUrl, catalogItem.section.columns);

        ViewGroup.LayoutParams lp = catalogBookCover.getLayoutParams();
        int height, width;
        if (ItemTypes.isTypeFour(catalogItem.section.columns)) {
            height = width = resources.getDimensionPixelSize(R.dimen.book_detail_book_width);
        } else {
            height = resources.getDimensionPixelSize(R.dimen.book_detail_book_height);
            width = resources.getDimensionPixelSize(R.dimen.book_detail_book_width);
        }
        lp.height = height;
        lp.width = width;

        catalogBookCover.setVisibility(View.VISIBLE);

        return coverUrl;
    }

    /**
     * Returns one page of list. A full page is returned when (pageIndex + 1) × pageCount fits in
     * the list; otherwise the tail from pageIndex × pageCount is returned. Example with 10 items
     * and 4 per page: page 0 gives items 0–3, page 2 gives items 8–9, and page 3 starts at 12 and
     * gives an empty list.
     */
    public static ArrayList getPageItems(int pageIndex, int pageCount, List list) {
        int listSize = list.size();
        ArrayList retList = new ArrayList();
        if ((pageIndex + 1) * pageCount <= listSize) {
            for (int i = 0; i < pageCount; i++) {
                retList.add(list.get(pageIndex * pageCount + i));
            }
        } else {
            for (int i = pageIndex * pageCount; i < listSize; i++) {
                retList.add(list.get(i));
            }
        }
        return retList;
    }

    /**
     * Only acts when the activity is a BookSetActivity; any other activity is ignored.
     */
    public static void refreshBookSet(Activity ctx) {
        if (ctx instanceof BookSetActivity) {
            ((BookSetActivity) ctx).refresh();
        }
    }

    /**
     * Prefers section.coverUrl when it is not empty and falls back to section.title2.
     */
    public static String getDisplayTitle(Section section) {
        if (TextUtils.isEmpty(section.coverUrl)) {
            return section.title2;
        } else {
            return section.coverUrl;
        }
    }

    public static void setDefaultBackground(View container) {
        container.setBackgroundColor(VVPApplication.instance.theme.backgroundColor);
    }

    /**
     * Picks limit, enabled or pageCount from the channel by device and orientation, then scales it
     * from dp by density. Setting all four margins clears the left, right and bottom ones. The
     * cast needs the view to be laid out by a RecyclerView.
     */
    public static void setTopMargin(View view, Channel channel) {
        int paddingT;

        if (DisplayUtils.isPad()) {

            if (DisplayUtils.isLandscape()) {
                paddingT = channel.limit;
            } else {
                paddingT = channel.enabled;
            }

        } else {
            paddingT = channel.pageCount;
        }

        int paddingT2 = (int) (paddingT * DisplayUtils.getDisplayMetrics2().density);

        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        lp.setMargins(0, paddingT2, 0, 0);
    }

    /**
     * A null flag view is ignored. Type 3 shows the multimedia flag, and any other type makes it
     * INVISIBLE.
     */
    public static void setMultimediaFlag(ImageView flagView, int type) {
        if (flagView != null) {
            if (type == 3) {
                flagView.setVisibility(View.VISIBLE);
                flagView.setImageResource(R.mipmap.book_flag_multimedia);
                return;
            }
            flagView.setVisibility(View.INVISIBLE);
        }
    }

    public static void setTypeLabel(TextView textView, int columns, Resources resources) {
        TextUtil.setTextOrEmpty(textView, resources.getString(ItemTypes.isTypeFour(columns) ? R.string.sts_17001 : R.string.sts_11027));
    }

    public static void setCatalogLabel(TextView textView, Catalog catalogItem, Resources resources) {
        TextUtil.setTextOrEmpty(textView, resources.getString(R.string.sts_11035));
    }

    public static void setTimeLimitText(TextView textView, PeriodGoods periodGoods, Resources resources, int layoutType) {
        // isRent is fixed to false here, so for free goods in layout type 1 the text ends up
        // empty.
        setTimeLimitStatus(false, textView, periodGoods, resources, layoutType);
    }

    public static void setPriceViews(Section section, Resources resources, TextView priceView, TextView labelView) {
        setPriceViews(section, resources, priceView, labelView, false, false, false);
    }

    public static void setPriceViews(Section section, Resources resources, TextView priceView, TextView labelView,
                                     boolean goneIfNoPrice) {
        setPriceViews(section, resources, priceView, labelView, goneIfNoPrice, false, false);
    }

    /**
     * Category 4 hides both views and returns early. Otherwise both are made visible and the label
     * is chosen by category: 1 and 2 use fixed resources, and any other category uses
     * TextUtil.setPriceLabel. Only priceView's visibility changes afterwards. goneIfNoPrice wins
     * over the others, and forceHide matters only when hideIfNoPrice is set and goneIfNoPrice is
     * not. Example: (false, true, true) with a price still gives INVISIBLE.
     */
    public static void setPriceViews(Section section, Resources resources, TextView priceView, TextView labelView,
                                     boolean goneIfNoPrice, boolean hideIfNoPrice, boolean forceHide) {
        if (setVisibilityPair(section.categoryId, priceView, labelView)) {
            return;
        }

        double price = TextUtil.getPrice(section);
        boolean hasPrice;
        if (section.categoryId == 1) {
            TextUtil.setTextOrEmpty(labelView, resources.getString(R.string.sts_13022));
            hasPrice = TextUtil.setPriceText(resources, priceView, price);
        } else if (section.categoryId != 2) {
            TextUtil.setPriceLabel(resources, labelView, price);
            hasPrice = TextUtil.setPriceText(resources, priceView, price);
        } else {
            TextUtil.setTextOrEmpty(labelView, resources.getString(R.string.sts_13018));
            hasPrice = TextUtil.setPriceText(resources, priceView, price);
        }

        int visibility = View.VISIBLE;
        if (goneIfNoPrice) {
            if (!hasPrice) {
                visibility = View.GONE;
            }
        } else if (hideIfNoPrice && (!hasPrice || forceHide)) {
            visibility = View.INVISIBLE;
        }
        priceView.setVisibility(visibility);
    }

    /**
     * Categories 1, 2 and 4 show page text. Category 3 shows page text when drmMode is 0 and the
     * lesson count otherwise. Any other category returns and leaves the view as it was.
     */
    public static void setPageCountText(Catalog catalogItem, int drmMode, Resources resources, TextView textView) {
        if (catalogItem.section.categoryId != 1 && catalogItem.section.categoryId != 4
                && catalogItem.section.categoryId != 2) {
            if (catalogItem.section.categoryId != 3) {
                return;
            }
            if (drmMode != 0) {
                TextUtil.setTextOrEmpty(textView, resources.getString(R.string.sts_11001, catalogItem.material.lessonCount));
                return;
            }
        }
        setPageText(catalogItem, textView, resources);
    }

    private static void setPageText(Catalog catalogItem, TextView textView, Resources resources) {
        // The resource is chosen by isTypeFour and filled with section.width.
        TextUtil.setTextOrEmpty(textView, resources.getString(ItemTypes.isTypeFour(catalogItem.section.columns) ?
                R.string.sts_11003 : R.string.sts_11002, catalogItem.section.width));
    }

    public static void setDescriptionText(BookData book, TextView textView) {
        int visibility;
        // Only extend == 1 shows the summary. Otherwise the view is GONE and keeps whatever text
        // it had.
        if (book.extend == 1) {
            TextUtil.setTextOrEmpty(textView, book.summary);
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        textView.setVisibility(visibility);
    }

    public static void setTrackPadding(TrackItem trackItem, int defaultPadding, int levelOnePadding, int levelTwoPadding, View view) {
        // Only the left padding changes and the other three are reset to 0. Position 2 and
        // position 1 get their own paddings, and any other position gets defaultPadding.
        if (trackItem.position == 2) {
            view.setPadding(levelTwoPadding, 0, 0, 0);
            return;
        }
        if (trackItem.position == 1) {
            view.setPadding(levelOnePadding, 0, 0, 0);
            return;
        }
        view.setPadding(defaultPadding, 0, 0, 0);
    }

    /**
     * Swaps ViewPager's private mScroller by reflection for a FixedDurationScroller built with the
     * given interpolator. The duration is set on the scroller after it is installed. If the field
     * lookup or write fails, the stack trace is printed and the pager keeps its existing scroller.
     */
    public static void setScroller(TwoSegmentInterpolator interpolator, ViewPager viewPager, int duration) {
        try {
            Field mScropField = ViewPager.class.getDeclaredField("mScroller");
            mScropField.setAccessible(true);

            FixedDurationScroller fixedDurationScroller = new FixedDurationScroller(viewPager.getContext(), interpolator);
            mScropField.set(viewPager, fixedDurationScroller);

            fixedDurationScroller.scrollDuration = duration;

        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private static void setLoginActionIcon(boolean isFreeUser, ImageView mIvActionIc, boolean isEditMode) {
        if (!isEditMode) {
            mIvActionIc.setImageResource(isFreeUser ? R.mipmap.btn_book_set_login : R.mipmap.btn_book_set_login_2);
        }
        // Tag 1 matches the login type that setActionButton returns.
        mIvActionIc.setTag(R.id.book_set_action_free_type, 1);
    }

    /**
     * Only the first character of the resource is raised as superscript, so the resource must hold
     * at least one character. When isFree is false the text is cleared.
     */
    public static void setSuperscriptPrice(boolean isFree, TextView textView, Resources resources) {
        if (isFree) {
            SpannableString spannableString = new SpannableString(resources.getString(R.string.sts_13046));
            SuperscriptSpan superscriptSpan = new SuperscriptSpan();
            spannableString.setSpan(superscriptSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString);
        } else {
            textView.setText("");
        }
    }

    /**
     * Start and end times are in seconds. Free goods are hidden unless layoutType is 1, which
     * shows the superscript text. Single-period goods outside layout 0 show the day count. Range
     * goods always stay visible. Goods of any other kind leave the view untouched.
     */
    public static void setTimeLimitStatus(boolean isRent, TextView textView, PeriodGoods periodGoods, Resources resources, int layoutType) {
        String template;

        long now = System.currentTimeMillis() / 1000;

        if (!ItemTypes.isFreeItem(periodGoods)) {
            if (ItemTypes.isOneItem(periodGoods)) {
                if (layoutType != 0) {
                    textView.setVisibility(View.VISIBLE);
                    template = resources.getString(R.string.sts_13041, periodGoods.days);
                    TextUtil.setTextOrEmpty(textView, template);

                    return;
                } else {
                    // In layout 0, goods that have not started yet skip this block and fall
                    // through to INVISIBLE at the end.
                    if (now >= periodGoods.startTime) {
                        textView.setVisibility(View.VISIBLE);

                        if (now <= periodGoods.endTime) {
                            // Days left as a float. Example: 176400 s left gives 2.04, which
                            // becomes 2 days. A gap over 7 days shows the end date instead.
                            float delta = (periodGoods.endTime - now) * 1.0f / 86400;
                            if (delta > 7) {
                                SimpleDateFormat sdf = new SimpleDateFormat(resources.getString(R.string.sts_19033), Locale.getDefault());
                                template = resources.getString(R.string.sts_13042, sdf.format(new Date(periodGoods.endTime * 1000L)));

                            } else {
                                int day = (int) delta;
                                // Less than one day left gives 0 after truncation, which is raised
                                // to 1, so 3600 s shows as 1 day.
                                if (day == 0) {
                                    day = 1;
                                }
                                template = resources.getString(R.string.sts_13054, String.valueOf(day));
                            }
                        } else {
                            template = resources.getString(R.string.sts_13044);
                        }
                        TextUtil.setTextOrEmpty(textView, template);
                        return;
                    }
                }
            } else if (ItemTypes.isTwoItem(periodGoods)) {
                // The range text is built first. Before the start it gets one suffix and during
                // the range another. After the end it is replaced by the ended string. Layout 1
                // keeps the plain range in all three cases.
                SimpleDateFormat sdf = new SimpleDateFormat(resources.getString(R.string.sts_19033), Locale.getDefault());
                String start = sdf.format(new Date(periodGoods.startTime * 1000L));
                String end = sdf.format(new Date(periodGoods.endTime * 1000L));

                template = resources.getString(R.string.sts_13052, start, end);

                if (now < periodGoods.startTime) {
                    textView.setVisibility(View.VISIBLE);
                    if (layoutType != 1) {
                        template += resources.getString(R.string.sts_13055);
                    }
                } else if (now >= periodGoods.startTime && now <= periodGoods.endTime) {
                    textView.setVisibility(View.VISIBLE);
                    if (layoutType != 1) {
                        template += resources.getString(R.string.sts_13056);
                    }
                } else {
                    textView.setVisibility(View.VISIBLE);
                    if (layoutType != 1) {
                        template = resources.getString(R.string.sts_13044);
                    }
                }

                TextUtil.setTextOrEmpty(textView, template);
                return;
            } else {
                return;
            }
        } else {
            if (layoutType != 1) {
                textView.setVisibility(View.INVISIBLE);
                return;
            } else {
                textView.setVisibility(View.VISIBLE);
                setSuperscriptPrice(isRent, textView, resources);
                return;
            }
        }

        // Reached only for single-period goods in layout 0 whose start time is still in the
        // future.
        textView.setVisibility(View.INVISIBLE);
    }

    /**
     * Returning true tells the caller to stop. For category 4 both views are left INVISIBLE; for
     * any other category both are VISIBLE.
     */
    private static boolean setVisibilityPair(int bookType, TextView writer, TextView price) {
        if (bookType == 4) {
            writer.setVisibility(View.INVISIBLE);
            price.setVisibility(View.INVISIBLE);
            return true;
        }
        writer.setVisibility(View.VISIBLE);
        price.setVisibility(View.VISIBLE);
        return false;
    }

    public static boolean setTitleBar(int itemViewType, String str1, String str2, ChannelTitleBar titleBar) {
        return setTitleBar(itemViewType, str1, str2, titleBar, false);
    }

    /**
     * Only type 2 passes strings on, and empty or literal "null" strings become null. Returns true
     * for type 2 even when both titles end up null. Unlike updateTitleBar, it never changes the
     * bar's visibility.
     */
    public static boolean setTitleBar(int itemViewType, String str1, String str2, ChannelTitleBar titleBar, boolean immediately) {
        boolean res = false;

        if (itemViewType == 2) {
            String title = !TextUtils.isEmpty(str1) && !str1.equals("null") ? str1 : null;
            String secondary = !TextUtils.isEmpty(str2) && !str2.equals("null") ? str2 : null;

            titleBar.setTitles(title, secondary, immediately);
            res = true;
        } else {
            titleBar.setTitles(null, null, immediately);
        }

        return res;
    }

    /**
     * All six setters run before the test, so every view is updated even when an earlier one is
     * already visible. Returns true only when all six ended up not visible.
     */
    public static boolean updateBookInfoViews(TextView itemPurchaseLimit, TextView itemPriceLine, TextView itemPrice,
                                              TextView itemAuthor, TextView itemLabel, TextView itemActionText,
                                              Catalog catalogItem, Resources resources) {
        boolean author = setAuthorText(itemAuthor, catalogItem, resources);
        boolean labels = setTagsText(itemLabel, catalogItem, resources);
        boolean mb = setPriceText(itemPrice, catalogItem, resources);
        boolean width = setPurchaseText(itemPurchaseLimit, catalogItem, resources);
        boolean expireDate = setExpireText(itemPriceLine, catalogItem, resources);
        boolean right = updateTimeLimit(itemActionText, catalogItem.section, resources);
        boolean isAllHide = true;

        if (author || labels || mb || width || expireDate || right) {
            isAllHide = false;
        }

        return isAllHide;
    }

    /**
     * Uses the default order that PayFlow finds among the section's items, shown with layout type
     * 2. The result is read back from the view. For goods that setTimeLimitStatus leaves
     * untouched, it reports whatever visibility the view already had.
     */
    private static boolean updateTimeLimit(TextView mTvActionText, BaseItem section, Resources resources) {
        PeriodGoods goods = PayFlow.findDefaultOrder(section.items);

        if (goods != null) {
            BookViewUtils.setTimeLimitText(mTvActionText, goods, resources, 2);

        } else {
            mTvActionText.setVisibility(View.INVISIBLE);
        }

        return mTvActionText.getVisibility() == View.VISIBLE;
    }

    // stores the book type derived from the drm state; true only for state 0
    private static boolean updateBookType(Section section, int drmState) {
        // Changes the section passed in. State 0 stores 1, the same as state 1. Any other state
        // leaves pageCount unchanged and returns false.
        if (drmState == 4) {
            section.pageCount = 4;
        } else if (drmState == 1) {
            section.pageCount = 1;
        } else if (drmState == 3) {
            section.pageCount = 3;
        } else if (drmState == 0) {
            section.pageCount = 1;
            return true;
        } else if (drmState == 2) {
            section.pageCount = 2;
        }

        return false;
    }

    /**
     * Shows the view only when the list has more than size elements, so size 0 needs one item and
     * size 3 needs four. A null list counts as too short. remove chooses GONE over INVISIBLE.
     */
    public static boolean setVisibleIfNotEmpty(List list, View view, int size, boolean remove) {
        boolean res;
        if (list == null || list.isEmpty() || list.size() <= size) {
            view.setVisibility(remove ? View.GONE : View.INVISIBLE);
            res = false;
        } else {
            view.setVisibility(View.VISIBLE);
            res = true;
        }
        return res;
    }

    public static int[] calcBookLayout(int itemWidth, int itemHeight, int shadowVerti, int shadowHori, int itemDeleteSize, int itemMarginTop, int itemMarginHori, int itemMoreHori, int screenWidth, double ratio) {

        int span;
        int sideMargin;

        // Pads use a side margin of 40 and span 6 in landscape or 5 in portrait; phones use 20 and
        // span 4.
        if (DisplayUtils.isPad()) {
            sideMargin = 40;
            if (DisplayUtils.isLandscape()) {
                span = 6;
            } else {
                span = 5;
            }
        } else {
            span = 4;
            sideMargin = 20;
        }

        // When the screen is wider than span items, the inputs come back unchanged in the same
        // order as the recomputed array.
        if (screenWidth > itemWidth * span) {
            return new int[]{itemWidth, itemHeight, shadowVerti, shadowHori, itemDeleteSize, itemMarginTop};
        }

        //每个item的宽度
        itemWidth = (screenWidth - sideMargin) / span;
        itemHeight = (int) (itemWidth * ratio);
        shadowHori = itemHeight - itemMarginHori;
        shadowVerti = (int) (shadowHori / ratio);
        itemMarginTop = itemHeight - itemMoreHori;
        itemDeleteSize = (int) (itemMarginTop / ratio);

        return new int[]{itemWidth, itemHeight, shadowVerti, shadowHori, itemDeleteSize, itemMarginTop};
    }

    /**
     * Returns null when the id map is missing, the page id is not mapped, the book list is empty,
     * or updateBookType reports state 0. Otherwise it returns BookShelfLoader's progress. The
     * mapped book's pageCount is written before any of this is decided.
     */
    public static int[] getPageLayout(Series series, int pageId, int drmMode, int totalPageNum) {
        if (series.bookIdIndexMap == null) return null;

        Integer position = series.bookIdIndexMap.get(pageId);
        if (position != null) {
            int index = position;
            if (series.bookList.isEmpty()) return null;

            if (BookViewUtils.updateBookType(series.bookList.get(index), drmMode)) {
                return null;
            }

            return BookShelfLoader.getInstance().computeProgress(series, totalPageNum);
        }
        return null;
    }

    /**
     * Type 2 with at least one usable title shows the bar. Other types clear the titles. Both
     * those cases and type 2 with no titles end with the bar GONE.
     */
    public static void updateTitleBar(int itemViewType, String str1, String str2, ChannelTitleBar titleBar, boolean immediately) {
        if (itemViewType == 2) {
            String title = !TextUtils.isEmpty(str1) && !str1.equals("null") ? str1 : null;
            String secondary = !TextUtils.isEmpty(str2) && !str2.equals("null") ? str2 : null;

            if (title != null || secondary != null) {
                titleBar.setVisibility(View.VISIBLE);
                titleBar.setTitles(title, secondary, immediately);
                return;
            }
        } else {
            titleBar.setTitles(null, null, immediately);
        }
        titleBar.setVisibility(View.GONE);
    }

    public static void resetBookSet(Activity ctx) {
        if (ctx instanceof BookSetActivity) {
            ((BookSetActivity) ctx).reset();
        }
    }

    /**
     * The cast needs RecyclerView layout params; all four margins are set to 0.
     */
    public static void resetMargins(View view) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        lp.setMargins(0, 0, 0, 0);
    }

    public static void setActionText(TextView actionText, Catalog catalogItem, Resources resources) {
        TextUtil.setTextOrEmpty(actionText, resources.getString(ItemTypes.isTypeFour(catalogItem.section.columns) ? R.string.sts_11015 : R.string.sts_11016));
    }

    public static void setDateText(BookData book, TextView writer) {
        SimpleDateFormat sdf;
        Date date;
        String string;
        // startTime and endTime are passed straight to Date, so they are treated as milliseconds.
        // Service type 6 shows only the start. Other types show "start - end", or only the start
        // when the two times are equal.
        if (book.serviceType == 6) {
            sdf = createDateFormat();
            date = new Date(book.startTime);
            string = sdf.format(date);
        } else {  //展示时间段
            sdf = createDateFormat();
            if (book.startTime != book.endTime)
                string = sdf.format(new Date(book.startTime)) + " - " + sdf.format(new Date(book.endTime));
            else {
                date = new Date(book.startTime);
                string = sdf.format(date);
            }
        }
        TextUtil.setTextOrEmpty(writer, string);
    }

    private static void setBuyActionIcon(boolean isFreeUser, ImageView mIvActionIc, boolean isEditMode) {
        if (!isEditMode) {
            mIvActionIc.setImageResource(isFreeUser ? R.mipmap.btn_book_set_buy : R.mipmap.btn_book_set_buy_2);
        }
        mIvActionIc.setTag(R.id.book_set_action_free_type, 2);
    }

    /**
     * totalWidth is one item plus both margins and both shadows. When the screen cannot fit 6 of
     * them (pad landscape), 4 (pad portrait) or 3 (phone), the width is shrunk with calcItemWidth.
     * Example on a phone: screen 1000, margin 10, shadow 5, item 320 gives total 350, and 1050 ≥
     * 1000, so the item becomes 333 − 20 − 10 = 303 and the height 393.
     */
    public static int[] getBookLayoutSizes() {
        int shadowYOffset = VVPApplication.instance.getResources().getDimensionPixelSize(R.dimen.card_shadow_vertical);
        int shadowXOffset = VVPApplication.instance.getResources().getDimensionPixelSize(R.dimen.card_shadow_horizontal);

        int deleteSize = VVPApplication.instance.getResources().getDimensionPixelSize(R.dimen.bs_book_btn_delete_size);
        int marginTop = VVPApplication.instance.getResources().getDimensionPixelSize(R.dimen.bs_item_layout_margin_t);
        int itemWidth = (int) VVPApplication.instance.getResources().getDimension(R.dimen.bs_book_bg_width);

        //item width including shadows and margins
        int itemMargin = (int) VVPApplication.instance.getResources().getDimension(R.dimen.bs_item_layout_margin_h);
        int totalWidth = itemMargin * 2 + itemWidth + shadowXOffset * 2;

        int screenWidth = DisplayUtils.getScreenWidth();
        if (DisplayUtils.isPad()) {
            if (DisplayUtils.isLandscape()) {
                if (screenWidth <= totalWidth * 6) {
                    //每个item的宽度
                    itemWidth = calcItemWidth(screenWidth, itemMargin, shadowXOffset, 6);
                }
            } else {
                if (screenWidth <= totalWidth * 4) {
                    //每个item的宽度
                    itemWidth = calcItemWidth(screenWidth, itemMargin, shadowXOffset, 4);
                }
            }
        } else {
            if (screenWidth <= totalWidth * 3) {
                //每个item的宽度
                itemWidth = calcItemWidth(screenWidth, itemMargin, shadowXOffset, 3);
            }
        }

        int itemHeight = (int) (itemWidth * 1.3);
        // The outer size adds both shadows and the delete button to the width, and both shadows
        // and the top margin to the height. Array order: width, height, shadow y, shadow x, outer
        // width, outer height.
        int itemWidthN = itemWidth + shadowXOffset * 2 + deleteSize;
        int itemHeightN = itemHeight + shadowYOffset * 2 + marginTop;

        return new int[]{itemWidth, itemHeight, shadowYOffset, shadowXOffset, itemWidthN, itemHeightN};
    }

    /**
     * Returns a new instance on each call because SimpleDateFormat is not thread-safe.
     */
    private static SimpleDateFormat createDateFormat() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
    }

    private static void setReadActionIcon(boolean isFreeUser, ImageView mIvActionIc, boolean isEditMode) {
        if (!isEditMode) {
            mIvActionIc.setImageResource(isFreeUser ? R.mipmap.btn_book_set_read : R.mipmap.btn_book_set_read_2);
        }
        // Tag 0 matches the read type that setActionButton returns.
        mIvActionIc.setTag(R.id.book_set_action_free_type, 0);
    }

    private static boolean setTagsText(TextView itemLabel, Catalog catalogItem, Resources resources) {
        boolean res;

        // The prefix resource and the label are joined. The first three characters get the item
        // text color and the rest are blue, so the joined text must be at least three characters
        // long.
        if (!TextUtils.isEmpty(catalogItem.label)) {
            itemLabel.setVisibility(View.VISIBLE);

            String tag = resources.getString(R.string.sts_11007) + catalogItem.label;
            SpannableString spannableString = new SpannableString(tag);
            ForegroundColorSpan foregroundColorSpan1 = new ForegroundColorSpan(resources.getColor(R.color.book_detail_book_item_text));
            ForegroundColorSpan foregroundColorSpan2 = new ForegroundColorSpan(resources.getColor(R.color.blue));
            spannableString.setSpan(foregroundColorSpan1, 0, 3, 0);
            spannableString.setSpan(foregroundColorSpan2, 3, tag.length(), 0);
            itemLabel.setText(spannableString);

            res = true;

        } else {
            itemLabel.setVisibility(View.GONE);

            res = false;
        }

        return res;
    }

    private static boolean setAuthorText(TextView itemAuthor, Catalog catalogItem, Resources resources) {
        boolean res;
        // Visible only when description2 is not empty. Returns whether the view was shown.
        if (!TextUtils.isEmpty(catalogItem.section.description2)) {
            itemAuthor.setVisibility(View.VISIBLE);

            String writer = resources.getString(R.string.sts_11005, catalogItem.section.description2);
            TextUtil.setTextOrEmpty(itemAuthor, writer);

            res = true;

        } else {
            itemAuthor.setVisibility(View.GONE);

            res = false;
        }

        return res;
    }

    private static boolean setExpireText(TextView itemPriceLine, Catalog catalogItem, Resources resources) {
        boolean res;

        // An empty header hides the line; otherwise it is shown through the sts_11020 template.
        if (TextUtils.isEmpty(catalogItem.header)) {
            itemPriceLine.setVisibility(View.GONE);

            res = false;

        } else {
            itemPriceLine.setVisibility(View.VISIBLE);
            String version = resources.getString(R.string.sts_11020, catalogItem.header);
            TextUtil.setTextOrEmpty(itemPriceLine, version);

            res = true;
        }

        return res;
    }

    private static boolean setPriceText(TextView itemPrice, Catalog catalogItem, Resources resources) {
        boolean res;
        // Shows catalog.note as megabytes with two decimals, so "1572864" gives "1.50". A note
        // that is not a number still shows "0.00". The template is chosen by isZeroOrOne.
        if (!TextUtils.isEmpty(catalogItem.note)) {
            itemPrice.setVisibility(View.VISIBLE);

            String size = new DecimalFormat("0.00").format(getFileSizeMb(catalogItem));
            String price = resources.getString(ItemTypes.isZeroOrOne(catalogItem.section.columns) ?
                    R.string.sts_11021 : R.string.sts_11030, size);
            TextUtil.setTextOrEmpty(itemPrice, price);

            res = true;
        } else {
            itemPrice.setVisibility(View.GONE);
            res = false;
        }

        return res;
    }

    private static boolean setPurchaseText(TextView itemPurchaseLimit, Catalog catalogItem, Resources resources) {
        boolean res;

        String width = "";
        // Type zero needs a nonzero width, and type one needs a weight of at least 1000, divided
        // by 1000 for display. Type four always uses width. Any other column type leaves the text
        // empty, and the view becomes GONE.
        if (ItemTypes.isTypeZero(catalogItem.section.columns) && catalogItem.section.width != 0) {
            width = resources.getString(R.string.sts_11024, catalogItem.section.width);
        } else if (ItemTypes.isTypeOne(catalogItem.section.columns) && catalogItem.weight >= 1000) {
            width = resources.getString(R.string.sts_11028, catalogItem.weight / 1000);
        } else if (ItemTypes.isTypeFour(catalogItem.section.columns)) {
            width = resources.getString(R.string.sts_11033, catalogItem.section.width);
        } else if (ItemTypes.isTypeEleven(catalogItem.section.columns)) {
        }


        if (!TextUtils.isEmpty(width)) {
            TextUtil.setTextOrEmpty(itemPurchaseLimit, width);
            itemPurchaseLimit.setVisibility(View.VISIBLE);
            res = true;
        } else {
            itemPurchaseLimit.setVisibility(View.GONE);
            res = false;
        }

        return res;
    }
}
