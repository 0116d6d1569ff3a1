package com.bravano.vvportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.toolbox.StringRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class VVPApplicationTest {

    @Test
    public void bootsFromManifestAndRunsHandedWork() throws Exception {
        VVPApplication app = (VVPApplication) RuntimeEnvironment.getApplication();
        assertSame(app, VVPApplication.instance);

        CountDownLatch ran = new CountDownLatch(3);
        app.executor.execute(ran::countDown);
        app.networkExecutor.execute(ran::countDown);
        app.ioExecutor.execute(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "pong".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            AtomicReference<String> answer = new AtomicReference<>();
            app.addToRequestQueue(new StringRequest("http://localhost:" + server.getAddress().getPort() + "/ping",
                    answer::set, error -> answer.set("error " + error)));
            for (long end = System.currentTimeMillis() + 10000; answer.get() == null && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals("pong", answer.get());
        } finally {
            server.stop(0);
        }
    }
}
