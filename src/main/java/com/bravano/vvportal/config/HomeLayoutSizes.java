/*
 * Computes pixel sizes, span counts and margins for the home screen layouts and exposes them as
 * public fields. The constructor first takes screen width, height, content height and the tablet
 * and landscape flags from DisplayUtils, then loads the shared shadow and margin dimensions. It
 * then runs a fixed chain of init methods, each filling one group of fields from dimension
 * resources and those values. Span and column counts must exist before list, banner and package
 * sizes are divided by them. Big-cover and package fields are filled only for the role checks in
 * the constructor and otherwise stay zero.
 */
package com.bravano.vvportal.config;

import android.content.res.Resources;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.util.BookViewUtils;
import com.bravano.vvportal.util.UserTypeUtil;

import java.io.Serializable;

public class HomeLayoutSizes implements Serializable {

    /**
     * Screen values are copied once at construction, so the sizes do not follow later rotation or
     * resizing unless a new instance is built.
     */
    private final int screenWidth;
    private int screenHeight;
    private final boolean isLand;
    private int contentHeight;
    // 是否平板
    private boolean isPad;

    public final int channelBotSize;
    public final int channelBotSizeSmall;
    public final int indicatorDefMarginTop;
    public final int indicatorSmallMarginTop;
    public final int cardShadowVertical, cardShadowHorizontal;
    public final int globalMarginH;
    public final int globalMarginHSubtractShadow, globalMarginVSubtractShadow;

    // 图片列表item
    public int bigListSpanCount, smallListSpanCount;
    public int bigListItemWidth, bigListItemHeight, smallListItemWidth, smallListItemHeight;

    // banner 各种宽度间隔高度
    public int bigImgSpanCount, smallImgSpanCount, normalSpanCount, smallSpanCount;
    public int tvBigImgTextMarginBottom, tvSmallImgTextMarginBottom;
    public int tvBigImgNameMargin, tvSmallImgNameMargin;
    public int tvBigImgIntroMargin, tvSmallImgIntroMargin;
    public int ivBigImgW, ivBigImgH, ivBigImgWShadow, ivBigImgHShadow;
    public int ivSmallImgW, ivSmallImgH, ivSmallImgWShadow, ivSmallImgHShadow;
    // 大列表padding
    public int vpBigListPadding, vpSmallListPadding;
    // 大列表item间隔
    public int bannerBigListDividerReverse, bannerSmallListDividerReverse;

    public int rightMargin;
    public int leftMargin, rightMarginLarge, leftMarginLarge;
    public int bannerPaddingStart;

    public int sliderHeight, sliderWidth;
    public int sliderHeightShadow, sliderWidthShadow;

    public int normalItemWidth;
    public int normalItemHeight;

    public int smallItemWidth;
    public int smallItemHeight;

    public int vpBannerSmallPadding;

    public int bannerNormalDividerReverse;
    public int bannerSmallDividerReverse;

    public int packageItemWidth;
    public int packageItemHeight;
    public int columnCount;
    public int gridCellCount;
    public float packageItemMargin;

    public int ivRecLeftWidth;
    public int ivRecLeftHeight;
    public int ivRecRightWidth;
    public int ivRecRightHeight;

    public int ivRecLeftHeightShadow;

    public int newsListHeight;

    public int ivNewsCoverWidth, ivNewsCoverHeight;
    public int ivNewsCoverMargin;
    public int ivNewsCoverMarginBottom;
    public int newsCoverWidth;

    public int journalWidth;
    public int journalContentWidth;
    public int journalCoverHeight;

    public int ivMicroSizeSmall5;
    public int ivMicroSizeBig4;
    public int ivMicroSizeBig5;
    public int microSpacing4;
    public int microSpacingBig4;
    public int microSpacing5;

    public int bigCoverItemWidth, bigCoverItemHeight;
    public float bigCoverBlockHeight;

    /**
     * Package rows per grid. initSpanCounts fixes it at 2, and it is used both for the landscape
     * tablet package height and for gridCellCount.
     */
    private int spanFactor;


