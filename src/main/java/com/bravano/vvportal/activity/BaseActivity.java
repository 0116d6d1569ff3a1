package com.bravano.vvportal.activity;

import android.app.Activity;
import android.widget.Toast;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.event.qq.QQLoginCancelEvent;
import com.bravano.vvportal.event.qq.QQLoginCompleteEvent;
import com.bravano.vvportal.event.qq.QQLoginErrorEvent;
import com.bravano.vvportal.fragment.dialog.AlertDialogFragment;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.greenrobot.eventbus.EventBus;

// base of the app's activities
public class BaseActivity extends Activity {

    // the login panel's state: a WeChat login is running; the QQ SDK and its listener (posts the QQ events)
    public boolean isWxLogin;
    public Tencent tencent;
    public IUiListener qqLoginListener;

    // true where the activity decides its own orientation (ScreenHelper asks the subclass)
    public boolean hasCustomOrientation() {
        return false;
    }

    // may be called from a worker thread
    public void showToast(int resId) {
        runOnUiThread(() -> Toast.makeText(this, resId, Toast.LENGTH_SHORT).show());
    }

    public void showNetworkError() {
        showToast(R.string.login_network_error);
    }

    public void showAlertDialog(String tag, String content) {
        if (isFinishing() || getFragmentManager().findFragmentByTag(tag) != null) return;
        AlertDialogFragment.newInstance(tag, null, content, getString(R.string.sts_14028), null, true, true)
                .show(getFragmentManager(), tag);
    }

    public void initTencent() {
        if (tencent == null) {
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        }
        qqLoginListener = new IUiListener() {
            @Override
            public void onComplete(Object response) {
                EventBus.getDefault().post(new QQLoginCompleteEvent(response));
            }

            @Override
            public void onError(UiError error) {
                EventBus.getDefault().post(new QQLoginErrorEvent(error));
            }

            @Override
            public void onCancel() {
                EventBus.getDefault().post(new QQLoginCancelEvent());
            }
        };
    }
}
