/*
 * Helpers that run HttpFileService in tests and send requests to it. start() creates the service,
 * swaps its server's socket factory for one that binds loopback on the requested port, then issues
 * the start command. get() sends a GET to url(path) on a worker thread and polls with waitFor, so
 * main-looper work keeps running meanwhile. It returns status, headers and body as a Reply.
 */
package com.dalbefen.nxplayer.network.httpserver;

import static app.testing.TestSupport.waitFor;

import android.content.Intent;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the app's sharing service with its server bound to 127.0.0.1 only, and reads from it.
 */
public final class LoopbackSharing {

    private LoopbackSharing() {}

    /** Creates HttpFileService for the intent, binds its server to loopback, then starts it. */
    public static ServiceController<HttpFileService> start(Intent intent) throws Exception {
        // Only create runs here. The server object exists but does not listen yet, so its socket
        // factory can still be replaced.
        ServiceController<HttpFileService> service = Robolectric.buildService(HttpFileService.class, intent).create();
        // The service's private server field is read by reflection.
        Field field = HttpFileService.class.getDeclaredField("server");
        field.setAccessible(true);
        NanoHTTPD server = (NanoHTTPD) field.get(service.get());
        // The factory keeps the requested port but binds to the loopback address instead of the
        // address the server asks for.
        server.setServerSocketFactory(() -> new ServerSocket() {
            @Override
            public void bind(SocketAddress endpoint, int backlog) throws IOException {
                int port = ((InetSocketAddress) endpoint).getPort();
                super.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), backlog);
            }
        });
        // The start command, with flags 0 and start id 1, lets the service act on the intent's
        // action. The server then opens its socket through the replaced factory.
        return service.startCommand(0, 1);
    }

    /**
     * Uses whatever port ServerConfig holds at call time.
     */
    public static String url(String path) {
        return "http://127.0.0.1:" + ServerConfig.Companion.getServerPort() + path;
    }

    public static class Reply {
        public int status;
        public byte[] body;
        public Map<String, java.util.List<String>> headers;

        /**
         * Decodes the body as UTF-8.
         */
        public String text() {
            return new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** A GET on another thread; the main looper keeps running meanwhile. */
    public static Reply get(String path, String... headers) throws Exception {
        // A new executor per request; finally shuts it down.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<Reply> reply = executor.submit((Callable<Reply>) () -> {
                HttpURLConnection connection = (HttpURLConnection) new URL(url(path)).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                // Headers come as name, value pairs. For example ("Range", "bytes=10-19") sets one
                // header, and an unpaired last element is ignored.
                for (int i = 0; i + 1 < headers.length; i += 2) {
                    connection.setRequestProperty(headers[i], headers[i + 1]);
                }
                Reply r = new Reply();
                r.status = connection.getResponseCode();
                r.headers = connection.getHeaderFields();
                // HttpURLConnection throws from getInputStream for error statuses, so those
                // replies are read from the error stream.
                InputStream in = r.status < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The error stream can be null when there is no body, which leaves the body empty.
                if (in != null) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    in.close();
                }
                r.body = out.toByteArray();
                connection.disconnect();
                return r;
            });
            // Polls instead of calling a blocking get straight away, so main-thread work keeps
            // running while the request is served.
            waitFor(reply::isDone);
            return reply.get();
        } finally {
            // shutdownNow interrupts the worker if waitFor failed before the reply arrived.
            executor.shutdownNow();
        }
    }
}