    /**
     * The shared final dimensions are read first because initMargins and initBannerSizes use
     * globalMarginH and several later steps subtract the card shadows. initSpanCounts must run
     * before initListSizes, initBannerSizes and initPackageLayout, which divide by its counts.
     */
    public HomeLayoutSizes(Resources resource) {
        boolean isRole1 = UserTypeUtil.isRole1();
        boolean isRole4 = UserTypeUtil.isRole4();
        screenWidth = DisplayUtils.getScreenWidth();
        screenHeight = DisplayUtils.getScreenHeight();
        contentHeight = DisplayUtils.getContentHeight();
        isPad = DisplayUtils.isPad();
        isLand = DisplayUtils.isLandscape();

        channelBotSize = resource.getDimensionPixelSize(R.dimen.channel_bot_size);
        channelBotSizeSmall = resource.getDimensionPixelSize(R.dimen.channel_bot_size_small);

        indicatorDefMarginTop = resource.getDimensionPixelSize(R.dimen.indicator_def_margin_t);
        indicatorSmallMarginTop = resource.getDimensionPixelSize(R.dimen.indicator_small_margin_t);

        cardShadowVertical = resource.getDimensionPixelSize(R.dimen.card_shadow_vertical);
        cardShadowHorizontal = resource.getDimensionPixelSize(R.dimen.card_shadow_horizontal);

        globalMarginH = resource.getDimensionPixelSize(R.dimen.global_margin_h);
        globalMarginHSubtractShadow = resource.getDimensionPixelSize(R.dimen.global_margin_h_subtract_shadow);
        globalMarginVSubtractShadow = resource.getDimensionPixelSize(R.dimen.global_margin_v_subtract_shadow);

        initSpanCounts(resource);
        initRecLayout(resource);
        initMargins();
        initSliderSizes(resource);
        initBigImgSizes(resource);
        initListSizes(resource);
        initBannerSizes(resource);
        initNewsLayout(resource);
        initMediaPhoneTexts(resource);
        initMicroLayout(resource);
        // Only these two roles get big-cover sizes, and only isRole4 also gets package sizes
        // through initBigCoverLayout.
        if (isRole1 || isRole4) {
            initBigCoverLayout(resource, isRole4);
        }
    }

    /**
     * Each margin is the BookViewUtils banner width result truncated to int. The boolean picks
     * left (true) or right (false), and the large variants pass twice globalMarginH as the second
     * argument.
     */
    private void initMargins() {
        leftMargin = (int) BookViewUtils.getBannerWidth(true, 0);
        leftMarginLarge = (int) BookViewUtils.getBannerWidth(true, 2 * globalMarginH);
        rightMargin = (int) BookViewUtils.getBannerWidth(false, 0);
        rightMarginLarge = (int) BookViewUtils.getBannerWidth(false, 2 * globalMarginH);
    }

    private void initMicroLayout(Resources resource) {
        ivMicroSizeBig4 = resource.getDimensionPixelSize(R.dimen.iv_micro_size_big_4);
        ivMicroSizeBig5 = resource.getDimensionPixelSize(R.dimen.iv_micro_size_big_5);
        ivMicroSizeSmall5 = resource.getDimensionPixelSize(R.dimen.iv_micro_size_small_5);

        int tvMicroW = resource.getDimensionPixelSize(R.dimen.tv_micro_w);
        int marginBig4 = resource.getDimensionPixelSize(R.dimen.micro_req_margin_big_4);
        int marginBig5 = resource.getDimensionPixelSize(R.dimen.micro_req_margin_big_5);
        int marginSmall5 = resource.getDimensionPixelSize(R.dimen.micro_req_margin_small_5);
        // Each difference is the requested margin minus half of how far the text width exceeds the
        // icon width. For example, margin 20, text 60 and icon 40 give 20 - 10 = 10.
        int marginDiffBig4 = marginBig4 - (tvMicroW - ivMicroSizeBig4) / 2;
        int marginDiffBig5 = marginBig5 - (tvMicroW - ivMicroSizeBig5) / 2;
        int marginDiffSmall5 = marginSmall5 - (tvMicroW - ivMicroSizeSmall5) / 2;

        // Spreads the screen width left after the text columns and both edge margins across the
        // gaps: 5 columns share 4 gaps and 4 columns share 3. For example, (1080 - 5*150 - 2*15) /
        // 4 = 75, and integer division drops any remainder.
        microSpacing4 = (screenWidth - tvMicroW * 5 - marginDiffSmall5 * 2) / 4;
        microSpacing5 = (screenWidth - tvMicroW * 4 - marginDiffBig4 * 2) / 3;
        microSpacingBig4 = (screenWidth - tvMicroW * 5 - marginDiffBig5 * 2) / 4;
    }

