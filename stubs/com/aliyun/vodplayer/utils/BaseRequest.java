// Stand-in for com.aliyun.vodplayer.utils.BaseRequest of the Aliyun player SDK (not served by any registry):
// a request that does its work in runInBackground(), on a worker thread with the result handed to the main
// thread (the default), or on the calling thread when setRuninThread(false).
package com.aliyun.vodplayer.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class BaseRequest {

    public interface OnRequestListener {
        void onSuccess(Object result, String requestId);

        void onFail(int code, String msg, String requestId);
    }

    protected Context context;
    private final OnRequestListener listener;
    private boolean runInThread = true;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BaseRequest(Context context, OnRequestListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public abstract void runInBackground();

    public void setRuninThread(boolean runInThread) {
        this.runInThread = runInThread;
    }

    public void get() {
        if (runInThread) {
            new Thread(this::runInBackground, "aliyun-request").start();
        } else {
            runInBackground();
        }
    }

    protected void sendSuccessResult(Object result, String requestId) {
        deliver(() -> {
            if (listener != null) listener.onSuccess(result, requestId);
        });
    }

    protected void sendFailResult(int code, String msg, String requestId) {
        deliver(() -> {
            if (listener != null) listener.onFail(code, msg, requestId);
        });
    }

    private void deliver(Runnable r) {
        if (runInThread) mainHandler.post(r);
        else r.run();
    }
}
