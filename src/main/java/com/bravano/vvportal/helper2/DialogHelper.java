/*
 * Builds and shows the app's dialog fragments through the platform android.app FragmentManager, in
 * two ways. Some are shown as DialogFragments with show(); others are added by hand into the
 * host's rl_login_dialog_root container with a back-stack entry, so that view must exist in the
 * current layout. Most methods first look up the fragment by tag and do nothing if one is already
 * present. The share, login and pay dialogs use fixed tags that the dismiss methods and the pay
 * lookup rely on, while the rest take the caller's tag.
 */
package com.bravano.vvportal.helper2;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Resources;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.fragment.dialog.AlertDialogFragment;
import com.bravano.vvportal.fragment.dialog.ConfirmDialogFragment;
import com.bravano.vvportal.fragment.dialog.LoginDialogFragment;
import com.bravano.vvportal.fragment.dialog.OptionDialogFragment;
import com.bravano.vvportal.fragment.dialog.PayDialogFragment;
import com.bravano.vvportal.fragment.dialog.RegisterOneFragment;
import com.bravano.vvportal.fragment.dialog.ShareDialogFragment;
import com.bravano.vvportal.fragment.dialog.TipDialogFragment;
import com.bravano.vvportal.model.PeriodGoods;

import java.util.ArrayList;

public class DialogHelper {

    // region =========== ShareDialog ===========

    /**
     * 分享
     */
    public static void showShareDialog(FragmentManager fragmentManager, boolean isShare, int fromType, int bookId, int groupId, String bookName, int bookRange, int groupRange, String bookUrl, String discussUrl, String shareName, int threadId, long shareStartPage) {
        // Fills in the extra share arguments with a source value of 1 and an empty start time, and
        // discards whether the dialog was shown.
        tryShowShareDialog(fragmentManager, isShare, fromType, bookId, groupId, bookName, bookRange, groupRange, bookUrl, discussUrl, shareName, threadId, shareStartPage, 1, "");
    }

    public static boolean tryShowShareDialog(FragmentManager fragmentManager, boolean isShare, int fromType, int bookId, int groupId, String bookName, int bookRange, int groupRange, String bookUrl, String discussUrl, String shareName, int threadId, long shareStartPage, int shareFromWhere, String shareStartTime) {
        // When ShareDialogFragment.canShare rejects the arguments, nothing is shown and false is
        // returned so the caller can react. No check is made for an existing share dialog.
        if (ShareDialogFragment.canShare(isShare, fromType, bookId, groupId, bookName, bookRange, groupRange, shareName)) {
            ShareDialogFragment.newInstance(isShare, fromType, bookId, groupId, bookName, bookRange, groupRange, bookUrl, discussUrl, shareName, threadId, shareStartPage, shareFromWhere, shareStartTime).show(fragmentManager, "FRAG_VVP_SHARE");
            return true;
        }
        return false;
    }

    public static void dismissShareDialog(FragmentManager fragmentManager) {
        // Finds only share dialogs shown under the fixed tag that tryShowShareDialog uses.
        ShareDialogFragment shareDialogFragment = (ShareDialogFragment) fragmentManager.findFragmentByTag("FRAG_VVP_SHARE");
        // dismissAllowingStateLoss avoids the exception a plain dismiss throws after the host has
        // saved its state.
        if (shareDialogFragment != null) shareDialogFragment.dismissAllowingStateLoss();
    }
    // endregion

    // region =========== LoginDialog ===========
    public static void showLoginDialog(FragmentManager fm, String tag, boolean showQrLogin, boolean backToPreviousPage, boolean hasOtherLogin, LoginDialogFragment.LoginDialogListener loginDialogListener) {
        // show(ft, tag) adds the new fragment and commits this transaction.
        FragmentTransaction ft = fm.beginTransaction();
        // The caller supplies the tag here, but dismissLoginDialog looks only for
        // "FRAG_LOGIN_DIALOG", so it finds only dialogs shown under that tag.
        LoginDialogFragment existsFrag = (LoginDialogFragment) fm.findFragmentByTag(tag);

        if (null == existsFrag) {
            LoginDialogFragment loginDialogFragment = LoginDialogFragment.newInstance(showQrLogin, backToPreviousPage, hasOtherLogin);
            loginDialogFragment.setListener(loginDialogListener);
            loginDialogFragment.show(ft, tag);
        }
    }

