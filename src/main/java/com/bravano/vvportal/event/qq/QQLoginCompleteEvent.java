package com.bravano.vvportal.event.qq;

import com.bravano.vvportal.data.stubs.ValueHolder;

// posted (EventBus) by BaseActivity.qqLoginListener when QQ hands back its log-in answer (a JSONObject with
// openid, access_token, expires_in); ThirdLoginHelper.loginWithQq reads it as its ValueHolder
public class QQLoginCompleteEvent extends ValueHolder {

    public QQLoginCompleteEvent(Object value) {
        super(value);
    }
}
