/*
 * Sizes and positions dialog windows for the app's kinds of dialog. Each one picks either fixed
 * dimension resources or the screen size from DisplayUtils, depending on tablet, orientation and
 * full-screen flags. Every method works on dialog.getWindow() and does nothing when the dialog has
 * no window. Gravity sets which screen edge or centre the window is pinned to, and setLayout sets
 * its width and height in pixels or as MATCH_PARENT or WRAP_CONTENT.
 */
package com.bravano.vvportal.helper;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.config.DisplayUtils;

public class DialogLayoutHelper {
    /**
     * Pads and landscape screens get the fixed menu width and portrait phones the full screen
     * width; the height is always the full screen height, pinned to the start edge.
     */
    public static void setMenuDialogLayout(Dialog dialog, Resources res) {
        Window window = dialog.getWindow();
        if (window != null) {
            int w;

            if (DisplayUtils.isPad() || DisplayUtils.isLandscape()) {
                w = res.getDimensionPixelSize(R.dimen.viewer_menu_dialog_width);
            } else {
                w = DisplayUtils.getScreenWidth();
            }

            int h = DisplayUtils.getScreenHeight();

            window.setGravity(Gravity.START);

            window.setLayout(w, h);
        }
    }

    public static void setDialogLayout(Dialog dialog, Resources res, int type) {
        // Same as applyDialogLayout with both flags false: phones get screen width by content
        // height, and pads get the dimension sizes for the type.
        applyDialogLayout(dialog, res, type, false, false);
    }

    /**
     * isFullScreen is checked before isPad, so a full-screen request overrides the pad dimensions;
     * fillContent matters only on that branch and on phones, where it picks screen height over
     * content height. Example: a pad with type 0 and both flags false gets the login dialog
     * dimensions.
     */
    public static void applyDialogLayout(Dialog dialog, Resources res, int type, boolean isFullScreen, boolean fillContent) {
        Window window = dialog.getWindow();
        if (window != null) {
            int w;
            int h;
            if (isFullScreen) {
                w = DisplayUtils.getScreenWidth();
                if (!fillContent)
                    h = DisplayUtils.getContentHeight();
                else
                    h = DisplayUtils.getScreenHeight();
            } else if (DisplayUtils.isPad()) {
                // type 1 is the password change dialog
                if (type != 1) {
                    h = res.getDimensionPixelSize(R.dimen.login_dialog_height);
                    w = res.getDimensionPixelSize(R.dimen.login_dialog_width);
                } else {
                    h = res.getDimensionPixelSize(R.dimen.mod_password_dialog_height);
                    w = res.getDimensionPixelSize(R.dimen.mod_password_dialog_width);
                }
            } else {
                w = DisplayUtils.getScreenWidth();
                if (!fillContent)
                    h = DisplayUtils.getContentHeight();
                else
                    h = DisplayUtils.getScreenHeight();
            }
            window.setGravity(Gravity.CENTER);
            window.setLayout(w, h);
        }
    }

    public static void setTransparentDialog(Dialog dialog, boolean isCancelable) {
        // requestWindowFeature must come before any content is added to the dialog or Android
        // throws, so call this before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(isCancelable);
        Window window = dialog.getWindow();
        // A transparent window background leaves only the dialog's own layout visible.
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public static void setPayDialogLayout(Dialog dialog, Resources res){
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            window.setLayout(res.getDimensionPixelSize(R.dimen.pay_dialog_width), res.getDimensionPixelSize(R.dimen.pay_dialog_height));
        }
    }

    public static void setShareDialogLayout(Dialog dialog, Resources res) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, res.getDimensionPixelSize(R.dimen.share_dialog_width));
        }
    }

    public static void setAlertDialogLayout(Dialog dialog, Resources res) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            window.setLayout(res.getDimensionPixelSize(R.dimen.alert_dialog_width), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    public static void setBottomDialogLayout(Dialog dialog, Resources res) {
        Window window = dialog.getWindow();
        if (window != null) {
            int w;
            // Height always wraps the content; width is fixed on pads and the full screen width
            // elsewhere.
            if (DisplayUtils.isPad()) {
                w = res.getDimensionPixelSize(R.dimen.bottom_dialog_width);
            } else {
                w = DisplayUtils.getScreenWidth();
            }

            window.setGravity(Gravity.BOTTOM);
            window.setLayout(w, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    public static void setAudioProgressLayout(Dialog dialog, Resources res) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            window.setLayout(res.getDimensionPixelSize(R.dimen.viewer_audio_progress_view_width), res.getDimensionPixelSize(R.dimen.viewer_audio_progress_view_height));
        }
    }
}