    public static void dismissLoginDialog(FragmentManager fm) {
        LoginDialogFragment loginDialogFragment = (LoginDialogFragment) fm.findFragmentByTag("FRAG_LOGIN_DIALOG");
        if (loginDialogFragment != null) loginDialogFragment.dismissAllowingStateLoss();
    }
    // endregion

    // region =========== 信息/弹窗 =============
    public static void showAlertDialog(Resources resources, FragmentManager manager, String tag, AlertDialogFragment.AlertDialogListener listener) {
        // Skips creation when any fragment already holds the tag, so repeated calls show at most
        // one dialog.
        if (manager.findFragmentByTag(tag) == null) {
            // All texts come from string resources, and the content slot is null; the listener is
            // attached before show so it is in place before the dialog can report anything.
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(tag, resources.getString(R.string.sts_14041),
                    null, resources.getString(R.string.sts_14043), resources.getString(R.string.sts_14044),
                    resources.getString(R.string.sts_14042), false, false);
            alertDialogFragment.setListener(listener);
            alertDialogFragment.show(manager, tag);
        }
    }

    /**
     * Has no duplicate check: each call adds another fragment, even if one with the same tag is
     * already showing. The extras are set before show so the fragment has them when it is
     * displayed.
     */
    public static void showAlertDialogWithExtras(Resources resources, FragmentManager manager, String tag, AlertDialogFragment.AlertDialogListener listener, String resultExtra, String confirmExtra, int fromType, String extra) {
        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(tag, null, resources.getString(R.string.sts_12018), resources.getString(R.string.sts_14008), resources.getString(R.string.sts_14027), true, true);
        alertDialogFragment.setExtras(resultExtra,confirmExtra,fromType,extra);
        alertDialogFragment.setListener(listener);
        alertDialogFragment.show(manager, tag);
    }

    /**
     * 选择弹框
     */
    public static void showChoiceDialog(Resources resources, FragmentManager manager, String tag, boolean isChoice, AlertDialogFragment.AlertDialogListener listener) {
        String title = resources.getString(R.string.sts_20004),
                content = resources.getString(R.string.sts_20005),
                negative,
                positive;
        // Choice mode shows a single positive button and no negative one. Otherwise both buttons
        // use their own resource strings.
        if (isChoice) {
            positive = resources.getString(R.string.sts_14028);
            negative = null;
        } else {
            positive = resources.getString(R.string.sts_20007);
            negative = resources.getString(R.string.sts_20006);
        }

        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(tag, title, content, positive, negative, false, false);
        // The choice flag is set on the fragment as well as reflected in the button set, so the
        // fragment can behave differently in that mode.
        alertDialogFragment.setChoiceMode(isChoice);
        alertDialogFragment.setListener(listener);
        alertDialogFragment.show(manager, tag);
    }

    public static void showConfirmDialog(Resources resources, FragmentManager manager, String tag) {
        if (manager.findFragmentByTag(tag) == null) {
            // No listener is set, so this dialog reports no button presses.
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(tag, null,
                    resources.getString(R.string.sts_14045), resources.getString(R.string.sts_14046), null, false, false);
            alertDialogFragment.show(manager, tag);
        }
    }

    public static void showMessageDialog(Resources resources, FragmentManager manager, String tag) {
        if (manager.findFragmentByTag(tag) == null) {
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(tag, null,
                    resources.getString(R.string.sts_12019), resources.getString(R.string.sts_14028), null, true, true);
            alertDialogFragment.show(manager, tag);
        }
    }