    /**
     * 大封面包裹
     */
    private void initPackageLayout(Resources resource, float indicatorMarginB, float indicatorMarginT, float indicatorDiameter, float btnActionWidth) {
        // Derives the package cover size from the package_book height-to-width ratio. The
        // indicator sizes and action button width come from initBigCoverLayout, and columnCount
        // and spanFactor come from initSpanCounts.
        float innerHeight = resource.getDimension(R.dimen.package_book_height);
        float innerWidthSrc = resource.getDimension(R.dimen.package_book_width);
        float tvHeight = resource.getDimension(R.dimen.package_text_height);
        float tvMarginT = resource.getDimension(R.dimen.package_text_margin_t);
        // Height per unit width: width times this gives height, and height divided by it gives
        // width.
        float innerHeightSrc = innerHeight / innerWidthSrc;
        float btnActionMarginRight = resource.getDimension(R.dimen.btn_action_book_package_margin_r);
        float sectionMarginH = resource.getDimension(R.dimen.package_group_margin_h);
        float marginHorizontal = resource.getDimension(R.dimen.package_item_margin_horizontal);
        float marginVertical = resource.getDimension(R.dimen.package_item_margin_vertical);
        float wPackage, hPackage;
        if (isPad) {
            if (isLand) {
                // Landscape tablets fit spanFactor rows into the content height. They first remove
                // the indicator block above and below, plus each row's vertical margin, label,
                // label margin and shadows, then get the width from the ratio.
                hPackage = (contentHeight - 2 * (indicatorMarginB + indicatorDiameter + indicatorMarginT) - spanFactor * (marginVertical + tvHeight + tvMarginT + 2 * cardShadowVertical)) / spanFactor;
                wPackage = hPackage / innerHeightSrc;
            } else {
                // Portrait tablets split the screen width into columnCount columns. They first
                // remove each column's shadows and margins, the section margins, and an action
                // button with its margins on both sides, then add back one outer shadow, section
                // margin and item margin pair.
                wPackage = (screenWidth - 2 * (cardShadowHorizontal + marginHorizontal) * columnCount - 2 * sectionMarginH - 2 * (2 * btnActionMarginRight + btnActionWidth)
                        + 2 * (cardShadowHorizontal + sectionMarginH + marginHorizontal)) / columnCount;
                hPackage = wPackage * innerHeightSrc;
            }
            // 整行包裹所占宽度，用于居中
            float packageRowWidth = (2 * cardShadowHorizontal + wPackage + 2 * marginHorizontal) * columnCount - 2 * (cardShadowHorizontal + marginHorizontal);
            // Half of the unused width centers the row, minus the action button and its right
            // margin, which sit in that side space.
            packageItemMargin = (screenWidth - packageRowWidth) / 2 - btnActionWidth - btnActionMarginRight;
        } else {
            // Phones split the width evenly. For example, width 1080, shadow 4, item margin 8,
            // section margin 16 and 2 columns give (1080 - 40*2) / 2 = 500, and the height is 500
            // times the ratio.
            wPackage = (screenWidth - (2 * (cardShadowHorizontal + marginHorizontal) + sectionMarginH) * columnCount) / columnCount;
            hPackage = wPackage * innerHeightSrc;
            packageItemMargin = sectionMarginH + marginHorizontal + cardShadowHorizontal;
        }
        // The casts truncate toward zero, so fractional pixels are dropped.
        packageItemWidth = (int) wPackage;
        packageItemHeight = (int) hPackage;
    }

