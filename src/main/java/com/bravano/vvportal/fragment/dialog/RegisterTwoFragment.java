package com.bravano.vvportal.fragment.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.Md5Utils;
import com.bravano.vvportal.helper2.RegisterWorker;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ResponseCallback;

import java.util.Map;

/**
 * The second step after RegisterOneFragment verified the phone's code: the new password. Register (type 1):
 * regist (RegisterWorker flag 43, register_two_*); forgot password (type 2): changePwd with the verified
 * code (flag 44, register_modify_pass_*). The result goes to RegisterTwoListener with the md5 password.
 */
public class RegisterTwoFragment extends BaseFragment implements View.OnClickListener, PopupFragmentTitle.OnTitleActionListener {

    private BaseActivity activity;
    private RegisterTwoListener listener;
    private String requestTag;
    private String account;
    private int type;
    private String md5Pwd;
    private EditText etPwd, etPwdAgain;
    private TextView btnConfirm;
    private ResultReceiver receiver;

    public static RegisterTwoFragment newInstance(String account, int type) {
        RegisterTwoFragment f = new RegisterTwoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("KEY_ACCOUNT", account);
        bundle.putInt("KEY_TYPE", type);
        f.setArguments(bundle);
        return f;
    }

    public void setListener(RegisterTwoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachContext(Context context) {
        activity = (BaseActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestTag = getClass().getSimpleName() + System.currentTimeMillis();
        account = getArguments().getString("KEY_ACCOUNT");
        type = getArguments().getInt("KEY_TYPE");
        receiver = new ResultReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("register_two_success");
        filter.addAction("register_two_fail");
        filter.addAction("register_modify_pass_success");
        filter.addAction("register_modify_pass_fail");
        BroadcastHelper.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_register_two, container, false);
        PopupFragmentTitle title = view.findViewById(R.id.pft_register_two);
        title.setTitle(type == RegisterOneFragment.TYPE_FORGOT_PASS ? R.string.sts_12043 : R.string.sts_12044);
        title.setPTFLis(this);
        etPwd = view.findViewById(R.id.et_register_pwd);
        etPwdAgain = view.findViewById(R.id.et_register_pwd_again);
        btnConfirm = view.findViewById(R.id.btn_register_confirm);
        btnConfirm.setOnClickListener(this);
        // the panel keeps the touches from the page under it
        view.setOnTouchListener((v, event) -> true);
        return view;
    }

    @Override
    public void onClick(View v) {
        String pwd = etPwd.getText().toString();
        if (TextUtils.isEmpty(pwd) || !pwd.equals(etPwdAgain.getText().toString())) {
            activity.showToast(R.string.login_password_mismatch);
            return;
        }
        if (!ApiClient.isNetworkAvailable()) {
            activity.showNetworkError();
            return;
        }
        md5Pwd = Md5Utils.md5String(pwd);
        btnConfirm.setClickable(false);
        VVPApplication.instance.executor.execute(() -> {
            try {
                if (type == RegisterOneFragment.TYPE_REGISTER) {
                    ApiClient.requestRegist(requestTag, account, md5Pwd, new Callback(43));
                } else {
                    ApiClient.requestResetPassword(requestTag, account, md5Pwd, new Callback(44));
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                activity.showNetworkError();
                activity.runOnUiThread(() -> btnConfirm.setClickable(true));
            }
        });
    }

    @Override
    public void onTitleBackClicked() {
        listener.onRegisterTwoBack(type);
    }

    @Override
    public void onDestroy() {
        BroadcastHelper.unregisterReceiver(receiver);
        VVPApplication.instance.cancelRequests(requestTag);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    public interface RegisterTwoListener {
        void onRegisterTwoDone(int type, String account, String md5Pwd);

        void onRegisterTwoBack(int type);
    }

    class Callback implements ResponseCallback {
        private final int flag;

        Callback(int flag) {
            this.flag = flag;
        }

        @Override
        public void onSuccess(String json, Map<String, String> params) {
            if (flag == 43) {
                RegisterWorker.submitRegisterTwoAsync(flag, json, params);
            } else {
                RegisterWorker.submitModifyPassAsync(flag, json, params);
            }
        }

        @Override
        public void onError(Throwable error) {
            activity.showNetworkError();
            activity.runOnUiThread(() -> btnConfirm.setClickable(true));
        }
    }

    class ResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null || activity == null) return;
            if (action.endsWith("_success") && intent.getIntExtra("KEY_WORKER_DATA", -1) == 1) {
                listener.onRegisterTwoDone(type, account, md5Pwd);
                return;
            }
            int code = intent.getIntExtra("KEY_WORKER_DATA", -1);
            activity.showToast(code == 1104 ? R.string.sts_12042 : code == 1105 ? R.string.sts_12039 : R.string.sts_14019);
            btnConfirm.setClickable(true);
        }
    }
}
