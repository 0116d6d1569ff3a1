package com.bravano.vvportal.event.qq;

// posted (EventBus) by BaseActivity.qqLoginListener when the user cancels the QQ log-in
public class QQLoginCancelEvent {
}
