/*
 * Serves a local HTTP fixture for the auto-updater tests. serve() counts every request per path in
 * hits, notes its first arrival time in firstHit, keeps each POST's postData in posts, and streams
 * files from the map as fixed-length octet-stream responses, or answers 404. apk() builds
 * pseudo-random APK bytes and matching /v.json and /d.txt entries, so a client that reads /v.json
 * can follow its relative apk_url and desc_url. Setting gate makes every file download stall at
 * half its length until the latch opens.
 */
package org.chromium.caster_receiver_apk.SubModule.AutoUpdater;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.*;
import fi.iki.elonen.NanoHTTPD;

/** The update server of the tests, on 127.0.0.1: serves files, counts hits, keeps the posted bodies. */
class UpdateServer extends NanoHTTPD {
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, Integer> hits = Collections.synchronizedMap(new HashMap<>());
    final Map<String, Long> firstHit = new java.util.concurrent.ConcurrentHashMap<>();
    final List<String> posts = Collections.synchronizedList(new ArrayList<>());
    volatile java.util.concurrent.CountDownLatch gate; // when set, files stop at their middle until it opens

    UpdateServer() throws Exception {
        // Port 0 lets the OS choose a free port; url() reads it back through getListeningPort().
        super("127.0.0.1", 0);
        // Uses a 5000 ms socket read timeout, and daemon threads so the server cannot keep the
        // test JVM alive.
        start(5000, true);
    }

    String url(String path) { return "http://127.0.0.1:" + getListeningPort() + path; }

    int hits(String path) { return hits.getOrDefault(path, 0); }

    void put(String path, String text) { files.put(path, text.getBytes()); }

    /** version info for an APK of size bytes; md5 null = the right one */
    byte[] apk(int vercode, int size, String md5) throws Exception {
        byte[] apk = new byte[size];
        // Seeding with the version code makes the bytes repeatable: two calls with the same
        // vercode serve identical APKs and digests.
        new Random(vercode).nextBytes(apk);
        files.put("/a.apk", apk);
        put("/d.txt", "What is new in " + vercode);
        put("/v.json", "{\"version_code\":" + vercode + ",\"apk_url\":\"a.apk\",\"desc_url\":\"d.txt\",\"md5\":\""
                + (md5 != null ? md5 : md5(apk)) + "\"}");
        return apk;
    }

    static String md5(byte[] b) throws Exception {
        // Signum 1 keeps the digest positive, and %032x pads it to 32 hex digits, so a digest
        // whose first byte is 0x0a prints as "0a…" and not "a…".
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
    }

    @Override
    public Response serve(IHTTPSession s) {
        // Counted before any routing, so POSTs, 404s and failed requests all add a hit.
        hits.merge(s.getUri(), 1, Integer::sum);
        firstHit.putIfAbsent(s.getUri(), System.currentTimeMillis());
        try {
            if (s.getMethod() == Method.POST) {
                Map<String, String> body = new HashMap<>();
                // NanoHTTPD puts a body that is not form-encoded under the "postData" key.
                s.parseBody(body);
                posts.add(body.get("postData"));
                return newFixedLengthResponse("ok");
            }
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "" + e);
        }
        byte[] data = files.get(s.getUri());
        if (data == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "none");
        InputStream in = new ByteArrayInputStream(data) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // With a gate set, any read that starts at or past the midpoint blocks on the
                // latch; the ten-second limit keeps a forgotten latch from hanging a test.
                if (gate != null && pos >= count / 2) try { gate.await(10, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException e) { }
                // With a gate set, each read is trimmed so that it stops at the midpoint, but
                // never below 4096 bytes. For count 10000 and pos 0 it reads min(len, max(5000,
                // 4096)) = 5000 bytes, and the next read waits at pos 5000.
                return super.read(b, off, gate != null ? Math.min(len, Math.max(count / 2 - pos, 4096)) : len);
            }
        };
        return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", in, data.length);
    }
}
