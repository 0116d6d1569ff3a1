/*
 * Shows a login page inside a dialog. It offers account and password login, QQ and Weixin login,
 * and guest, register and forgot-password actions, which are handed to a ForceLoginListener.
 * Password login hashes the password with MD5 and calls ApiClient.requestLogin on the app
 * executor. Login results arrive as local broadcasts handled by LoginActionReceiver, and QQ SDK
 * results arrive as EventBus events. gotLoading and gotNotLoading toggle button clickability
 * around each attempt. setListener must be called before onCreateView, because onCreateView and
 * the touch handler call the listener directly.
 */
package com.bravano.vvportal.fragment.dialog;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.volley.toolbox.NetworkImageView;
import com.qianhuaz.app.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.event.qq.QQLoginCancelEvent;
import com.bravano.vvportal.event.qq.QQLoginCompleteEvent;
import com.bravano.vvportal.event.qq.QQLoginErrorEvent;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.Md5Utils;
import com.bravano.vvportal.image.ImageUtil;
import com.bravano.vvportal.helper2.ConfigChecker;
import com.bravano.vvportal.helper2.LoginWorker;
import com.bravano.vvportal.helper2.ThirdLoginHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Member;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ResponseCallback;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ForceLoginFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Host activity, cast in onAttachContext and cleared in onDetach; it supplies alerts, toasts,
     * network errors, the isWxLogin flag and the QQ SDK handles.
     */
    private BaseActivity activity;
    private ForceLoginListener listener;
    /**
     * Set in onCreate; identifies this instance's requests so that onDestroy can cancel them
     * through cancelRequests.
     */
    private String tag;
    private LoginActionReceiver loginReceiver;
    private IWXAPI wxApi;


    /**
     * The flag stored under KEY_BIND_PHONE is read back in onCreate; when it is true, onCreateView
     * hides the page and calls onBindPhoneRequired instead of showing the login options.
     */
    public static ForceLoginFragment newInstance(boolean needBindPhone) {
        ForceLoginFragment f = new ForceLoginFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("KEY_BIND_PHONE", needBindPhone);
        f.setArguments(bundle);

        return f;
    }

    /**
     * 普通登录失败之后的提示
     */
    private void showLoginError(int errorCode) {
        int resId;
        // Code 1110 selects sts_12025; any other code, including the -1 sent for
        // login_worker_fail, selects sts_12009.
        if (errorCode == 1110) {
            resId = R.string.sts_12025;
        } else {
            resId = R.string.sts_12009;
        }

        showAlert(getString(resId));
    }

    /**
     * 处理第三方登录的结果
     */
    private void handleThirdLoginResult(Intent intentParam) {
        // Defaults to -1 when the extra is absent, and -1 is never treated as success.
        int errorCode = intentParam.getIntExtra("KEY_WORKER_DATA", -1);
        boolean isKicked = intentParam.getBooleanExtra("KEY_IS_THIRD_KICK_MEMBER", false);
        // Only a kicked result with a code other than 1 keeps the page open. A kicked result with
        // 1110 shows a toast and disables the host's buttons, while any other such code re-enables
        // them. Everything else, including a non-kicked failure, is reported as onLoginSucceeded.
        if (isKicked && errorCode != 1) {
            boolean enabled = true;
            if (errorCode == 1110) {
                activity.showToast(R.string.sts_12025);
                enabled = false;
            }

            listener.setLoginButtonsEnabled(enabled);
            listener.onLoadingFinished();
        } else {
            listener.onLoginSucceeded();
        }
    }

    /**
     * 显示错误提示
     */
    private void showAlert(String contentStr) {
        // Every alert from this page uses the same dialog tag.
        activity.showAlertDialog("ALERT_FORCE_LOGIN_PAGE", contentStr);
    }

    /**
     * 初始化微信API
     */
    private void initWxApi() {
        // registerApp uses the same id as creation and must run before sendWxAuthRequest in
        // onWeixinLoginClick.
        wxApi = WXAPIFactory.createWXAPI(VVPApplication.instance, "-1", true);
        wxApi.registerApp("-1");
    }

    /**
     * @param userName 账号
     * @param pwd      密码
     */
    private void loginWithPassword(final String userName, final String pwd) {
        // Without a network connection it only shows the network error, and the buttons stay
        // clickable.
        if (ApiClient.isNetworkAvailable()) {
            // Buttons are disabled before the background task starts, so a second tap cannot send
            // a duplicate request; isWxLogin is cleared to mark a non-Weixin attempt.
            gotLoading();
            activity.isWxLogin = false;
            // The request runs on the app executor. On success the raw response, tag and
            // credentials go to LoginWorker.requestLogin, and the receiver's login_worker_* cases
            // handle the outcomes of that flow.
            VVPApplication.instance.executor.execute(() -> {
                try {
                    ApiClient.requestLogin(tag, userName, pwd, new ResponseCallback() {
                        @Override
                        public void onSuccess(String tag, Map<String, String> response) {
                            LoginWorker.requestLogin(response, tag, userName, pwd);
                        }

                        @Override
                        public void onError(Throwable error) {
                            activity.showNetworkError();
                            gotNotLoading();
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                    activity.showNetworkError();
                    // gotNotLoading touches views, so it is posted to the UI thread from this
                    // background catch block.
                    activity.runOnUiThread(() -> gotNotLoading());
                }
            });
        } else {
            activity.showNetworkError();
        }
    }

    private void initQQLogin() {
        activity.initTencent();
    }

    /**
     * 更新页面样式：可以登录、不可以登录；
     * 是否可以直接登录；
     * LOGO
     */
    private void updateLoginOptions() {
        // For account-only login, guest, register and the whole third-party group are hidden.
        // Otherwise guest is hidden only when login is required, and the third-party buttons
        // follow the SDK configuration.
        boolean canLogin = LoginWorker.isAccountLoginOnly();
        if (canLogin) {
            btnGuestLogin.setVisibility(View.GONE);
            btnRegister.setVisibility(View.GONE);
            thirdBtnGroup.setVisibility(View.GONE);
        } else {
            boolean needLogin = LoginWorker.isLoginRequired();
            if (needLogin) btnGuestLogin.setVisibility(View.GONE);
            updateThirdPartyButtons();
        }

        // The logo URL is baseUrl, then "/", then logoPath.
        String logoAddr = VVPApplication.instance.appInfo.baseUrl + "/" +
                VVPApplication.instance.appInfo.logoPath;
        ImageUtil.loadNetworkImage(ivLogo, logoAddr);
    }

    private boolean qqEnabled;
    private boolean weixinEnabled;

    /**
     * 根据微信QQ是否能使用，更新第三方登陆按钮显示
     */
    private void updateThirdPartyButtons() {
        // With both SDKs, both buttons and the divider are shown. With only one, that button drops
        // its rule tied to the missing neighbour (QQ drops START_OF, Weixin drops END_OF) and is
        // centred. With neither, all three are hidden. The layout params are changed in place.
        if (qqEnabled && weixinEnabled) {
            btnQQ.setVisibility(View.VISIBLE);
            btnWeiXin.setVisibility(View.VISIBLE);
            splitView.setVisibility(View.VISIBLE);
        } else {
            splitView.setVisibility(View.GONE);
            if (qqEnabled) {
                btnQQ.setVisibility(View.VISIBLE);
                btnWeiXin.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnQQ.getLayoutParams();
                params.removeRule(RelativeLayout.START_OF);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
            } else if (weixinEnabled) {
                btnQQ.setVisibility(View.GONE);
                btnWeiXin.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnWeiXin.getLayoutParams();
                params.removeRule(RelativeLayout.END_OF);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
            } else {
                btnQQ.setVisibility(View.GONE);
                btnWeiXin.setVisibility(View.GONE);
                splitView.setVisibility(View.GONE);
            }
        }
    }

    private void bindClickListeners() {
        btnLogin.setOnClickListener(this);
        btnGuestLogin.setOnClickListener(this);
        btnForgetPwd.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        btnQQ.setOnClickListener(this);
        btnWeiXin.setOnClickListener(this);

        // A single watcher serves both fields, because every change re-reads both of them.
        LoginTextWatcher watcher = new LoginTextWatcher();
        etAccount.addTextChangedListener(watcher);
        etPwd.addTextChangedListener(watcher);
    }

    /**
     * 按钮状态控制：成功或失败之后
     */
    private void gotNotLoading() {
        // This also clears isWxLogin, so every finished attempt resets the Weixin flag.
        activity.isWxLogin = false;
        btnLogin.setClickable(true);
        btnGuestLogin.setClickable(true);
        btnForgetPwd.setClickable(true);
        btnRegister.setClickable(true);
        btnQQ.setClickable(true);
        btnWeiXin.setClickable(true);
    }

    /**
     * 按钮状态控制：流程开始
     */
    private void gotLoading() {
        // Only clickability changes here; listener.setLoginButtonsEnabled is separate state on the
        // host side.
        btnLogin.setClickable(false);
        btnGuestLogin.setClickable(false);
        btnForgetPwd.setClickable(false);
        btnRegister.setClickable(false);
        btnQQ.setClickable(false);
        btnWeiXin.setClickable(false);
    }

    private void onLoginClick() {
        String account = etAccount.getText().toString();
        String pwd = etPwd.getText().toString();
        // TextUtils.isEmpty checks the raw text, so whitespace-only input passes. The password is
        // MD5-hashed before loginWithPassword, so the plain text is never sent.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(pwd)) {
            showEmptyInputError();
        } else {
            loginWithPassword(account, Md5Utils.md5String(pwd));
        }
    }

    private void onQQLoginClick() {
        // A click is ignored when QQ is not configured. Otherwise login starts through
        // activity.tencent with scope "all", and the QQLogin*Event subscribers below handle the
        // outcome.
        if (qqEnabled) {
            if (ApiClient.isNetworkAvailable()) {
                gotLoading();
                listener.onLoadingStarted();
                activity.isWxLogin = false;
                activity.tencent.login(activity, "all", activity.qqLoginListener);
            } else {
                activity.showNetworkError();
            }
        }
    }

    private void onWeixinLoginClick() {
        if (weixinEnabled) {
            if (ApiClient.isNetworkAvailable()) {
                // When Weixin is missing, a toast is shown and the method returns before the
                // buttons are disabled, so nothing needs restoring.
                boolean installed = wxApi.isWXAppInstalled();
                if (!installed) {
                    activity.showToast(R.string.sts_13053);
                    return;
                }

                gotLoading();
                // Set before the auth request is sent; gotNotLoading clears it.
                activity.isWxLogin = true;
                listener.onLoadingStarted();
                ThirdLoginHelper.sendWxAuthRequest(wxApi);
            } else {
                activity.showNetworkError();
            }
        }
    }

    private void showEmptyInputError() {
        showAlert(getString(R.string.sts_12025));
    }

    private void registerLoginReceiver() {

        // Created and registered in onCreate and unregistered in onDestroy, so it outlives the
        // view. It listens for seven actions.
        loginReceiver = new LoginActionReceiver();

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("login_worker_success");
        intentFilter.addAction("login_worker_fail");

        intentFilter.addAction("third_login_set_btn_true");
        intentFilter.addAction("third_login_fail");

        intentFilter.addAction("third_login_kick_member");
        intentFilter.addAction("third_login_bind_pn");

        intentFilter.addAction("third_login_success");

        BroadcastHelper.registerReceiver(loginReceiver, intentFilter);
    }

    @Override
    protected void onAttachContext(Context context) {
        // The host must be a BaseActivity, or this cast throws ClassCastException.
        activity = (BaseActivity) getActivity();
    }

    public void setListener(ForceLoginListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Guest, forgot-password and register go straight to the listener without entering the
        // loading state.
        switch (v.getId()) {
            case R.id.btn_force_login:
                onLoginClick();
                break;
            case R.id.btn_force_guest_login:
                listener.onGuestLogin();
                break;
            case R.id.btn_force_forget_pwd:
                listener.onForgetPassword();
                break;
            case R.id.btn_force_register:
                listener.onRegister();
                break;
            case R.id.rl_force_qq_login:
                onQQLoginClick();
                break;
            case R.id.rl_force_weixin_login:
                onWeixinLoginClick();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The current millis make the tag distinct for each instance, which keeps cancelRequests
        // in onDestroy scoped to this fragment.
        tag = this.getClass().getSimpleName() + System.currentTimeMillis();

        Bundle bundle = getArguments();
        if (bundle != null) {
            bindPhone = bundle.getBoolean("KEY_BIND_PHONE", false);
        }

        registerLoginReceiver();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_force_login, container, false);

        unbinder = ButterKnife.bind(this, view);

        // Both flags are computed before the bindPhone branch, because updateLoginOptions reads
        // them through updateThirdPartyButtons.
        qqEnabled = ConfigChecker.isQqAppIdSet();
        weixinEnabled = ConfigChecker.isKeyAndIdSet();

        // In bind-phone mode no click listeners are bound and neither SDK is initialised.
        if (bindPhone) {
            view.setVisibility(View.INVISIBLE);
            listener.onBindPhoneRequired();
        }
        else {
            view.setVisibility(View.VISIBLE);

            updateLoginOptions();
            bindClickListeners();

            if (qqEnabled) initQQLogin();
            if (weixinEnabled) initWxApi();
        }

        // Set in both branches, so the listener hears every touch on the root even while the page
        // is invisible.
        view.setOnTouchListener((v, event) -> {
            listener.onViewTouched();

            // 拦截dialog上的事件，不往下传递
            return true;
        });

        // Registration is paired with unregister in onDestroyView; a recreated view registers
        // again.
        EventBus.getDefault().register(this);

        return view;
    }

    @Override
    public void onDestroy() {
        // The receiver and pending requests belong to the fragment's whole lifetime, not to its
        // view, so they are released here.
        BroadcastHelper.unregisterReceiver(loginReceiver);
        VVPApplication.instance.cancelRequests(tag);

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Unregistering first stops event handlers from reaching views that unbind is about to
        // null.
        EventBus.getDefault().unregister(this);
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    /**
     * These fields are filled by ForceLoginFragment_ViewBinding through ButterKnife.bind and
     * nulled by unbind, so the binder must be able to access them.
     */
    @BindView(R.id.iv_force_logo)
    public NetworkImageView ivLogo;
    @BindView(R.id.et_force_account)
    public EditText etAccount;
    @BindView(R.id.et_force_pwd)
    public EditText etPwd;
    @BindView(R.id.btn_force_login)
    public Button btnLogin;
    @BindView(R.id.btn_force_guest_login)
    public Button btnGuestLogin;
    @BindView(R.id.btn_force_forget_pwd)
    public Button btnForgetPwd;
    @BindView(R.id.btn_force_register)
    public Button btnRegister;
    @BindView(R.id.rl_force_qq_login)
    public View btnQQ;
    @BindView(R.id.rl_force_weixin_login)
    public View btnWeiXin;
    @BindView(R.id.rl_force_login_btn_group)
    public View thirdBtnGroup;
    @BindView(R.id.split_line)
    public View splitView;

    private Unbinder unbinder;
    private boolean bindPhone;

    /**
     * Cancel and error are handled the same way: buttons restored on both sides and loading ended.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQQLoginCancel(QQLoginCancelEvent event) {
        gotNotLoading();
        listener.setLoginButtonsEnabled(true);
        listener.onLoadingFinished();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQQLoginComplete(QQLoginCompleteEvent event) {
        // The QQ result goes to ThirdLoginHelper.loginWithQq, and the buttons stay disabled until
        // a third_login_* broadcast arrives.
        ThirdLoginHelper.loginWithQq(activity.tencent, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQQLoginError(QQLoginErrorEvent event) {
        gotNotLoading();
        listener.setLoginButtonsEnabled(true);
        listener.onLoadingFinished();
    }

    public interface ForceLoginListener {
        void setLoginButtonsEnabled(boolean enabled);

        void onRegister();

        void onGuestLogin();

        void onForgetPassword();

        void onLoginSucceeded();

        void onMemberKicked(Member member);

        void onRetryLogin(String account, String pwd);

        void onBindPhoneRequired();

        void onViewTouched();

        void onLoadingStarted();

        void onLoadingFinished();
    }

    /**
     * The selected state only reflects whether both fields are filled; onLoginClick still checks
     * them itself.
     */
    class LoginTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String userName = etAccount.getText().toString();
            String pwd = etPwd.getText().toString();
            if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pwd)) {
                // This uses setSelected rather than setEnabled, so the button stays clickable
                // while empty.
                btnLogin.setSelected(false);
            } else {
                btnLogin.setSelected(true);
            }
        }
    }

    class LoginActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A broadcast without an action is ignored.
            if (action == null) {
                return;
            }

            switch (action) {
                case "login_worker_success":
                    int resultCode1 = intent.getIntExtra("KEY_WORKER_DATA", -1);
                    String userName = intent.getStringExtra("KEY_LOGIN_ACCOUNT");
                    String pwd = intent.getStringExtra("KEY_LOGIN_PWD");
                    // 登录成功
                    if (resultCode1 == 1) {
                        listener.onLoginSucceeded();
                    }
                    else if (resultCode1 == 1216) {
                        listener.onRetryLogin(userName, pwd);
                        gotNotLoading();
                    }
                    // 登陆失败，提示并恢复按钮
                    else {
                        showLoginError(resultCode1);
                        gotNotLoading();
                    }

                    break;
                case "login_worker_fail":
                    showLoginError(-1);
                    gotNotLoading();
                    break;

                case "third_login_success":
                    handleThirdLoginResult(intent);
                    break;

                case "third_login_fail":
                    // Unlike third_login_set_btn_true, a failure also re-enables the host's
                    // buttons.
                    listener.setLoginButtonsEnabled(true);
                    gotNotLoading();
                    listener.onLoadingFinished();
                    break;
                case "third_login_set_btn_true":
                    gotNotLoading();
                    listener.onLoadingFinished();
                    break;
                // gotNotLoading is not called here, so this page's buttons stay unclickable while
                // phone binding is handled.
                case "third_login_bind_pn":
                    listener.onBindPhoneRequired();
                    listener.onLoadingFinished();
                    break;
                case "third_login_kick_member":
                    // KEY_WORKER_DATA holds a serialized Member for this action but an int code
                    // for third_login_success.
                    Member kickedMember = (Member) intent.getSerializableExtra("KEY_WORKER_DATA");
                    listener.onMemberKicked(kickedMember);
                    gotNotLoading();
                    listener.onLoadingFinished();
                    break;
            }
        }
    }
}
