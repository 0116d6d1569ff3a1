package com.bravano.vvportal.activity;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.fragment.dialog.AlertDialogFragment;
import com.bravano.vvportal.fragment.dialog.ForceLoginFragment;
import com.bravano.vvportal.fragment.dialog.RegisterOneFragment;
import com.bravano.vvportal.fragment.dialog.RegisterTwoFragment;
import com.bravano.vvportal.helper.ScreenHelper;
import com.bravano.vvportal.helper2.DialogHelper;
import com.bravano.vvportal.helper2.LoginWorker;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Member;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ResponseCallback;

import java.util.Map;

/**
 * The login page (store and readers open it): ForceLoginFragment in R.id.rl_login_dialog_root, and over it the
 * register / forgot-password / bind-phone steps (RegisterOneFragment, RegisterTwoFragment) and the panels of
 * DialogHelper. A login ends with LoginWorker.broadcastLoginResult (login_success or viewer_login_success).
 */
public class LoginActivity extends BaseActivity implements ForceLoginFragment.ForceLoginListener,
        RegisterOneFragment.RegisterListener, RegisterTwoFragment.RegisterTwoListener, AlertDialogFragment.AlertDialogListener {

    public static final String KEY_BIND_PHONE = "KEY_BIND_PHONE";

    private static final String TAG_LOGIN = "FRAG_FORCE_LOGIN";
    private static final String TAG_REGISTER = "FRAG_REGISTER_ONE";
    private static final String TAG_REGISTER_TWO = "FRAG_REGISTER_TWO";
    private static final String TAG_OTHER_DEVICE = "ALERT_LOGIN_OTHER_DEVICE";

    private View loadingView;
    private String retryAccount, retryPwd;

    public static void start(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        loadingView = findViewById(R.id.pb_login_loading);

        FragmentManager fm = getFragmentManager();
        ForceLoginFragment loginFragment = (ForceLoginFragment) fm.findFragmentByTag(TAG_LOGIN);
        if (loginFragment == null) {
            loginFragment = ForceLoginFragment.newInstance(getIntent().getBooleanExtra(KEY_BIND_PHONE, false));
            loginFragment.setListener(this);
            fm.beginTransaction().add(R.id.rl_login_dialog_root, loginFragment, TAG_LOGIN).commit();
        } else {
            loginFragment.setListener(this);
        }
    }

    // ---- ForceLoginFragment ----

    @Override
    public void setLoginButtonsEnabled(boolean enabled) {
        if (enabled) loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onRegister() {
        DialogHelper.showRegisterDialog(getFragmentManager(), TAG_REGISTER, RegisterOneFragment.TYPE_REGISTER, this, false, false, false);
    }

    @Override
    public void onGuestLogin() {
        // the app took a guest member when it started: the page closes and the guest reads on
        finish();
    }

    @Override
    public void onForgetPassword() {
        DialogHelper.showRegisterDialog(getFragmentManager(), TAG_REGISTER, RegisterOneFragment.TYPE_FORGOT_PASS, this, false, false, false);
    }

    @Override
    public void onLoginSucceeded() {
        loadingView.setVisibility(View.GONE);
        LoginWorker.broadcastLoginResult();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onMemberKicked(Member member) {
        showAlertDialog("ALERT_LOGIN_KICKED", getString(R.string.login_other_device_info));
    }

    @Override
    public void onRetryLogin(String account, String pwd) {
        // 1216: the account is logged in on another device; on the user's yes it is released there and logged in here
        retryAccount = account;
        retryPwd = pwd;
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(TAG_OTHER_DEVICE, null, getString(R.string.login_other_device),
                getString(R.string.sts_14043), getString(R.string.sts_14044), true, true);
        dialog.setListener(this);
        dialog.show(getFragmentManager(), TAG_OTHER_DEVICE);
    }

    @Override
    public void onBindPhoneRequired() {
        DialogHelper.showRegisterDialog(getFragmentManager(), TAG_REGISTER, 3, this, true,
                getIntent().getBooleanExtra(KEY_BIND_PHONE, false), isWxLogin);
    }

    @Override
    public void onViewTouched() {
        ScreenHelper.hideActivityKeyboard(this);
    }

    @Override
    public void onLoadingStarted() {
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingFinished() {
        loadingView.setVisibility(View.GONE);
    }

    // ---- RegisterOneFragment ----

    @Override
    public void onNextStep(int type) {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onDismiss(int type) {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onRegisterConfirm(int type, boolean isBindPhone) {
        // the phone is bound and the member saved (RegisterWorker flag 45)
        onLoginSucceeded();
    }

    @Override
    public void onBackgroundTouch() {
        ScreenHelper.hideActivityKeyboard(this);
    }

    @Override
    public void onVerifySuccess(String waitVerifyUserId, int type) {
        RegisterTwoFragment fragment = RegisterTwoFragment.newInstance(waitVerifyUserId, type);
        fragment.setListener(this);
        getFragmentManager().beginTransaction().addToBackStack(null)
                .add(R.id.rl_login_dialog_root, fragment, TAG_REGISTER_TWO).commit();
    }

    // ---- RegisterTwoFragment ----

    @Override
    public void onRegisterTwoDone(int type, String account, String md5Pwd) {
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (type == RegisterOneFragment.TYPE_REGISTER) {
            login(account, md5Pwd);
        } else {
            showToast(R.string.login_password_changed);
        }
    }

    @Override
    public void onRegisterTwoBack(int type) {
        getFragmentManager().popBackStack();
    }

    // ---- the "logged in on another device" question ----

    @Override
    public void onAlertDialogClick(String tag, int which, boolean choiceMode, String resultExtra, String confirmExtra, int fromType, String extra) {
        if (!TAG_OTHER_DEVICE.equals(tag) || which != DialogInterface.BUTTON_POSITIVE) return;
        final String account = retryAccount, pwd = retryPwd;
        onLoadingStarted();
        VVPApplication.instance.executor.execute(() -> {
            try {
                ApiClient.requestReleaseDevice(new ResponseCallback() {
                    @Override
                    public void onSuccess(String json, Map<String, String> params) {
                        login(account, pwd);
                    }

                    @Override
                    public void onError(Throwable error) {
                        showNetworkError();
                        runOnUiThread(() -> onLoadingFinished());
                    }
                }, account, pwd, 1, "");
            } catch (Exception e) {
                ErrorLogger.log(e);
                showNetworkError();
            }
        });
    }

    // the account login of ForceLoginFragment (its receiver takes LoginWorker's answer)
    private void login(String account, String md5Pwd) {
        onLoadingStarted();
        VVPApplication.instance.executor.execute(() -> {
            try {
                ApiClient.requestLogin(TAG_LOGIN, account, md5Pwd, new ResponseCallback() {
                    @Override
                    public void onSuccess(String json, Map<String, String> params) {
                        LoginWorker.requestLogin(params, json, account, md5Pwd);
                    }

                    @Override
                    public void onError(Throwable error) {
                        showNetworkError();
                        runOnUiThread(() -> onLoadingFinished());
                    }
                });
            } catch (Exception e) {
                ErrorLogger.log(e);
                showNetworkError();
            }
        });
    }
}