    /**
     * 大封面
     */
    private void initBigCoverLayout(Resources resource, boolean bigCoverWithPackage) {
        // Sizes the big cover from the iv_big_cover height-to-width ratio. The constructor passes
        // isRole4 as bigCoverWithPackage, which adds the package sizes at the end.
        float innerHeight = resource.getDimension(R.dimen.iv_big_cover_height);
        float innerWidthSrc = resource.getDimension(R.dimen.iv_big_cover_width);
        float innerHeightSrc = innerHeight / innerWidthSrc;
        float marginH = resource.getDimension(R.dimen.iv_big_cover_margin_h);

        float bigCoverHeight, bigCoverWidth;
        float indicatorRadius = resource.getDimension(R.dimen.indicator_radius);
        float diameter = 2 * indicatorRadius;
        float indicatorMarginB = resource.getDimension(R.dimen.indicator_big_cover_margin_b);
        float indicatorMarginT = resource.getDimension(R.dimen.indicator_big_cover_margin_t);
        if (isPad) {
            if (isLand) {
                // Landscape tablets take the content height minus the indicator margins, dot
                // diameter and vertical shadow on both sides. Portrait tablets instead take the
                // screen width minus the horizontal margin and shadow on both sides.
                bigCoverHeight = contentHeight - 2 * (indicatorMarginT + indicatorMarginB + diameter + cardShadowVertical);
                bigCoverWidth = bigCoverHeight / innerHeightSrc;
            } else {
                bigCoverWidth = screenWidth - 2 * (marginH + cardShadowHorizontal);
                bigCoverHeight = bigCoverWidth * innerHeightSrc;
            }
            bigCoverBlockHeight = bigCoverHeight + 2 * cardShadowVertical;
        } else {
            float btnActionHeight = resource.getDimension(R.dimen.btn_book_set_action_size);
            float btnBigCoverActionMarginH = resource.getDimension(R.dimen.btn_big_cover_action_margin_subtract_shadow);
            // Phones also reserve the action button and its margin on both sides before getting
            // the width from the height.
            bigCoverHeight = contentHeight - 2 * (indicatorMarginT + indicatorMarginB + diameter + cardShadowVertical + btnActionHeight + btnBigCoverActionMarginH);
            bigCoverWidth = bigCoverHeight / innerHeightSrc;

            float bigCoverDefaultWidth = screenWidth - 2 * (marginH + cardShadowHorizontal);
            // If the width from the height would exceed the available width, the height is cut by
            // the overshoot times the ratio, which makes the width equal the default. For example,
            // ratio 1.5 and height 1500 give width 1000; with 900 available, height becomes 1350
            // and width 900.
            if (bigCoverWidth >= bigCoverDefaultWidth) {
                bigCoverHeight = bigCoverHeight - (bigCoverWidth - bigCoverDefaultWidth) * innerHeightSrc;
                bigCoverWidth = bigCoverHeight / innerHeightSrc;
            }
            // The block height adds one action button, its margin and both vertical shadows to the
            // cover height.
            bigCoverBlockHeight = btnActionHeight + bigCoverHeight + btnBigCoverActionMarginH + 2 * cardShadowVertical;
        }
        bigCoverItemHeight = (int) bigCoverHeight;
        bigCoverItemWidth = (int) bigCoverWidth;
        if (bigCoverWithPackage) {
            // Reuses the indicator values read here and passes the action button size as the
            // button width.
            initPackageLayout(resource, indicatorMarginB, indicatorMarginT, diameter, resource.getDimension(R.dimen.btn_book_set_action_size));
        }
    }

