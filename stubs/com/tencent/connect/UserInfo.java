// Stand-in for the Tencent QQ open SDK (com.tencent.connect.UserInfo): QQ's user-info service can't be reached
// here, so the request answers with an error (or a session error when the token is not valid).
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        if (!token.isSessionValid()) {
            listener.onError(new UiError(100030, "the QQ session is not valid", null));
        } else {
            listener.onError(new UiError(-2, "the QQ service is not reachable", null));
        }
    }
}
