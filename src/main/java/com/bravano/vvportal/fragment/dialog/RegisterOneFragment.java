/*
 * Collects an account (phone number) and a verification code for three modes: register (type 1),
 * forgot password (type 2) and type 3, which binds a phone number. Button clicks validate the
 * input, send an ApiClient request and pass each successful raw response to RegisterWorker with
 * flag 40 (send code), 41 (check code) or 45 (bind phone). The result comes back as a
 * "register_one_success" or "register_one_fail" broadcast to the inner receiver. That receiver
 * starts a 60-second countdown on the get-code button, shows inline alerts, or calls the
 * RegisterListener. setListener must be called before arguments are read or views receive input,
 * because mListener is used with no null check.
 */
package com.bravano.vvportal.fragment.dialog;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.ScreenHelper;
import com.bravano.vvportal.helper.TextUtil;
import com.bravano.vvportal.helper2.RegisterWorker;
import com.bravano.vvportal.helper2.ThirdLoginHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ResponseCallback;

import java.util.Map;

/**
 * Listens to its own countdown animator, to clicks on its views and to the title bar's back
 * action.
 */
public class RegisterOneFragment extends BaseFragment implements Animator.AnimatorListener,ValueAnimator.AnimatorUpdateListener, View.OnClickListener,
        PopupFragmentTitle.OnTitleActionListener {

    /**
     * Bundle keys written by newInstance and read back in initData.
     */
    private static final String KEY_TYPE = "KEY_TYPE";
    private static final String KEY_IS_FORCE = "KEY_IS_FORCE";
    private static final String KEY_IS_BIND_PHONE = "KEY_IS_BIND_PHONE";
    private static final String KEY_IS_WX_LOGIN = "KEY_IS_WX_LOGIN";


    private BaseActivity activity;

    /**
     * Type 3 has no constant but is handled in updateUI, sendCode, checkFormAndRegister and
     * onDestroy.
     */
    public static final int TYPE_FORGOT_PASS = 2;
    public static final int TYPE_REGISTER = 1;

    private Handler handler;
    private ValueAnimator valueAnimator;
    /**
     * Built in initData from the class name and creation time, so each instance gets its own tag;
     * onDestroy cancels the requests that carry it.
     */
    private String requestTag;
    /**
     * Posted to handler with a delay to hide an alert again; showAccountAlert and showCodeAlert
     * remove any pending copy first.
     */
    private Runnable hideAccountAlert;
    private Runnable hideCodeAlert;

    private View dismissButton, accountAlertIcon, codeAlertIcon;
    private TextView tvGetCode;
    private TextView btnRegister;
    /**
     * Filled and cleared by RegisterOneFragment_ViewBinding, not by findViews, so it is null after
     * onDestroyView.
     */
    @BindView(R.id.btn_unbind_phone)
    public TextView btnUnBindPhone;
    private TextView accountAlertText, codeAlertText;
    private EditText etAccount, etCode;
    private PopupFragmentTitle pftTitle;
    /**
     * Unit text appended to the remaining seconds shown on the get-code button.
     */
    private String timeSuffix;
    private int type;
    /**
     * Last integer the countdown animator reported; lets onAnimationUpdate skip frames whose
     * whole-second value has not changed.
     */
    private int lastTime;

    private boolean isForce;
    private boolean isBindPhone;
    private boolean isWxLogin;
    private RegisterListener mListener;
    /**
     * Set to the entered phone number when the code check response arrives, then handed to
     * onVerifySuccess when the flag 41 broadcast reports success.
     */
    private String waitVerifyUserId;

    //绑定广播
    private RegisterResultReceiver receiver;

    private Unbinder unbinder;

    /**
     * Stores all four options in the argument bundle, so they are read again in initData when the
     * fragment is recreated.
     */
    public static RegisterOneFragment newInstance(int type, boolean isForce, boolean isBindPhone, boolean isWxLogin) {
        RegisterOneFragment fm = new RegisterOneFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_TYPE, type);
        bundle.putBoolean(KEY_IS_FORCE, isForce);
        bundle.putBoolean(KEY_IS_BIND_PHONE, isBindPhone);
        bundle.putBoolean(KEY_IS_WX_LOGIN, isWxLogin);
        fm.setArguments(bundle);
        return fm;
    }

    private void findViews(View view) {
        dismissButton = view.findViewById(R.id.btn_register_one_dismiss_dialog);
        tvGetCode = view.findViewById(R.id.tv_register_get_code);

        btnRegister = view.findViewById(R.id.btn_register_register);

        etAccount = view.findViewById(R.id.et_register_account);
        etCode = view.findViewById(R.id.et_register_code);

        accountAlertIcon = view.findViewById(R.id.ic_register_one_account_alert);
        codeAlertIcon = view.findViewById(R.id.ic_register_one_code_alert);

        accountAlertText = view.findViewById(R.id.tv_register_one_account_alert);
        codeAlertText = view.findViewById(R.id.tv_register_one_code_alert);

        pftTitle = view.findViewById(R.id.pft_register_one);
    }

    /**
     * Type 1 keeps the button text from the layout; types 2 and 3 replace it. The unbind button is
     * shown only when no phone is bound yet, the app allows skipping, and the login is a WeChat
     * login. Otherwise it is INVISIBLE, which keeps its space in the layout.
     */
    private void updateUI() {
        if (type == TYPE_REGISTER) {
            pftTitle.setTitle(R.string.sts_12044);
        } else if (type == TYPE_FORGOT_PASS) {
            pftTitle.setTitle(R.string.sts_12043);
            TextUtil.setTextOrEmpty(btnRegister, getResources().getString(R.string.sts_12033));
        } else if (type == 3) {
            pftTitle.setTitle(R.string.sts_12029);
            TextUtil.setTextOrEmpty(btnRegister, getResources().getString(R.string.sts_12012));
            etAccount.setHint(R.string.sts_12027);
        }
        btnUnBindPhone.setVisibility(!isBindPhone && VVPApplication.instance.appInfo.canSkipBindPhone() && isWxLogin ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Runs from onCreate, before any view exists, so the hide runnables only refer to alert views;
     * they execute later, after findViews has set them. A missing bundle calls finishWithError,
     * which needs activity and mListener to be set already.
     */
    private void initData() {
        requestTag = this.getClass().getSimpleName() + System.currentTimeMillis();
        timeSuffix = getResources().getString(R.string.sts_12017);
        handler = new Handler();
        Bundle arguments = getArguments();
        if (arguments != null) {
            type = arguments.getInt(KEY_TYPE);
            isForce = arguments.getBoolean(KEY_IS_FORCE);
            isBindPhone = arguments.getBoolean(KEY_IS_BIND_PHONE);
            isWxLogin = arguments.getBoolean(KEY_IS_WX_LOGIN);
        } else {
            finishWithError();
        }
        //广播
        registerReceiver();
        //动画
        createValueAnimator();
        //任务
        hideCodeAlert = () -> {
            codeAlertIcon.setVisibility(View.GONE);
            codeAlertText.setVisibility(View.GONE);
        };
        hideAccountAlert = () -> {
            accountAlertIcon.setVisibility(View.GONE);
            accountAlertText.setVisibility(View.GONE);
        };
    }

    /**
     * Unregistered in onDestroy; the receiver reacts only to these two actions.
     */
    private void registerReceiver() {
        receiver = new RegisterResultReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("register_one_success");
        filter.addAction("register_one_fail");
        BroadcastHelper.registerReceiver(receiver, filter);
    }

    /**
     * Shows an error toast and asks the host to close this dialog with the current type.
     */
    private void finishWithError() {
        activity.showToast(R.string.sts_14019);
        mListener.onDismiss(type);
    }

    /**
     * In force mode the dismiss button is hidden and gets no listener, so the dialog cannot be
     * closed from there.
     */
    private void setListeners() {
        tvGetCode.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        pftTitle.setPTFLis(this);
        if (dismissButton != null) {
            if (isForce) {
                dismissButton.setVisibility(View.GONE);
            } else {
                dismissButton.setOnClickListener(this);
            }
        }

        setBtnClickable(true);
    }

    /**
     * Checks run in order: empty, then format; sendCode is reached only by a valid account.
     */
    private void checkPhoneAndSendCode(String pn) {
        if (TextUtils.isEmpty(pn)) {
            showPNEmptyAlert();
            return;
        }
        if (TextUtil.isValidAccount(pn)) {
            sendCode(pn);
        } else {
            showInValidAccountAlert();
        }
    }

    /**
     * Checks run in order: empty account, account format, then empty code; the code's format is
     * not checked here. Type 3 goes to bindPn, which takes the code first; the other types go to
     * verifyCode.
     */
    private void checkFormAndRegister(String pn, String code) {
        if (TextUtils.isEmpty(pn)) {
            showPNEmptyAlert();
            return;
        }

        if (!TextUtil.isValidAccount(pn)) {
            showInValidAccountAlert();
            return;
        }

        if (TextUtils.isEmpty(code)) {
            showCodeInvalidError();
            return;
        }

        if (type == 3) {
            bindPn(code, pn);
        } else {
            verifyCode(pn, code);
        }
    }

    //获取验证码
    private void sendCode(final String pn) {
        // The get-code button stays disabled from here until the countdown ends or a failure
        // resets it. A success response does not start the countdown itself; RegisterWorker is
        // expected to broadcast flag 40, and the receiver starts it only when the data is 1.
        if (ApiClient.isNetworkAvailable()) {
            tvGetCode.setClickable(false);
            VVPApplication.instance.executor.execute(() -> {
                try {
                    // Type 1 maps to 1 and type 3 to 3; any other type, including 2, maps to 2.
                    int codeType;
                    if (type == TYPE_REGISTER) {
                        codeType = 1;
                    } else if (type == 3) {
                        codeType = 3;
                    } else {
                        codeType = 2;
                    }
                    ApiClient.requestCode(
                            requestTag, pn, codeType, new ResponseCallback() {
                                @Override
                                public void onSuccess(String json, Map<String, String> params) {
                                    RegisterWorker.submitRegisterAsync(40, json, params);
                                }

                                @Override
                                public void onError(Throwable error) {
                                    activity.showNetworkError();
                                    resetCodeButton();
                                }
                            });
                } catch (Exception e) {
                    // Reached when building or sending the request throws on the executor thread,
                    // so the button reset is posted back to the UI thread.
                    ErrorLogger.log(e);
                    activity.showNetworkError();
                    activity.runOnUiThread(() -> resetCodeButton());
                }
            });
        } else {
            activity.showNetworkError();
        }
    }

    private void verifyCode(final String pn, final String code) {
        // The register button stays disabled until the flag 41 broadcast arrives or the request
        // fails.
        if (ApiClient.isNetworkAvailable()) {
            btnRegister.setClickable(false);
            VVPApplication.instance.executor.execute(() -> {
                try {
                    ApiClient.requestVerifyCode(requestTag, pn, code, new ResponseCallback() {
                        @Override
                        public void onSuccess(String json, Map<String, String> params) {
                            // Saved before handing off, so the receiver can report this number
                            // when it gets the flag 41 result.
                            waitVerifyUserId = pn;
                            RegisterWorker.submitModifyPassAsync(41, json, params);
                        }

                        @Override
                        public void onError(Throwable error) {
                            activity.showNetworkError();
                            resetRegisterButton();
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    activity.showNetworkError();
                    activity.runOnUiThread(() -> resetRegisterButton());
                }
            });

        } else {
            activity.showNetworkError();
        }
    }

    private void bindPn(final String code, final String pn) {
        // Unlike sendCode and verifyCode, this sends its request on the calling thread without the
        // executor. isBindPhone selects requestWxGzhBindPn, which carries requestTag, or
        // requestBindPn, which takes no tag. Both paths report under flag 45 and pass isBindPhone
        // on to RegisterWorker.
        if (ApiClient.isNetworkAvailable()) {
            btnRegister.setClickable(false);
            try {
                if (isBindPhone) {
                    ApiClient.requestWxGzhBindPn(requestTag, pn, code, new ResponseCallback() {
                        @Override
                        public void onSuccess(String json, Map<String, String> params) {
                            RegisterWorker.submitBindPhoneAsync(45, isBindPhone, json, params);
                        }

                        @Override
                        public void onError(Throwable error) {
                            activity.showNetworkError();
                            resetRegisterButton();
                        }
                    });
                } else {
                    ApiClient.requestBindPn(new ResponseCallback() {
                        @Override
                        public void onSuccess(String json, Map<String, String> params) {
                            RegisterWorker.submitBindPhoneAsync(45, isBindPhone, json, params);
                        }

                        @Override
                        public void onError(Throwable error) {
                            activity.showNetworkError();
                            resetRegisterButton();
                        }
                    }, pn, code);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                activity.showNetworkError();
                activity.runOnUiThread(() -> resetRegisterButton());
            }
        } else {
            activity.showNetworkError();
        }
    }

    /**
     * Also re-enables the unbind button, which onBindPnJump disables; the null check covers the
     * time after onDestroyView has cleared the binding.
     */
    private void resetRegisterButton() {
        btnRegister.setClickable(true);
        if (btnUnBindPhone != null) {
            btnUnBindPhone.setClickable(true);
        }
    }

    /**
     * Restores the get-code button's idle text and colour after the countdown ends or is
     * cancelled, or after a send fails.
     */
    private void resetCodeButton() {
        tvGetCode.setClickable(true);
        TextUtil.setTextOrEmpty(tvGetCode, getResources().getString(R.string.sts_12010));
        tvGetCode.setBackgroundColor(getResources().getColor(R.color.bg_confirm_code));
    }

    private void setBtnClickable(boolean enable) {
        tvGetCode.setClickable(enable);
        btnRegister.setClickable(enable);
    }

    public void setListener(RegisterListener listener) {
        mListener = listener;
    }

    /**
     * Counts from 0 to 60 linearly over 60 000 ms, so the value grows by about one each second;
     * onAnimationUpdate turns it into remaining seconds.
     */
    private void createValueAnimator() {
        valueAnimator = ValueAnimator.ofInt(0, 60);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addListener(this);
        valueAnimator.setDuration(60 * 1000);
        valueAnimator.addUpdateListener(this);
    }

    /**
     * The delay comes from an integer resource and is shared by both kinds of alert.
     */
    private void scheduleAutoHideCodeAlert() {
        Resources resources = getResources();
        handler.postDelayed(hideCodeAlert, resources.getInteger(R.integer.alert_dismiss_time));
    }

    private void scheduleAutoHideAccountAlert() {
        Resources resources = getResources();
        handler.postDelayed(hideAccountAlert, resources.getInteger(R.integer.alert_dismiss_time));
    }

    private void showPNEmptyAlert() {
        showAccountAlert(getResources().getString(R.string.sts_12023));
        scheduleAutoHideAccountAlert();
    }

    private void showCodeInvalidError() {
        showCodeAlert(getResources().getString(R.string.sts_12022));
        scheduleAutoHideCodeAlert();
    }

    private void showInValidAccountAlert() {
        showAccountAlert(getResources().getString(R.string.sts_12024));
        scheduleAutoHideAccountAlert();
    }

    private void showDifferentAccountAlert() {
        showAccountAlert(getResources().getString(R.string.sts_12042));
        scheduleAutoHideAccountAlert();
    }

    private void showGetCodeErrorAlert() {
        showAccountAlert(getResources().getString(R.string.sts_12040));
        scheduleAutoHideAccountAlert();
    }

    /**
     * Removing the pending hide first gives a new alert the full delay. Otherwise an older hide
     * that was posted 2 seconds earlier would remove the new message early.
     */
    private void showCodeAlert(String msg) {
        handler.removeCallbacks(hideCodeAlert);
        codeAlertIcon.setVisibility(View.VISIBLE);
        codeAlertText.setVisibility(View.VISIBLE);
        TextUtil.setTextOrEmpty(codeAlertText, msg);
    }

    private void showAccountAlert(String msg) {
        handler.removeCallbacks(hideAccountAlert);
        accountAlertIcon.setVisibility(View.VISIBLE);
        accountAlertText.setVisibility(View.VISIBLE);
        TextUtil.setTextOrEmpty(accountAlertText, msg);
    }

    /**
     * Used for flag 40 (send code) results that are not 1. Code 1104 shows the different-account
     * alert, 1103 shows the get-code error alert, and every other value shows a toast.
     */
    private void handleVerifyCodeError(int ec) {
        if (ec == 1104) {
            showDifferentAccountAlert();
        } else if (ec == 1103) {
            showGetCodeErrorAlert();
        } else {
            activity.showToast(R.string.sts_12011);
        }
    }

    /**
     * Used for flag 41 and 45 results that are not 1. Code 1105 shows the same message inline
     * under the code field with auto-hide; any other value shows it as a toast.
     */
    private void handleSendCodeError(int ec) {
        if (ec == 1105) {
            showCodeAlert(getResources().getString(R.string.sts_12039));
            scheduleAutoHideCodeAlert();
        } else {
            activity.showToast(R.string.sts_12039);
        }
    }

    @Override
    protected void onAttachContext(Context context) {
        // The cast fails with ClassCastException unless the host activity extends BaseActivity;
        // onDetach clears the field again.
        activity = (BaseActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        // Binding runs before updateUI because updateUI reads btnUnBindPhone, which only the
        // binding sets.
        View view = inflater.inflate(R.layout.fragment_login_register_one, container, false);
        unbinder = ButterKnife.bind(this, view);
        findViews(view);
        setListeners();
        updateUI();

        // Returning true consumes every touch that reaches the root view, so it does not pass
        // through to views behind the dialog; the host decides what a background touch does.
        view.setOnTouchListener((v, event) -> {
            mListener.onBackgroundTouch();
            return true;
        });
        return view;
    }

    @Override
    public void onClick(View v) {
        // Drops a click when ScreenHelper reports it as throttled.
        if (ScreenHelper.isLongClickThrottled()) return;
        switch (v.getId()) {
            case R.id.tv_register_get_code:
                checkPhoneAndSendCode(etAccount.getText().toString());
                break;
            case R.id.btn_register_register:
                checkFormAndRegister(etAccount.getText().toString(), etCode.getText().toString());
                break;
            case R.id.btn_register_one_dismiss_dialog:
                mListener.onDismiss(type);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Removes pending alert hides, cancels tagged requests and stops the receiver, so no
        // callback reaches this fragment's views after teardown.
        handler.removeCallbacksAndMessages(null);
        VVPApplication.instance.cancelRequests(requestTag);
        //取消广播注册
        BroadcastHelper.unregisterReceiver(receiver);

        valueAnimator.cancel();

        if (type == 3) {
            // Type 3 broadcasts through ThirdLoginHelper when it closes.
            ThirdLoginHelper.sendSetBtnTrueBroadcast();
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Clears btnUnBindPhone and its click listener.
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    @Override
    public void onTitleBackClicked() {
        if (isBindPhone) {//直接关闭
            mListener.onDismiss(type);
        } else {
            mListener.onNextStep(type);
        }
    }

    /**
     * Cancel and end both restore the get-code button, so it becomes usable again however the
     * countdown stops.
     */
    @Override
    public void onAnimationCancel(Animator animation) {
        resetCodeButton();
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        resetCodeButton();
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // Shows the full 60 seconds at once, before the first update frame arrives.
        TextUtil.setTextOrEmpty(tvGetCode, "60" + timeSuffix);
        tvGetCode.setBackgroundColor(getResources().getColor(R.color.bg_confirm_code_timing));
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Remaining seconds are 60 minus the animated value, padded to two digits. For example, a
        // value of 53 gives 7, shown as "07" plus the suffix, and a value of 0 gives "60".
        Integer value = (Integer) animation.getAnimatedValue();
        if (lastTime != value) {
            int time = 60 - value;
            TextUtil.setTextOrEmpty(tvGetCode, time < 10 ? "0" + time + timeSuffix : time + timeSuffix);
            lastTime = value;
        }
    }

    @OnClick(R.id.btn_unbind_phone)
    public void onBindPnJump() {
        if (ScreenHelper.isLongClickThrottled()) return;

        // Only acts when pending WeChat user info exists; the button stays disabled until
        // resetRegisterButton re-enables it.
        if (VVPApplication.instance.pendingBindUserInfo != null) {
            btnUnBindPhone.setClickable(false);
            ThirdLoginHelper.loginWithWxUserInfo(VVPApplication.instance.pendingBindUserInfo, true);
        }
    }

    /**
     * Host callbacks for closing the dialog, moving on, background touches, a verified code (with
     * the stored phone number) and a confirmed bind.
     */
    public interface RegisterListener {
        void onNextStep(int type);

        void onDismiss(int type);

        void onRegisterConfirm(int type, boolean isBindPhone);

        void onBackgroundTouch();

        void onVerifySuccess(String waitVerifyUserId, int type);
    }

    /**
     * Reads the action and the flag; KEY_WORKER_DATA equal to 1 counts as success, and any other
     * value is passed to an error handler.
     */
    class RegisterResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();
            if (null == intentAction) return;
            //40 获取验证码，41 验证验证码，45 绑定手机号
            int flag = intent.getIntExtra("KEY_WORKER_FLAG", -1);

            switch (intentAction) {
                case "register_one_success":

                    // Send code succeeded: the countdown starts and the button stays disabled
                    // while it runs.
                    if (flag == 40) {
                        int data = intent.getIntExtra("KEY_WORKER_DATA", -1);
                        if (data == 1) {
                            valueAnimator.start();
                            tvGetCode.setClickable(false);
                        } else {
                            handleVerifyCodeError(data);
                            resetCodeButton();
                        }
                    } else if (flag == 41) {//验证手机号的验证码是否正确
                        int code = intent.getIntExtra("KEY_WORKER_DATA", -1);
                        if (code == 1) {
                            mListener.onVerifySuccess(waitVerifyUserId, type);
                        } else {
                            handleSendCodeError(code);
                            resetRegisterButton();
                        }
                    } else if (flag == 45) {
                        // Bind succeeded: the host gets the type together with isBindPhone.
                        int code = intent.getIntExtra("KEY_WORKER_DATA", -1);
                        if (code == 1) {
                            mListener.onRegisterConfirm(type, isBindPhone);
                        } else {
                            handleSendCodeError(code);
                            resetRegisterButton();
                        }
                    }
                    break;
                case "register_one_fail":

                    // Failure broadcasts only re-enable the button that started the matching
                    // request and show no message.
                    if (flag == 40) {

                        resetCodeButton();
                    } else if (flag == 41) {

                        resetRegisterButton();
                    } else if (flag == 45) {

                        resetRegisterButton();
                    }

                    break;
            }
        }
    }
}
