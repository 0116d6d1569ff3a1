package com.bravano.vvportal.helper;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;

// closing streams and connections in finally blocks, where a failure to close is of no further interest
public class IoUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void close(Closeable closeable) {
        closeQuietly(closeable);
    }

    public static void disconnect(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
