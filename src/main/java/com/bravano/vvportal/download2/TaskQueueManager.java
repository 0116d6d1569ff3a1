/*
 * Runs posted work in order on one background thread started in the constructor; shutdown drops
 * pending messages and stops that thread's looper.
 */
package com.bravano.vvportal.download2;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * 任务队列管理器
 */
public class TaskQueueManager {

    private final HandlerThread thread;
    private final Handler handler;

    public TaskQueueManager() {
        thread = new HandlerThread("TaskQueueManager");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public Handler getHandler() {
        return handler;
    }

    public void shutdown() {
        handler.removeCallbacksAndMessages(null);
        thread.quit();
    }

}
