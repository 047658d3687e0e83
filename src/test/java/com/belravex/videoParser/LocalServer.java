/*
 * Serves strings from the files map over HTTP on a loopback port. The key is the request path plus
 * "?" and the raw query when there is one. A missing key gives 404, and when token is set, a
 * request without that X-Token value gives 403. Only a 200 carries a body. Tests fill files and
 * token before making requests; the concurrent map and the volatile token let handler threads see
 * those changes. get is a plain client for reading back a URL.
 */
package com.belravex.videoParser;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Test helper: files by path[?query] on 127.0.0.1 (403 without the X-Token set). */
public class LocalServer {
    public final Map<String, String> files = new ConcurrentHashMap<>();
    public volatile String token = null;
    private final HttpServer mServer;

    public LocalServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", ex -> {
            String q = ex.getRequestURI().getRawQuery();
            // The raw query is used, so percent-encoded characters must appear encoded in the key
            // too.
            String body = files.get(ex.getRequestURI().getPath() + (q == null ? "" : "?" + q));
            int code = body == null ? 404 : 200;
            // The token check comes after the lookup, so a wrong token gives 403 even for a path
            // with no file.
            if (token != null && !token.equals(ex.getRequestHeaders().getFirst("X-Token"))) {
                code = 403;
            }
            // Any non-200 answer sends no bytes, and length -1 tells the server there is no body.
            byte[] b = code == 200 ? body.getBytes("UTF-8") : new byte[0];
            ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        mServer.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The body at url; a server that holds the port but never answers fails the test instead of hanging it. */
    public static String get(String url) throws IOException {
        URLConnection c = new URL(url).openConnection();
        // Both timeouts are 30 s, so a silent server makes the test fail with an exception.
        c.setConnectTimeout(30000);
        c.setReadTimeout(30000);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            in.transferTo(bo);
            return bo.toString("UTF-8");
        }
    }
}
