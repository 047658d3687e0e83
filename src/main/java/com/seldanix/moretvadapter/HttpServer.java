package com.seldanix.moretvadapter;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A local proxy on 127.0.0.1: GET /?url=ENCODED fetches the url from its origin with the headers
 * set here. A playlist (m3u8) comes back with every uri in it pointed through this proxy too, so
 * its segments and keys are fetched with the same headers. The headers belong to the port: every
 * HttpServer of the process shares them, since only one of them can hold it (a later one, as after
 * the activity is made again, fails to start while the first one goes on serving).
 */
public class HttpServer extends NanoHTTPD {
    private static final String TAG = "MoretvHttpServer";
    private static final Pattern URI_ATTR = Pattern.compile("URI=\"([^\"]*)\"");

    private final int mPort;
    private static HashMap<String, String> sHeaders = new HashMap<String, String>();

    public HttpServer(int port) {
        super("127.0.0.1", port);
        mPort = port;
    }

    public void initHeader() {
        synchronized (HttpServer.class) {
            sHeaders = new HashMap<String, String>();
        }
    }

    public void setHeader(String key, String value) {
        synchronized (HttpServer.class) {
            sHeaders.put(key, value);
        }
    }

    private static synchronized HashMap<String, String> getHeaders() {
        return new HashMap<String, String>(sHeaders);
    }

    public String getM3u8Url(String m3u8Url) {
        try {
            return "http://127.0.0.1:" + mPort + "/?url=" + URLEncoder.encode(m3u8Url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        String target = session.getParms().get("url");
        if (target == null) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "no url");
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            for (Map.Entry<String, String> e : getHeaders().entrySet()) {
                if (!e.getKey().isEmpty()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            int code = conn.getResponseCode();
            Response.IStatus status = Response.Status.lookup(code);
            if (status == null) {
                status = Response.Status.INTERNAL_ERROR;
            }
            String type = conn.getContentType();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                return newFixedLengthResponse(status, MIME_PLAINTEXT, "");
            }
            boolean playlist = (type != null && type.toLowerCase().contains("mpegurl"))
                    || new URL(target).getPath().toLowerCase().endsWith(".m3u8");
            if (!playlist) {
                long len = conn.getContentLength();
                return len >= 0 ? newFixedLengthResponse(status, type, in, len) : newChunkedResponse(status, type, in);
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                bo.write(buf, 0, n);
            }
            in.close();
            return newFixedLengthResponse(status, "application/vnd.apple.mpegurl",
                    rewritePlaylist(bo.toString("UTF-8"), conn.getURL()));
        } catch (IOException e) {
            Log.e(TAG, "proxy " + target + " failed: " + e);
            return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    private String rewritePlaylist(String body, URL base) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String line : body.split("\r?\n")) {
            String t = line.trim();
            if (t.isEmpty()) {
                sb.append(line);
            } else if (!t.startsWith("#")) {
                sb.append(getM3u8Url(new URL(base, t).toString()));
            } else {
                Matcher m = URI_ATTR.matcher(line);
                StringBuffer out = new StringBuffer();
                while (m.find()) {
                    String uri = getM3u8Url(new URL(base, m.group(1)).toString());
                    m.appendReplacement(out, Matcher.quoteReplacement("URI=\"" + uri + "\""));
                }
                m.appendTail(out);
                sb.append(out);
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
