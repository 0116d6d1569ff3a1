package com.bravano.vvportal.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.fragment.ChooseFragment;
import com.bravano.vvportal.fragment.OptionFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.fragment.ProfileFragment;
import com.bravano.vvportal.fragment.PurchaseFragment;
import com.bravano.vvportal.fragment.ServiceFragment;
import com.bravano.vvportal.fragment.dialog.ConfirmDialogFragment2;
import com.bravano.vvportal.fragment.dialog.InputDialogFragment;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.FragmentNavigator;
import com.bravano.vvportal.helper2.BookLauncher;
import com.bravano.vvportal.helper2.LoginWorker;
import com.bravano.vvportal.helper2.ProfileWorker;
import com.bravano.vvportal.listener.RefreshListener;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.QrResult;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ResponseCallback;
import com.bravano.vvportal.util.QrCodeHandler;

import java.util.Map;

/**
 * The personal centre's screens over the store (BookStoreActivity's title bar menus): the first menu opens the
 * centre (ChooseFragment), the second the messages, the third the settings; the centre and the settings open
 * the rest through their callbacks. A screen's return pops it (the RefreshListener). The member's entry opens the
 * login page for a guest and the profile for a member; a member logs out in the settings, back to the guest.
 */
public class PersonalCentre implements ChooseFragment.Callback, OptionFragment.Callback, ConfirmDialogFragment2.Callback,
        InputDialogFragment.Callback {

    static final String TAG_CHOOSE = "FRAG_PERSONAL_CHOOSE";
    static final String TAG_OPTION = "FRAG_OPTION";
    static final String TAG_PURCHASE = "FRAG_PURCHASE";
    static final String TAG_SERVICE = "FRAG_SERVICE";
    static final String TAG_PROFILE = "FRAG_PROFILE";
    // the QR result kind of a code's text entered by hand
    static final int QR_RESULT_INPUT = 1;

    private final Activity activity;
    private final int container;
    private final RefreshListener closer;
    private final PersonalReceiver receiver = new PersonalReceiver();

    public PersonalCentre(Activity activity, int container) {
        this.activity = activity;
        this.container = container;
        this.closer = () -> fm().popBackStack();
    }

    private FragmentManager fm() {
        return activity.getFragmentManager();
    }

    public void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("personal_switch_to_purchase");
        filter.addAction("action_net_connection_no_wifi");
        filter.addAction("qr_worker_success");
        filter.addAction("qr_worker_fail");
        filter.addAction("setting_logout_success");
        filter.addAction("setting_logout_fail");
        filter.addAction("edit_info_success");
        BroadcastHelper.registerReceiver(receiver, filter);
    }

    public void unregister() {
        BroadcastHelper.unregisterReceiver(receiver);
    }

    public void showCentre() {
        FragmentNavigator.showActionFragment(fm(), TAG_CHOOSE, this, closer, container);
    }

    public void showMessages() {
        FragmentNavigator.showIndependentMessage(fm(), container, closer);
    }

    public void showOptions() {
        FragmentNavigator.showOptionFragment(fm(), TAG_OPTION, this, closer, container);
    }

    private void showPurchases() {
        if (fm().findFragmentByTag(TAG_PURCHASE) == null) {
            PurchaseFragment f = PurchaseFragment.newInstance();
            f.setRefreshListener(closer);
            FragmentNavigator.beginAlphaTransaction(fm()).addToBackStack(null).add(container, f, TAG_PURCHASE).commit();
        }
    }

    private void showServices() {
        if (fm().findFragmentByTag(TAG_SERVICE) == null) {
            ServiceFragment f = ServiceFragment.newInstance();
            f.setRefreshListener(closer);
            FragmentNavigator.beginAlphaTransaction(fm()).addToBackStack(null).add(container, f, TAG_SERVICE).commit();
        }
    }

    private void showProfile() {
        if (fm().findFragmentByTag(TAG_PROFILE) == null) {
            ProfileFragment f = ProfileFragment.newInstance();
            f.setRefreshListener(closer);
            FragmentNavigator.beginAlphaTransaction(fm()).addToBackStack(null).add(container, f, TAG_PROFILE).commit();
        }
    }

    /* ChooseFragment */

    @Override
    public void onChoose(int which) {
        switch (which) {
            case ChooseFragment.CHOOSE_PURCHASE:
                showPurchases();
                break;
            case ChooseFragment.CHOOSE_MESSAGE:
                FragmentNavigator.showDismissableMessage(fm(), "FRAG_MESSAGE", true, closer, container);
                break;
            case ChooseFragment.CHOOSE_SERVICE:
                showServices();
                break;
            case ChooseFragment.CHOOSE_ACTIVATE:
                // a guest's activation would not stay with an account
                if (LoginWorker.isUserTypeTwo()) {
                    FragmentNavigator.showHintFragment(fm(), "FRAG_HINT", closer, container);
                } else {
                    FragmentNavigator.showSecondaryActivate(fm(), "FRAG_ACTIVATE", closer, container);
                }
                break;
            case ChooseFragment.CHOOSE_SCAN:
                FragmentNavigator.showInputDialog(fm(), "FRAG_INPUT", this, container);
                break;
            case ChooseFragment.CHOOSE_OPTION:
                showOptions();
                break;
            case ChooseFragment.CHOOSE_MEMBER:
                if (VVPApplication.instance.member == null || LoginWorker.isUserTypeTwo()) {
                    LoginActivity.start(activity);
                } else {
                    showProfile();
                }
                break;
        }
    }

    /* OptionFragment */

    @Override
    public void onNetworkOptionClick(boolean wifiOnly) {
        FragmentNavigator.showSwitchFragment(fm(), "FRAG_SWITCH", wifiOnly, () -> {
            fm().popBackStack();
            Fragment option = fm().findFragmentByTag(TAG_OPTION);
            if (option != null) ((OptionFragment) option).showNetworkOption();
        }, container);
    }

    @Override
    public void onClearCacheClick() {
        FragmentNavigator.showConfirmDialog(fm(), "FRAG_CONFIRM_CLEAR", this, container);
    }

    @Override
    public void onHelpClick() {
        FragmentNavigator.showTipFragment(fm(), "FRAG_TIP", closer, container);
    }

    // the server ends the member's session; ProfileWorker then takes the guest back (setting_logout_*)
    @Override
    public void onLogoutClick() {
        VVPApplication.instance.executor.execute(() -> {
            try {
                ApiClient.requestLogout(TAG_OPTION, new ResponseCallback() {
                    @Override
                    public void onSuccess(String json, Map<String, String> params) {
                        ProfileWorker.requestLogout(json, params);
                    }

                    @Override
                    public void onError(Throwable error) {
                        activity.runOnUiThread(() -> Toast.makeText(activity, R.string.personal_logout_failed, Toast.LENGTH_SHORT).show());
                    }
                });
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        });
    }

    /* ConfirmDialogFragment2: clearing the cache */

    @Override
    public void onConfirm() {
        Fragment option = fm().findFragmentByTag(TAG_OPTION);
        if (option != null) ((OptionFragment) option).clearCache();
    }

    @Override
    public void onCancel() {
    }

    /* InputDialogFragment: a scanned code's text */

    @Override
    public void onInput(String text) {
        QrResult result = QrCodeHandler.parseQrCode(text, QR_RESULT_INPUT);
        if (result == null) {
            Toast.makeText(activity, R.string.personal_scan_failed, Toast.LENGTH_SHORT).show();
        } else {
            QrCodeHandler.handleQrEntity(result);
        }
    }

    class PersonalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("personal_switch_to_purchase".equals(action)) {
                // after an activation: the activation screen gives way to the purchases
                fm().popBackStack();
                showPurchases();
            } else if ("action_net_connection_no_wifi".equals(action)) {
                FragmentNavigator.showNoticeFragment(fm(), "FRAG_NOTICE", closer, container);
            } else if ("qr_worker_success".equals(action)) {
                Toast.makeText(activity, R.string.personal_scan_done, Toast.LENGTH_SHORT).show();
                Object data = intent.getSerializableExtra("QR_DATA");
                if (data instanceof Section) {
                    Section book = (Section) data;
                    BookLauncher.getInstance().openBook(activity, book.type, book.columns);
                }
            } else if ("qr_worker_fail".equals(action)) {
                Toast.makeText(activity, R.string.personal_scan_failed, Toast.LENGTH_SHORT).show();
            } else if ("setting_logout_success".equals(action) && intent.getIntExtra("KEY_WORKER_DATA", -1) == 1) {
                // the guest now: the centre's screens close, and the store's pages reload for it (logout_success)
                FragmentNavigator.popAllBackStack(fm());
                LoginWorker.logout();
                Toast.makeText(activity, R.string.personal_logout_done, Toast.LENGTH_SHORT).show();
            } else if ("setting_logout_success".equals(action) || "setting_logout_fail".equals(action)) {
                Toast.makeText(activity, R.string.personal_logout_failed, Toast.LENGTH_SHORT).show();
            } else if ("edit_info_success".equals(action)) {
                Fragment choose = fm().findFragmentByTag(TAG_CHOOSE);
                if (choose != null && choose.getView() != null) ((ChooseFragment) choose).showMember();
            }
        }
    }
}
