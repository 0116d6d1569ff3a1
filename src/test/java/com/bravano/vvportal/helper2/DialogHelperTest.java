package com.bravano.vvportal.helper2;

import static com.ebookportal.stub.StubServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.bravano.vvportal.activity.LoginActivity;
import com.bravano.vvportal.net.ServerSession;
import com.ebookportal.stub.StubServerRule;
import com.qianhuaz.axvNOY2.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The dialogs of DialogHelper show and hand the user's choice on. */
@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

    @Rule
    public final StubServerRule server = new StubServerRule();

    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ServerSession.freshApp();
        ServerSession.startUp();
    }

    private static AlertDialog dialog(FragmentManager fm, String tag) {
        fm.executePendingTransactions();
        DialogFragment f = (DialogFragment) fm.findFragmentByTag(tag);
        assertNotNull(tag, f);
        return (AlertDialog) f.getDialog();
    }

    @Test
    public void thePanelsOverTheLoginPageHandOnTheirChoice() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        FragmentManager fm = activity.getFragmentManager();

        DialogHelper.showTipDialog(fm, "TIP", R.string.sts_12039, () -> heard.add("tip"), false);
        fm.executePendingTransactions();
        fm.findFragmentByTag("TIP").getView().performClick();

        DialogHelper.showInfoDialog("Saved", fm, "INFO", 7, key -> heard.add("info " + key), false);
        fm.executePendingTransactions();
        ViewGroup info = (ViewGroup) fm.findFragmentByTag("INFO").getView();
        info.getChildAt(info.getChildCount() - 1).performClick();

        DialogHelper.showOptionDialog(fm, "OPTION", new com.bravano.vvportal.fragment.dialog.OptionDialogFragment.OptionDialogListener() {
            @Override
            public void onTakePhoto() {
                heard.add("camera");
            }

            @Override
            public void onPickPhoto() {
                heard.add("album");
            }
        });
        fm.executePendingTransactions();
        ((ViewGroup) fm.findFragmentByTag("OPTION").getView()).getChildAt(1).performClick();
        fm.executePendingTransactions();

        assertEquals("[tip, info 7, album]", heard.toString());
        assertNull(fm.findFragmentByTag("OPTION"));
    }

    @Test
    public void theAlertAndLoginDialogsAnswerAndLoginOpensTheLoginPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentManager fm = activity.getFragmentManager();

        DialogHelper.showAlertDialog(activity.getResources(), fm, "ALERT",
                (tag, which, choice, resultExtra, confirmExtra, fromType, extra) -> heard.add(tag + " " + which));
        dialog(fm, "ALERT").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ALERT " + DialogInterface.BUTTON_POSITIVE + "]", heard.toString());

        // the store's log-in action passes no listener: "log in" opens the login page
        DialogHelper.showLoginDialog(fm, "FRAG_LOGIN_DIALOG", false, true, true, null);
        dialog(fm, "FRAG_LOGIN_DIALOG").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void sharingToQqAsksTheServerForTheLinkAndReportsThatQqIsNotThere() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentManager fm = activity.getFragmentManager();
        DialogHelper.showShareDialog(fm, true, 1, 105, -1, "Pocket Poems", 1, 1, "covers/105.png", null, null, 0, 0L);
        AlertDialog dialog = dialog(fm, "FRAG_VVP_SHARE");
        assertEquals(activity.getString(R.string.share_qq), dialog.getListView().getAdapter().getItem(0));
        shadowOf(dialog.getListView()).performItemClick(0);

        assertTrue(await(() -> activity.getString(R.string.share_failed).equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertEquals(1, server.portal().calls("getShareUrl"));
    }
}
