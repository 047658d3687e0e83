/*
 * Serves one fixed byte array over HTTP on a loopback port picked at bind time, for download
 * tests. handle records each request's Range header (or "null") in ranges. It answers a range with
 * 206 and Content-Range, or the whole body with 200, writing 1024 bytes at a time. hold, release
 * and stop share holdAt and gate with the handler threads: any chunk starting at or past holdAt
 * waits on the latch. hold must be called before the requests it should stop are made. The cached
 * pool lets the parallel part requests of one download be served at the same time.
 */
package cn.seldanix.mtdownloader;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Test server on 127.0.0.1: serves data by byte range (not under /norange), 500 under /err while failing;
 * holds replies at holdAt until gate opens.
 */
public class TestFileServer {
    public final byte[] data;
    /**
     * Synchronized because handlers add to it from pool threads.
     */
    public final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    public volatile Headers lastHeaders;
    /**
     * An offset into data, not into the current response; Long.MAX_VALUE means no chunk ever
     * waits.
     */
    public volatile long holdAt = Long.MAX_VALUE;
    /**
     * A latch with count 0 lets await return at once, so nothing blocks until hold replaces it.
     */
    public volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * While true, every request under /err gets a 500 with no body.
     */
    public volatile boolean failing = true;
    private final HttpServer mServer;

    public TestFileServer(byte[] body) throws IOException {
        data = body;
        // Port 0 lets the system pick a free port; url reads it back.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public TestFileServer(int size) throws IOException {
        this(random(size));
    }

    static byte[] random(int size) {
        byte[] b = new byte[size];
        // The seed is the size, so the same size always yields the same bytes.
        new Random(size).nextBytes(b);
        return b;
    }

    public void hold(long at) {
        // The closed latch is installed before holdAt changes, so a handler that sees the new
        // holdAt already waits on the new latch.
        gate = new CountDownLatch(1);
        holdAt = at;
    }

    public void release() {
        // holdAt is reset first, so requests made after release are not stopped; then the latch
        // opens for those already waiting.
        holdAt = Long.MAX_VALUE;
        gate.countDown();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    public void stop() {
        gate.countDown();
        mServer.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Headers headers = lastHeaders = ex.getRequestHeaders(); // this request's own: others run at once
        String path = ex.getRequestURI().getPath();
        // Under /norange the header is ignored, so the client gets 200 and the whole body.
        String range = path.startsWith("/norange") ? null : headers.getFirst("Range");
        // String.valueOf stores the text "null" when there is no header.
        ranges.add(String.valueOf(range));
        if (path.startsWith("/err") && failing) {
            ex.sendResponseHeaders(500, -1);
            ex.close();
            return;
        }
        long from = 0, to = data.length - 1;
        if (range != null) {
            // substring(6) drops "bytes=". A limit of -1 keeps the empty end, so "bytes=100-"
            // splits into "100" and "" and the end stays at the last byte.
            String[] r = range.substring(6).split("-", -1);
            from = Long.parseLong(r[0]);
            to = r[1].isEmpty() ? to : Long.parseLong(r[1]);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        // The declared length is to - from + 1; for bytes=16384-32767 that is 16384.
        ex.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
        try (OutputStream out = ex.getResponseBody()) {
            for (long i = from; i <= to; i += 1024) {
                // The check runs before each chunk, so bytes up to holdAt are sent first.
                if (i >= holdAt) {
                    gate.await();
                }
                // The last chunk is cut to what is left; for a range ending at 32767 it still ends
                // on the boundary.
                out.write(data, (int) i, (int) Math.min(1024, to - i + 1));
                out.flush();
            }
        } catch (InterruptedException | IOException e) {
            // the client went away
        }
    }
}
