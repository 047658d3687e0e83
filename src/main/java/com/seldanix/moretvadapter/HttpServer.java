/*
 * Serves media through a loopback NanoHTTPD instance. Callers reset and fill the header map with
 * initHeader and setHeader, then getM3u8Url packs the target and those headers into a local url.
 * serve unpacks each request's own parameters, fetches the origin with HttpURLConnection and
 * relays its status, type and body. The header map is shared state behind the instance lock, so
 * headers must be set before getM3u8Url for them to land in the link. Playlist bodies are buffered
 * whole and rewritten line by line, so nested uris carry the same headers.
 */
package com.seldanix.moretvadapter;

import android.util.Log;

import cn.seldanix.dyload_common.base_utils.FileUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A local proxy on 127.0.0.1: GET /?url=ENCODED&h=ENCODED_NAME:VALUE... fetches the url from its
 * origin with the given headers. getM3u8Url puts the headers set here into the local url, so any
 * server holding the port serves it (a later one, as after the activity is made again, fails to
 * start while the first one goes on serving). A playlist (m3u8) comes back with every uri in it
 * pointed through this proxy too, so its segments and keys are fetched with the same headers.
 */
public class HttpServer extends NanoHTTPD {
    private static final String TAG = "MoretvHttpServer";
    /**
     * Captures the quoted value of a URI attribute, as in #EXT-X-KEY:METHOD=AES-128,URI="key.bin";
     * an empty quoted value also matches, an unquoted one does not.
     */
    private static final Pattern URI_ATTR = Pattern.compile("URI=\"([^\"]*)\"");

    private final int mPort;
    /**
     * initHeader replaces this map rather than clearing it, and it is read only inside
     * synchronized methods, so a link from getM3u8Url sees one consistent set.
     */
    private HashMap<String, String> mHeaders = new HashMap<String, String>();

    public HttpServer(int port) {
        super("127.0.0.1", port);
        mPort = port;
    }

    public synchronized void initHeader() {
        mHeaders = new HashMap<String, String>();
    }

    public synchronized void setHeader(String key, String value) {
        mHeaders.put(key, value);
    }

    public synchronized String getM3u8Url(String m3u8Url) {
        return proxyUrl(m3u8Url, mHeaders);
    }

    private String proxyUrl(String url, Map<String, String> headers) {
        try {
            StringBuilder sb = new StringBuilder("http://127.0.0.1:" + mPort + "/?url=" + URLEncoder.encode(url, "UTF-8"));
            for (Map.Entry<String, String> e : headers.entrySet()) {
                // Entries with an empty name are dropped; every other entry becomes one h
                // parameter holding name:value, e.g. User-Agent and x give h=User-Agent%3Ax, and a
                // null value is written as the text null.
                if (!e.getKey().isEmpty()) {
                    sb.append("&h=").append(URLEncoder.encode(e.getKey() + ":" + e.getValue(), "UTF-8"));
                }
            }
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            // Java requires every runtime to support UTF-8, so this branch does not run in
            // practice.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        // NanoHTTPD hands back decoded parameter values, so these are the plain url and name:value
        // strings that proxyUrl encoded.
        List<String> urls = session.getParameters().get("url");
        if (urls == null) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "no url");
        }
        // Only the first url counts when several are given.
        String target = urls.get(0);
        HashMap<String, String> headers = new HashMap<String, String>();
        List<String> pairs = session.getParameters().get("h");
        if (pairs != null) {
            for (String pair : pairs) {
                int colon = pair.indexOf(':');
                if (colon > 0) {
                    headers.put(pair.substring(0, colon), pair.substring(colon + 1));
                }
            }
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            for (Map.Entry<String, String> e : headers.entrySet()) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }
            // Sends the request; conn.getURL() afterwards gives the final address after any
            // redirect followed, which later serves as the playlist base.
            int code = conn.getResponseCode();
            Response.IStatus status = Response.Status.lookup(code);
            // A code with no NanoHTTPD constant falls back to 500.
            if (status == null) {
                status = Response.Status.INTERNAL_ERROR;
            }
            String type = conn.getContentType();
            // For codes of 400 and up the body comes from the error stream, which is null when the
            // origin sent none; that case answers with the same status and an empty body.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                return newFixedLengthResponse(status, MIME_PLAINTEXT, "");
            }
            // A playlist is recognized by a content type containing mpegurl, such as
            // application/vnd.apple.mpegurl, or by a url path (query excluded) ending in .m3u8.
            boolean playlist = (type != null && type.toLowerCase().contains("mpegurl"))
                    || new URL(target).getPath().toLowerCase().endsWith(".m3u8");
            if (!playlist) {
                long len = conn.getContentLength();
                // Other bodies stream through unchanged: a known length gives a fixed-length
                // reply, and an unknown one (-1) gives a chunked reply.
                return len >= 0 ? newFixedLengthResponse(status, type, in, len) : newChunkedResponse(status, type, in);
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // The playlist is read whole because rewriting changes each line's length, so the
            // reply size is known only afterwards.
            FileUtils.copyStream(in, bo);
            in.close();
            return newFixedLengthResponse(status, "application/vnd.apple.mpegurl",
                    rewritePlaylist(bo.toString("UTF-8"), conn.getURL(), headers));
        } catch (IOException e) {
            Log.e(TAG, "proxy " + target + " failed: " + e);
            return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    private String rewritePlaylist(String body, URL base, Map<String, String> headers) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String line : body.split("\r?\n")) {
            String t = line.trim();
            if (t.isEmpty()) {
                // Blank lines are copied as they are; lines not starting with # are uris.
                sb.append(line);
            } else if (!t.startsWith("#")) {
                sb.append(proxyUrl(new URL(base, t).toString(), headers));
            } else {
                // In # lines only URI attributes change, so other tags pass through untouched.
                Matcher m = URI_ATTR.matcher(line);
                StringBuffer out = new StringBuffer();
                while (m.find()) {
                    String uri = proxyUrl(new URL(base, m.group(1)).toString(), headers);
                    // quoteReplacement stops $ and \ in the new url from being read as group
                    // references.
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