    private void initNewsLayout(Resources resource) {
        ivNewsCoverMargin = resource.getDimensionPixelSize(R.dimen.iv_news_cover_margin);
        ivNewsCoverMarginBottom = resource.getDimensionPixelSize(R.dimen.iv_news_cover_margin_bot);
        ivNewsCoverWidth = resource.getDimensionPixelSize(R.dimen.iv_news_cover_w);
        ivNewsCoverHeight = resource.getDimensionPixelSize(R.dimen.iv_news_cover_h);
        int rlNewsContentPadding = resource.getDimensionPixelSize(R.dimen.rl_news_content_padding);
        // newsCoverWidth divides the padded content width by a fixed factor that differs between
        // tablets and phones.
        float scale = isPad ? 2.796f : 2.661f;
        newsCoverWidth = (int) ((screenWidth - 2 * rlNewsContentPadding) * 1.0f / scale);

        int journalPaddingHor = resource.getDimensionPixelSize(R.dimen.vp_journal_padding_h);
        journalWidth = screenWidth - 2 * journalPaddingHor;
        // In landscape the journal content width is based on the screen height instead of the
        // width, while journalWidth always uses the width.
        int widthContentBase = isLand ? screenHeight : screenWidth;
        journalContentWidth = widthContentBase - 2 * journalPaddingHor;
        // For example, a content width of 1000 gives a cover height of 689 after truncation.
        journalCoverHeight = (int) (journalContentWidth / 1.45f);

        // The title bar height includes its one-pixel line. The news list gets whatever content
        // height the title and bottom bars leave.
        int titleBarHeight = resource.getDimensionPixelSize(R.dimen.title_bar_height) + resource.getDimensionPixelSize(R.dimen.line_1px);
        int bottomBarHeight = resource.getDimensionPixelSize(R.dimen.bottom_bar_height);
        newsListHeight = contentHeight - titleBarHeight - bottomBarHeight;
    }

    private void initRecLayout(Resources resource) {
        ivRecLeftWidth = resource.getDimensionPixelSize(R.dimen.iv_rec_left_w);
        ivRecLeftHeight = resource.getDimensionPixelSize(R.dimen.iv_rec_left_h);
        ivRecRightWidth = resource.getDimensionPixelSize(R.dimen.iv_rec_right_w);
        ivRecRightHeight = resource.getDimensionPixelSize(R.dimen.iv_rec_right_h);

        ivRecLeftHeightShadow = resource.getDimensionPixelSize(R.dimen.iv_rec_left_h_shadow);
    }

    private void initMediaPhoneTexts(Resources resource) {
        tvBigImgTextMarginBottom = resource.getDimensionPixelSize(R.dimen.tv_big_img_text_margin_b_media_phone);
        tvBigImgNameMargin = resource.getDimensionPixelSize(R.dimen.tv_big_img_name_margin_media_phone);
        tvBigImgIntroMargin = resource.getDimensionPixelSize(R.dimen.tv_big_img_intro_margin_media_phone);

        tvSmallImgTextMarginBottom = resource.getDimensionPixelSize(R.dimen.tv_small_img_text_margin_b_media_phone);
        tvSmallImgNameMargin = resource.getDimensionPixelSize(R.dimen.tv_small_img_name_margin_media_phone);
        tvSmallImgIntroMargin = resource.getDimensionPixelSize(R.dimen.tv_small_img_intro_margin_media_phone);
    }

    private void initBigImgSizes(Resources resource) {
        ivBigImgW = resource.getDimensionPixelSize(R.dimen.iv_big_img_w);
        ivBigImgWShadow = resource.getDimensionPixelSize(R.dimen.iv_big_img_w_shadow);
        ivBigImgH = resource.getDimensionPixelSize(R.dimen.iv_big_img_h);
        ivBigImgHShadow = resource.getDimensionPixelSize(R.dimen.iv_big_img_h_shadow);
        ivSmallImgW = resource.getDimensionPixelSize(R.dimen.iv_small_img_w);
        ivSmallImgWShadow = resource.getDimensionPixelSize(R.dimen.iv_small_img_w_shadow);
        ivSmallImgH = resource.getDimensionPixelSize(R.dimen.iv_small_img_h);
        ivSmallImgHShadow = resource.getDimensionPixelSize(R.dimen.iv_small_img_h_shadow);
    }

    private void initSliderSizes(Resources resource) {
        sliderWidth = resource.getDimensionPixelSize(R.dimen.iv_slider_w);
        sliderHeight = resource.getDimensionPixelSize(R.dimen.iv_slider_h);

        sliderWidthShadow = resource.getDimensionPixelSize(R.dimen.iv_slider_w_shadow);
        sliderHeightShadow = resource.getDimensionPixelSize(R.dimen.iv_slider_h_shadow);
    }

