/*
 * Holds integer item-type codes and predicates over them, plus a few checks on the sale status of
 * model objects. normalizeType folds 8, 11 and 13 into 1, and QR parsing applies it to scanned
 * types. toLegacyCode maps 4, 13 and 11 to 8, 13 and 11 and returns -1 for anything else. The
 * constant names only spell out the numbers.
 */
package com.bravano.vvportal.util;

import com.bravano.vvportal.model.BaseItem;
import com.bravano.vvportal.model.PeriodGoods;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;

public class ItemTypes {

    public static final int ITEM_TYPE_ZERO = 0;
    public static final int ITEM_TYPE_ONE = 1;
    public static final int ITEM_TYPE_TWO = 2;
    public static final int ITEM_TYPE_FOUR = 4;
    public static final int ITEM_TYPE_EIGHT = 8;
    public static final int ITEM_TYPE_THIRTEEN = 13;
    public static final int ITEM_TYPE_ELEVEN = 11;
    public static final int ITEM_TYPE_FOURTEEN = 14;
    public static final int ITEM_TYPE_THREE = 3;
    public static final int ITEM_TYPE_TWOTWO = 22;
    public static final int ITEM_TYPE_TWOONE = 21;
    public static final int ITEM_TYPE_SIXSIX = 26;
    public static final int ITEM_TYPE_SIXSEVEN = 27;

    public static boolean isZeroOrOne(int itemType) {
        return itemType == ITEM_TYPE_ZERO || itemType == ITEM_TYPE_ONE;
    }

    /**
     * True for exactly 0, 1, 4, 11 and 13.
     */
    public static boolean isSupportedType(int itemType) {
        return isTypeZero(itemType) || isTypeOne(itemType) ||
                isTypeFour(itemType) || isTypeThirteen(itemType) || isTypeEleven(itemType);
    }

    /**
     * True only for appType 1 together with category 4.
     */
    public static boolean isTypeFourInMode(int appType, int contentCategory) {
        return appType == 1 && isTypeFour(contentCategory);
    }

    /**
     * Only a Section is tested, using its columns value; any other item, null included, gives
     * false.
     */
    public static boolean isFourItem(BaseItem item) {
        if (item instanceof Section) {
            return isTypeFour(((Section) item).columns);
        }
        return false;
    }
    public static boolean isTypeZero(int itemType) {
        return itemType == ITEM_TYPE_ZERO;
    }

    public static boolean isTypeOne(int itemType) {
        return itemType == ITEM_TYPE_ONE;
    }

    public static boolean isTypeFour(int itemType) {
        return itemType == ITEM_TYPE_FOUR;
    }

    public static boolean isTypeEleven(int itemType) {
        return itemType == ITEM_TYPE_ELEVEN;
    }

    public static boolean isTypeThirteen(int itemType) {
        return itemType == ITEM_TYPE_THIRTEEN;
    }

    /**
     * True for 21 or 26.
     */
    public static boolean isTypeTwentyOneOrSix(int itemType) {
        return itemType == ITEM_TYPE_TWOONE || itemType == ITEM_TYPE_SIXSIX;
    }

    /**
     * True for 22 or 27.
     */
    public static boolean isTypeTwentyTwoOrSeven(int itemType) {
        return itemType == ITEM_TYPE_TWOTWO || itemType == ITEM_TYPE_SIXSEVEN;
    }

    /**
     * Example: 4 → 8, 13 → 13, 1 → -1.
     */
    public static int toLegacyCode(int itemType) {
        if (isTypeFour(itemType)) {
            return ITEM_TYPE_EIGHT;
        }
        if (isTypeThirteen(itemType)) {
            return ITEM_TYPE_THIRTEEN;
        }
        if (isTypeEleven(itemType)) {
            return ITEM_TYPE_ELEVEN;
        }
        return -1;
    }

    /**
     * 13, 11 and 8 become 1 and everything else is unchanged, e.g. 4 stays 4. It is therefore not
     * the inverse of toLegacyCode.
     */
    public static int normalizeType(int itemType) {
        if (isTypeThirteen(itemType)) {
            return ITEM_TYPE_ONE;
        }
        if (isTypeEleven(itemType)) {
            return ITEM_TYPE_ONE;
        }
        if (itemType == ITEM_TYPE_EIGHT) {
            return ITEM_TYPE_ONE;
        }
        return itemType;
    }

    public static boolean isTypeThirteenOrSeven(int itemType) {
        // 7 has no named constant.
        return itemType == ITEM_TYPE_THIRTEEN || itemType == 7;
    }
    public static boolean isTypeTwoOrThree(int itemType) {
        return itemType == ITEM_TYPE_TWO || itemType == ITEM_TYPE_THREE;
    }

    public static boolean isTypeElevenOnly(int itemType) {
        return itemType == ITEM_TYPE_ELEVEN;
    }
    public static boolean isTypeThree(int itemType) {
        return itemType == ITEM_TYPE_THREE;
    }
    public static boolean isTypeFourGroup(int itemType) {
        // True for 21, 22, 26 and 27, the union of isTypeTwentyOneOrSix and
        // isTypeTwentyTwoOrSeven.
        return itemType == ITEM_TYPE_TWOTWO || itemType == ITEM_TYPE_SIXSEVEN || itemType == ITEM_TYPE_TWOONE
                || itemType == ITEM_TYPE_SIXSIX;
    }
    public static boolean isTypeFourteen(int itemType) {
        return itemType == ITEM_TYPE_FOURTEEN;
    }

    // a page's own file (13) or a media file shown on a page or lesson; subtitles, covers and book-wide files are not
    public static boolean isPageFileType(int fileType) {
        // Accepts 13, 4 through 8 inclusive, and 21, 22, 26 and 27; e.g. 9 gives false.
        return fileType == ITEM_TYPE_THIRTEEN || (fileType >= 4 && fileType <= 8) || isTypeFourGroup(fileType);
    }

    public static boolean isTypeEighteen(int itemType) {
        return itemType == 18 ;
    }
    public static boolean isFreeItem(PeriodGoods pg) {
        // A null goods gives false; otherwise true when status is 0 or buyExpirationTime equals
        // 9999999999.
        return (pg != null) && (pg.status == 0 || pg.buyExpirationTime == 9999999999L);
    }

    public static boolean isOneTypeItem(BaseItem item) {
        if (item instanceof Series) {
            // Only a Series with sellStatus 1 counts; other items give false.
            return ((Series) item).sellStatus == 1;
        }
        return false;
    }
    public static boolean isOneItem(PeriodGoods pg) {
        return (pg != null) && (pg.status == 1);
    }
    public static boolean isTwoItem(PeriodGoods pg) {
        return (pg != null) && (pg.status == 2);
    }
    public static boolean hasIdentifier(Series series) {
        // series must be non-null; true when it has at least one volume.
        return series.volumes != null && !series.volumes.isEmpty();
    }
}
