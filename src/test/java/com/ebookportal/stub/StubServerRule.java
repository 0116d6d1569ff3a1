package com.ebookportal.stub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server (stubs/com/ebookportal/stub) on a free port of 127.0.0.1 for one test, with a fresh
 * copy of its data, and makes it the JVM's http and https proxy, so the app's fixed URLs reach it; afterwards the
 * proxy settings are put back and the server stopped.
 */
public class StubServerRule extends ExternalResource {

    private static final String[] PROXY_PROPERTIES = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};

    private final Map<String, String> saved = new HashMap<>();
    private StubServer server;

    @Override
    protected void before() throws Throwable {
        server = new StubServer(0, new File(StubServer.DEFAULT_DATA));
        for (String name : PROXY_PROPERTIES) saved.put(name, System.getProperty(name));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
    }

    @Override
    protected void after() {
        for (String name : PROXY_PROPERTIES) {
            if (saved.get(name) == null) System.clearProperty(name);
            else System.setProperty(name, saved.get(name));
        }
        try {
            server.close();
        } catch (Exception ignored) {
        }
    }

    public StubServer server() {
        return server;
    }

    public Portal portal() {
        return server.portal();
    }

    /**
     * Runs the main looper (where Volley and LocalBroadcastManager deliver) until the condition holds;
     * false if it did not within the time.
     */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + timeoutMillis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