    /**
     * Adds the fragment to the rl_login_dialog_root container instead of showing it as a separate
     * window. addToBackStack(null) lets the back key remove it, and nothing is committed when a
     * fragment with the tag already exists.
     */
    public static void showTipDialog(FragmentManager fm, String tag, int txt, TipDialogFragment.TipDialogListener listener, boolean isNoShScreen) {
        FragmentTransaction ft = fm.beginTransaction();
        TipDialogFragment fragment = (TipDialogFragment) fm.findFragmentByTag(tag);

        if (null == fragment) {
            fragment = TipDialogFragment.newInstance(txt, isNoShScreen);
            fragment.setListener(listener);

            ft.addToBackStack(null);
            ft.add(R.id.rl_login_dialog_root, fragment, tag).commit();
        }
    }

    /**
     * Same container-and-back-stack display as showTipDialog. The info text and key go to the
     * fragment, and the tag prevents duplicates.
     */
    public static void showInfoDialog(String info, FragmentManager fm, String tag, int key, ConfirmDialogFragment.ConfirmDialogListener listener, boolean isNoShScreen) {
        FragmentTransaction ft = fm.beginTransaction();
        ConfirmDialogFragment fragment = (ConfirmDialogFragment) fm.findFragmentByTag(tag);

        if (null == fragment) {
            fragment = ConfirmDialogFragment.newInstance(info, key, isNoShScreen);
            fragment.setListener(listener);

            ft.addToBackStack(null);
            ft.add(R.id.rl_login_dialog_root, fragment, tag).commit();
        }
    }

    /**
     * Takes no content arguments; only the listener and the tag vary between calls.
     */
    public static void showOptionDialog(FragmentManager fm, String tag, OptionDialogFragment.OptionDialogListener listener) {
        FragmentTransaction ft = fm.beginTransaction();
        OptionDialogFragment fragment = (OptionDialogFragment) fm.findFragmentByTag(tag);

        if (null == fragment) {
            fragment = OptionDialogFragment.newInstance();
            fragment.setListener(listener);

            ft.addToBackStack(null);
            ft.add(R.id.rl_login_dialog_root, fragment, tag).commit();
        }
    }

    /**
     * Uses the same container display. The title resource and the three display flags are passed
     * straight to RegisterOneFragment.newInstance.
     */
    public static void showRegisterDialog(FragmentManager fm, String tag, int titleId, RegisterOneFragment.RegisterListener listener, boolean noShowScreen, boolean hasReturnBtn, boolean isOrgEmpty) {
        FragmentTransaction ft = fm.beginTransaction();
        RegisterOneFragment registerOneFragment = (RegisterOneFragment) fm.findFragmentByTag(tag);

        if (null == registerOneFragment) {
            registerOneFragment = RegisterOneFragment.newInstance(titleId, noShowScreen, hasReturnBtn,isOrgEmpty);
            registerOneFragment.setListener(listener);

            ft.addToBackStack(null);
            ft.add(R.id.rl_login_dialog_root, registerOneFragment, tag).commit();
        }
    }
    // endregion

    // region =========== 支付 ===========

    public static void showPayDialog(FragmentManager fm, int fromType, int catalogType,
                                     int bookId, String bookName, int groupId, String groupPic, String bookUrl, String groupUrl,
                                     PayDialogFragment.PayDialogListener listener, boolean hasItemInLib,
                                     ArrayList<PeriodGoods> periodGoodsArr, PeriodGoods periodGoods2Pub, String note, String referID) {

        FragmentTransaction ft = fm.beginTransaction();
        // The fixed "FRAG_PAY" tag allows only one pay dialog at a time, whoever calls. Note that
        // bookName goes after bookUrl in the newInstance argument order, unlike in this method's
        // own parameter list.
        PayDialogFragment existFrag = (PayDialogFragment) fm.findFragmentByTag("FRAG_PAY");

        if (null == existFrag) {
            PayDialogFragment fragment = PayDialogFragment.newInstance(fromType, catalogType, bookId, groupId, groupPic, bookUrl, bookName, groupUrl, hasItemInLib, periodGoodsArr, periodGoods2Pub, note, referID);
            fragment.setListener(listener);
            fragment.show(ft, "FRAG_PAY");
        }
    }

    // endregion
}
