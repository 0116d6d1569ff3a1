/*
 * Text formatting and validation for store and account screens. It picks an item's current price
 * from a discount window and the server time, and writes prices and labels into TextViews,
 * blanking them or toggling strike-through. Null, empty and the literal string "null" all count as
 * no text, and setTextOrEmpty is the common sink that most setters route through. The rest checks
 * account and password formats with regular expressions and turns HTML entities back into
 * characters.
 */
package com.bravano.vvportal.helper;

import android.content.res.Resources;
import android.graphics.Paint;
import android.text.TextUtils;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.model.BaseItem;
import com.bravano.vvportal.model.Section;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {

    public static double getPrice(Section section) {
        // The section supplies startTime and endTime as the discount window, scale as the discount
        // price and rating as the full price, according to the argument positions.
        return getPrice(section.startTime, section.endTime, section.scale, section.rating);
    }

    // the discount price while the discount runs, else the price (a book's, or a period's of the pay dialog)
    public static double getPrice(long discountStart, long discountEnd, double discountPrice, double price) {
        // All three discount values must be nonzero and the server time must lie strictly inside
        // the window. Example: with start 100 and end 200, a server time of 150 gives the discount
        // price, while 100 or 200 gives the full price.
        return discountStart != 0 && discountEnd != 0 && discountPrice != 0
                && VVPApplication.instance.serverTime > discountStart && VVPApplication.instance.serverTime < discountEnd
                ? discountPrice : price;
    }

    public static void setTextFromRes(TextView tv, int stringRes) {
        // A resource string that is empty, or equals the literal "null", is shown as empty text.
        setTextOrEmpty(tv, VVPApplication.instance.getString(stringRes));
    }

    public static void setTextFromResFormat(TextView tv, int stringRes, Object ... args) {
        setTextOrEmpty(tv, VVPApplication.instance.getString(stringRes, args));
    }

    public static void setItemText(TextView textView, BaseItem item) {
        // The description wins when it holds real text; otherwise the cover field is shown
        // instead.
        if (isNotEmptyText(item.description))
            setTextOrEmpty(textView, item.description);
        else
            setItemSubText(textView, item);
    }

    public static void setTextOrEmpty(TextView textView, String text) {
        text = isNotEmptyText(text) ? text : "";
        textView.setText(text);
    }

    public static boolean setPriceText(Resources res, TextView tvPrice, double price) {
        // A price of exactly 0 is shown as four spaces instead of a formatted amount. The boolean
        // tells the caller whether a price was written.
        if (price == 0) {
            tvPrice.setText("    ");
            return false;
        } else {
            tvPrice.setText(res.getString(R.string.sts_13006, price));
            return true;
        }
    }

    // the label before a price: "Free" for a free item
    public static void setPriceLabel(Resources res, TextView tvLabel, double price) {
        // The choice depends only on an exact comparison with 0.
        setTextOrEmpty(tvLabel, res.getString(price == 0 ? R.string.sts_13022 : R.string.store_price_label));
    }

    public static boolean setDiscountPriceText(Resources res, TextView tvPrice, double priceTrue, double priceDiscount) {
        // The original price is shown struck through only when it is nonzero and above the
        // discount price. Otherwise the view is blanked, and setFlags replaces the paint flags,
        // which clears a strike-through left by an earlier call on the same view.
        if (priceTrue == 0 || priceTrue <= priceDiscount) {
            tvPrice.setText("    ");
            tvPrice.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
            return false;
        } else {
            setTextOrEmpty(tvPrice, res.getString(R.string.sts_13006, priceTrue));
            tvPrice.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
            return true;
        }
    }

    public static boolean isNotEmptyText(String text) {
        // The literal string "null" is treated as empty, as well as null and "".
        return !TextUtils.isEmpty(text) && !text.equals("null");
    }

    public static void setItemSubText(TextView textView, BaseItem item) {
        setTextOrEmpty(textView, item.cover);
    }

    public static boolean setPriceTextStrike(Resources res, TextView tvPrice, double price) {
        // Same as setPriceText but with strike-through. It resets the paint flags on both paths,
        // because setFlags overwrites whatever was set before.
        if (price == 0) {
            tvPrice.setText("    ");
            tvPrice.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
            return false;
        } else {
            setTextOrEmpty(tvPrice, res.getString(R.string.sts_13006, price));
            tvPrice.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
            return true;
        }
    }

    public static boolean isValidAccount(String account) {
        Pattern pattern = Pattern.compile("^[1][0-9]{10}$");
        Matcher matcher = pattern.matcher(account);

        if (matcher.matches()) return true;

        pattern = Pattern.compile("^[A-Z0-9a-z\\._%+-]+@[A-Za-z0-9\\.\\-]+\\.[A-Za-z]{2,4}$");
        matcher = pattern.matcher(account);
        return matcher.matches();
    }

    public static String emptyIfNull(String str) {
        // Returning form of the empty-text rule in isNotEmptyText: null, "" and "null" all become
        // "".
        return TextUtils.isEmpty(str) || str.equals("null") ? "" : str;
    }

    public static boolean isValidPassword(String password) {
        // Accepts 6 to 16 characters of any kind; a line terminator fails, because '.' does not
        // match it.
        Pattern pattern = Pattern.compile("^.{6,16}$");
        Matcher matcher = pattern.matcher(password);
        return matcher.matches();
    }

    // text the server sends HTML-escaped (user names, accounts): back to plain text
    public static String unescape(String text) {
        // Null or empty text is returned as it is. "&amp;" is replaced last, so only one level is
        // decoded: "&amp;lt;" becomes "&lt;", not "<".
        if (TextUtils.isEmpty(text)) return text;
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
    }
}
