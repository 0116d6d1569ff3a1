package com.bravano.vvportal.event.qq;

import com.tencent.tauth.UiError;

// posted (EventBus) by BaseActivity.qqLoginListener when the QQ log-in fails
public class QQLoginErrorEvent {

    public final UiError error;

    public QQLoginErrorEvent(UiError error) {
        this.error = error;
    }
}