    private void initListSizes(Resources resource) {
        vpBigListPadding = resource.getDimensionPixelSize(R.dimen.vp_big_list_padding);
        vpSmallListPadding = resource.getDimensionPixelSize(R.dimen.vp_small_list_padding);
        int bigListDivider = resource.getDimensionPixelSize(R.dimen.banner_big_list_item_divider);
        int smallListDivider = resource.getDimensionPixelSize(R.dimen.banner_small_list_item_divider);

        bannerBigListDividerReverse = resource.getDimensionPixelSize(R.dimen.banner_big_list_item_divider_reverse);
        bannerSmallListDividerReverse = resource.getDimensionPixelSize(R.dimen.banner_small_list_item_divider_reverse);

        // Item width is the screen width less both paddings, the dividers between items and two
        // horizontal shadows per item, divided by the span count. For example, 1080, padding 20, 3
        // spans, divider 10 and shadow 4 give (1080 - 40 - 20 - 24) / 3 = 332, and height 441. A
        // zero span count from resources throws ArithmeticException.
        bigListItemWidth = (screenWidth - 2 * vpBigListPadding - (bigListSpanCount - 1) * bigListDivider - 2 * bigListSpanCount * cardShadowHorizontal) / bigListSpanCount;
        bigListItemHeight = (int) (bigListItemWidth * 1.33f);

        smallListItemWidth = (screenWidth - 2 * vpSmallListPadding - (smallListSpanCount - 1) * smallListDivider - 2 * smallListSpanCount * cardShadowHorizontal) / smallListSpanCount;
        smallListItemHeight = (int) (smallListItemWidth * 1.33f);
    }

    private void initBannerSizes(Resources resource) {
        bannerNormalDividerReverse = resource.getDimensionPixelSize(R.dimen.banner_normal_divider_reverse);
        bannerSmallDividerReverse = resource.getDimensionPixelSize(R.dimen.banner_small_divider_reverse);

        bannerPaddingStart = globalMarginH;
        vpBannerSmallPadding = resource.getDimensionPixelSize(R.dimen.vp_banner_small_padding);

        int normalDivider = resource.getDimensionPixelSize(R.dimen.banner_normal_divider);
        int smallDivider = resource.getDimensionPixelSize(R.dimen.banner_small_divider);

        // Normal banners use globalMarginH on both sides. Small banners use it on tablets but
        // vp_banner_small_padding on phones.
        normalItemWidth = (screenWidth - (normalSpanCount - 1) * normalDivider - 2 * bannerPaddingStart) / normalSpanCount;
        smallItemWidth = (isPad ? screenWidth - (smallSpanCount - 1) * smallDivider - 2 * bannerPaddingStart : screenWidth - (smallSpanCount - 1) * smallDivider - 2 * vpBannerSmallPadding) / smallSpanCount;

        // Heights come from fixed width-to-height factors that differ between tablet and phone.
        if (isPad) {
            normalItemHeight = (int) (normalItemWidth * 0.358f);
            smallItemHeight = (int) (smallItemWidth * 0.423f);
        } else {
            normalItemHeight = (int) (normalItemWidth * 0.269f);
            smallItemHeight = (int) (smallItemWidth * 0.42f);
        }
    }

    private void initSpanCounts(Resources resource) {
        bigListSpanCount = resource.getInteger(R.integer.big_list_span_count);
        smallListSpanCount = resource.getInteger(R.integer.small_list_span_count);
        bigImgSpanCount = resource.getInteger(R.integer.big_img_span_count);
        smallImgSpanCount = resource.getInteger(R.integer.small_img_span_count);
        normalSpanCount = resource.getInteger(R.integer.normal_span_count);
        smallSpanCount = resource.getInteger(R.integer.small_span_count);

        spanFactor = 2;
        // columnCount is 3 only on a landscape tablet, so gridCellCount is 6 there and 4
        // elsewhere.
        columnCount = isPad && isLand ? 3 : 2;
        gridCellCount = columnCount * spanFactor;
    }

}
