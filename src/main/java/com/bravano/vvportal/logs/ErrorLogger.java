package com.bravano.vvportal.logs;

import android.util.Log;

// logs a caught error; ErrorLogger.log is also used as an RxJava error consumer
public class ErrorLogger {

    public static void log(Throwable t) {
        Log.e("vvportal", String.valueOf(t), t);
    }

    public static void logError(Throwable t) {
        log(t);
    }

    public static void logException(Throwable t) {
        log(t);
    }
}
