/*
 * Window and input helpers for activities. It locks or releases screen orientation according to
 * the activity type and the book's display setting, toggles immersive full-screen system UI flags,
 * hides the soft keyboard, throttles repeated clicks, and measures text by laying out a throwaway
 * TextView. applyPortraitLock and restoreOrientation branch on the same activity types and book
 * display values, so a change to one usually needs the same change in the other. Both click
 * throttles share one timestamp held in a static field and written through AppPrefs.
 */
package com.bravano.vvportal.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.config.DisplayUtils;
import com.bravano.vvportal.preference.AppPrefs;
import com.bravano.vvportal.multimedia.MultimediaActivity;
import com.bravano.vvportal.pdf.BookActivity;

public class ScreenHelper {
    /**
     * Time in milliseconds of the last click that was let through; 0 means it has not been loaded
     * from AppPrefs yet. The short and long throttles share this value, so a click passing either
     * one restarts the window for both.
     */
    private static long lastActionTime;

    public static void setPortraitOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void hideDialogKeyboard(Dialog dialog) {
        if (dialog != null) {
            View view = dialog.getCurrentFocus();
            hideSoftKeyboard(view);
        }
    }

    /**
     * From KitKat on, IMMERSIVE_STICKY is added, so bars revealed by a swipe show only
     * transiently; the other five flags are the same in both branches.
     */
    public static void setImmersiveMode(View decoView) {
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? 0
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY   //这个才是实现沉浸式的标志
                : 0
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;

        decoView.setSystemUiVisibility(flags);
    }

    /**
     * Forces portrait on pads for ordinary activities. A multimedia activity decides for itself
     * through canLockOrientation, and a book activity follows its bookDisplay value.
     */
    public static void applyPortraitLock(BaseActivity activity) {
        boolean apply;
        if (activity.hasCustomOrientation()) {
            if (activity instanceof MultimediaActivity) {
                apply = ((MultimediaActivity) activity).canLockOrientation();
            } else if (activity instanceof BookActivity) {
                applyBookPortraitLock((BookActivity) activity);
                return;
            } else {
                apply = DisplayUtils.isPad();
            }
        } else {
            apply = DisplayUtils.isPad();
        }
        if (apply) setPortraitOrientation(activity);
    }

    /**
     * bookDisplay 1 locks portrait only on pads, 2 never locks, 4 locks only when bookOrientation
     * is 1, and any other value, 3 included, always locks.
     */
    private static void applyBookPortraitLock(BookActivity activity) {
        boolean apply;
        switch (activity.bookInfo.bookDisplay) {
            case 1:
                apply = DisplayUtils.isPad();
                break;
            case 2:
                apply = false;
                break;
            case 4:
                apply = activity.bookInfo.bookOrientation == 1;
                break;
            default:
                apply = true;
                break;
        }
        if (apply) setPortraitOrientation(activity);
    }

    /**
     * Returns true when the click falls within shortClickInterval of the last click that passed,
     * so the caller should ignore it; a false result makes this click the new reference.
     */
    public static boolean isShortClickThrottled() {
        return isWithinInterval(VVPApplication.instance.shortClickInterval);
    }

    /**
     * Example with an interval of 500 and the last pass at 1000: at 1300 the result is true and
     * the timestamp is unchanged; at 1600 the result is false and 1600 is stored. Only passing
     * clicks move the window, so steady tapping still gets through once per interval.
     */
    private static boolean isWithinInterval(long interval) {
        if (lastActionTime == 0) lastActionTime = AppPrefs.getLastClickTime();
        long now = System.currentTimeMillis();
        // If the clock is behind the stored time, the stored time is pulled back to now. The
        // elapsed time is then 0, so the click is throttled instead of blocking until the clock
        // catches up.
        if (now < lastActionTime) lastActionTime = now;
        boolean beforeInterval = now - lastActionTime < interval;
        if (!beforeInterval) {
            lastActionTime = now;
            AppPrefs.setLastClickTime(now);
        }
        return beforeInterval;
    }

    /**
     * The dp value is passed unchanged as the maximum width in pixels. Returns {measured height,
     * line count}.
     */
    public static int[] measureText(Context context, String text, int sp, int dp) {
        return measureTextLines(context, text, sp, TypedValue.COMPLEX_UNIT_SP, dp, false);
    }

    public static int[] measureTextWithSpacing(Context context, String text, int sp, int dp, float extra, float mult) {
        return measureTextLinesSpaced(context, text, sp, TypedValue.COMPLEX_UNIT_SP, dp, false, extra, mult);
    }

