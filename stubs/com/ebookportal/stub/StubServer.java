// Stand-in for the publisher's servers that the app calls by fixed URLs (api.ebookportal.example: the data and
// MicroLibData actions, and the book files; api.vendor.example: getAuthKey), which cannot be had. A small HTTP/1.1
// server on 127.0.0.1, meant to be the JVM's proxy (http.proxyHost / http.proxyPort, and https.* for the https
// calls): it sees the absolute URLs and answers them from Portal, which does the real work on a data folder.
// CONNECT (https) is accepted; a tunnel to an Aliyun OpenAPI host (*.aliyuncs.com: the VOD play info) then speaks TLS
// with the certificate of the keystore KEYSTORE (made once with keytool; the runs that start this server trust it
// through javax.net.ssl.trustStore) and is answered by Portal.openApi; any other tunnel is closed, so the client's
// handshake fails and ApiClient falls back to http as its code says.
package com.ebookportal.stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class StubServer implements Closeable {

    /** The data folder shipped with the stand-in, relative to the project directory. */
    public static final String DEFAULT_DATA = "stubs/com/ebookportal/stub/data";
    /** The stand-in's certificate for *.aliyuncs.com (PKCS12), relative to the project directory, and its password. */
    public static final String KEYSTORE = "stubs/com/ebookportal/stub/aliyuncs.p12";
    public static final String KEYSTORE_PASSWORD = "stand-in";

    private final ServerSocket serverSocket;
    private final ExecutorService pool;
    private final Portal portal;
    /** https tunnels asked for (each but those to *.aliyuncs.com ends in a failed TLS handshake on the client). */
    public final AtomicInteger tunnels = new AtomicInteger();
    private final SSLSocketFactory tls;

    public StubServer(int port, File dataDir) throws IOException {
        portal = new Portal(dataDir);
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEYSTORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEYSTORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            tls = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException("bad keystore " + KEYSTORE, e);
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        pool.execute(this::acceptLoop);
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public Portal portal() {
        return portal;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        pool.shutdownNow();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                pool.execute(() -> serve(socket));
            } catch (IOException | java.util.concurrent.RejectedExecutionException e) {
                return;   // closed: a connection that came in meanwhile is dropped
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) return;
            String[] parts = requestLine.split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int i = line.indexOf(':');
                if (i > 0) headers.put(line.substring(0, i).trim().toLowerCase(Locale.ROOT), line.substring(i + 1).trim());
            }
            if ("CONNECT".equals(parts[0])) {
                tunnels.incrementAndGet();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                if (parts[1].replaceAll(":\\d+$", "").endsWith(".aliyuncs.com")) {
                    SSLSocket secure = (SSLSocket) tls.createSocket(s, null, s.getPort(), true);
                    secure.setUseClientMode(false);
                    serve(secure);
                }
                return;
            }
            byte[] body = readBody(in, headers);
            URI uri = URI.create(parts[1]);
            String host = uri.getHost();
            if (host == null) {
                host = headers.getOrDefault("host", "").replaceAll(":\\d+$", "");
            }
            Portal.Response response = host.endsWith(".aliyuncs.com") ? portal.openApi(host, uri.getRawQuery())
                    : portal.handle(parts[0], host, uri.getRawPath(), headers.get("content-type"), body);
            // a file asked for from an offset on (the download engine resumes its .temp files so): 206 and that part
            int from = 0, to = response.body.length;
            String range = headers.get("range");
            boolean partial = "GET".equals(parts[0]) && response.code == 200 && range != null && range.matches("bytes=\\d+-\\d*");
            if (partial) {
                String[] r = range.substring(6).split("-", -1);
                from = (int) Math.min(Long.parseLong(r[0]), to);
                if (!r[1].isEmpty()) to = (int) Math.min(Long.parseLong(r[1]) + 1, to);
            }
            String head = "HTTP/1.1 " + (partial ? "206 Partial Content" : response.code + " " + (response.code == 200 ? "OK" : "Error")) + "\r\n"
                    + "Content-Type: " + response.contentType + "\r\n"
                    + (partial ? "Content-Range: bytes " + from + "-" + (to - 1) + "/" + response.body.length + "\r\n" : "")
                    + "Content-Length: " + (to - from) + "\r\n"
                    + "Connection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(response.body, from, Math.max(0, to - from));
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away or sent something this stand-in does not read
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') line.write(b);
        }
        if (b == -1 && line.size() == 0) return null;
        return line.toString("ISO-8859-1");
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            for (int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); size > 0;
                 size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
                copy(in, body, size);
                readLine(in);
            }
            readLine(in);
        } else if (headers.containsKey("content-length")) {
            copy(in, body, Integer.parseInt(headers.get("content-length")));
        }
        return body.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int count) throws IOException {
        byte[] buffer = new byte[8192];
        while (count > 0) {
            int n = in.read(buffer, 0, Math.min(buffer.length, count));
            if (n < 0) throw new IOException("body ended early");
            out.write(buffer, 0, n);
            count -= n;
        }
    }

    /**
     * Standalone start: {@code StubServer [port] [data folder]} (port 8080 and the shipped data folder by default).
     * Point the app's JVM at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT (and https.* alike), and let
     * it trust the Aliyun certificate: -Djavax.net.ssl.trustStore=KEYSTORE -Djavax.net.ssl.trustStorePassword=stand-in.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : DEFAULT_DATA);
        StubServer server = new StubServer(port, data);
        System.out.println("stand-in server for api.ebookportal.example, api.vendor.example and *.aliyuncs.com on 127.0.0.1:"
                + server.port() + " (data " + data.getAbsolutePath() + ")");
        server.portal().log = System.out;
        synchronized (server) {
            server.wait();
        }
    }
}