    /**
     * Measures an unattached TextView with the width capped at maxWidth and the height unbounded,
     * so the text wraps at that width and the height grows to fit it. Measuring builds the layout,
     * which is why getLineCount is valid right after measure.
     */
    public static int[] measureTextLines(Context context, String text, int textSize, int unit, int maxWidth, boolean singleLine) {
        TextView helper = new TextView(context);
        helper.setText(text);
        helper.setTextSize(unit, textSize);
        if (singleLine) helper.setMaxLines(1);
        helper.measure(
                View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );
        return new int[]{helper.getMeasuredHeight(), helper.getLineCount()};
    }

    public static int[] measureTextLinesSpaced(Context context, String text, int textSize, int unit, int maxWidth,
            boolean singleLine, float extra, float mult) {
        TextView helper = new TextView(context);
        helper.setText(text);
        helper.setTextSize(unit, textSize);
        // Line spacing is set before measuring, so the returned height includes the extra spacing
        // and the multiplier.
        helper.setLineSpacing(extra, mult);
        if (singleLine) helper.setMaxLines(1);
        helper.measure(
                View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );
        return new int[]{helper.getMeasuredHeight(), helper.getLineCount()};
    }

    /**
     * The width is unbounded, so the text is not wrapped and the result is its natural single-run
     * width; the height is capped at heightPx.
     */
    public static int measureTextWidth(Context context, String text, int sp, int heightPx) {
        TextView helper = new TextView(context);
        helper.setText(text);
        helper.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        helper.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(heightPx, View.MeasureSpec.AT_MOST)
        );
        return helper.getMeasuredWidth();
    }

    public static void setUnspecifiedOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public static void clearImmersiveMode(View decoView) {
        // View.VISIBLE is 0, so this clears every flag that setImmersiveMode set.
        decoView.setSystemUiVisibility(View.VISIBLE);
    }

    /**
     * Counterpart to applyPortraitLock. A multimedia activity restores its own orientation, but
     * only if it could lock it; a book activity follows its bookDisplay value; other activities
     * are released to unspecified, and only on pads.
     */
    public static void restoreOrientation(BaseActivity activity) {
        boolean restore;
        if (activity.hasCustomOrientation()) {
            if (activity instanceof MultimediaActivity) {
                MultimediaActivity mma = (MultimediaActivity) activity;
                if (mma.canLockOrientation()) mma.restoreScreenOrientation();
                return;
            } else if (activity instanceof BookActivity) {
                restoreBookOrientation((BookActivity) activity);
                return;
            } else {
                restore = DisplayUtils.isPad();
            }
        } else {
            restore = DisplayUtils.isPad();
        }
        if (restore) {
            setUnspecifiedOrientation(activity);
        }
    }

    /**
     * bookDisplay 1 releases orientation on pads only, 2 leaves it alone, 3 switches to sensor
     * landscape, 4 does the same only when bookOrientation is 1, and any other value releases to
     * unspecified.
     */
    private static void restoreBookOrientation(BookActivity activity) {
        switch (activity.bookInfo.bookDisplay) {
            case 1:
                if (DisplayUtils.isPad()) setUnspecifiedOrientation(activity);
                break;
            case 2:
                break;
            case 3:
                setSensorLandscape(activity);
                break;
            case 4:
                if (activity.bookInfo.bookOrientation == 1) setSensorLandscape(activity);
                break;
            default:
                setUnspecifiedOrientation(activity);
                break;
        }
    }

    public static boolean isLongClickThrottled() {
        return isWithinInterval(VVPApplication.instance.longClickInterval);
    }

    public static void setSensorLandscape(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    private static void hideSoftKeyboard(View view) {
        // Without a focused view, or when the view is not attached to a window and so has no
        // token, nothing is hidden. HIDE_NOT_ALWAYS leaves a keyboard that was shown with a forced
        // request.
        if (view == null) return;
        IBinder token = view.getWindowToken();
        if (token == null) return;
        InputMethodManager imm = (InputMethodManager) VVPApplication.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void setPortraitIfNotPad(Activity activity) {
        if (!DisplayUtils.isPad()) setPortraitOrientation(activity);
    }

    public static void hideActivityKeyboard(Activity activity) {
        if (activity != null) {
            View view = activity.getCurrentFocus();
            hideSoftKeyboard(view);
        }
    }
}
