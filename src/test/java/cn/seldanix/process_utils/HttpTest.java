/*
 * Runs HttpCommunication, HttpDownload and EncryptUtils against a loopback HttpServer created for
 * each test. /text answers a short JSON string and /missing answers 404. /short declares twice its
 * body length, and any other path gets the 50000-byte body. The handler saves each request's
 * Cache-Control header in mCacheControl so tests can check what the client sent. download collects
 * the callbacks of one HttpDownload until it ends.
 */
package cn.seldanix.process_utils;

import static org.chromium.caster_receiver_apk.ShellJobsTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    @Rule public TemporaryFolder mTmp = new TemporaryFolder();
    private HttpServer mServer;
    private String mBase;
    private String mCacheControl;
    /**
     * startServer fills it with (byte) i, so byte 256 is 0 again and a misplaced block would be
     * visible.
     */
    private final byte[] mBody = new byte[50000];

    @Before
    public void startServer() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", (HttpExchange ex) -> {
            mCacheControl = ex.getRequestHeaders().getFirst("Cache-Control");
            String path = ex.getRequestURI().getPath();
            // Only /text has its own body; /short and the rest send mBody.
            byte[] body = path.equals("/text") ? "{\"status\":0}".getBytes("UTF-8") : mBody;
            if (path.equals("/missing")) {
                // A length of -1 means the 404 has no body.
                ex.sendResponseHeaders(404, -1);
            } else {
                // "/short" promises more bytes than it sends
                ex.sendResponseHeaders(200, path.equals("/short") ? body.length * 2 : body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
            }
            // Closing the exchange ends the response; for /short this cuts it short of the
            // declared length.
            ex.close();
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        // The body is filled before any test request, though after the server starts.
        for (int i = 0; i < mBody.length; i++) mBody[i] = (byte) i;
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    @Test
    public void fetchesTextPastCaches() throws Exception {
        assertEquals("{\"status\":0}", HttpCommunication.getFileStringFromServerNoCache(mBase + "/text"));
        // The no-cache fetch sends Cache-Control: no-cache.
        assertEquals("no-cache", mCacheControl);
        try {
            HttpCommunication.getFileStringFromServerNoCache(mBase + "/missing");
            fail();
        } catch (java.io.IOException expected) {
        }
    }

    /** Runs one download and returns the callbacks seen, in order. */
    private List<String> download(String path, File to) throws Exception {
        // A Vector, because callbacks may come from the download thread as well as the main
        // looper.
        final List<String> events = new java.util.Vector<>();
        // The constructor alone sets the download off; nothing else is called.
        new HttpDownload(mBase + path, to.getPath(), new HttpDownload.StatusCallback() {
            public void onProgress(double percent) { events.add("p" + (int) percent); }
            public void onDone() { events.add("done"); }
            public void onError(int errorCode) { events.add("error"); }
        });
        await(() -> events.contains("done") || events.contains("error"));
        // The pause and the idle let any callback posted after the first terminal one arrive, so
        // tests can check what comes last and count terminal callbacks.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    @Test
    public void downloadsToFileWithProgress() throws Exception {
        // new_dir does not exist yet, so the download has to create the parent directory.
        File to = new File(mTmp.getRoot(), "new_dir/img.png");
        List<String> events = download("/img.png", to);
        // Progress starts at 0, and 100 is the last event before done.
        assertEquals("p0", events.get(0));
        assertEquals("p100", events.get(events.size() - 2));
        assertEquals("done", events.get(events.size() - 1));
        assertArrayEquals(mBody, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void failedDownloadLeavesNoFile() throws Exception {
        for (String path : new String[] { "/missing", "/short" }) {
            File to = new File(mTmp.getRoot(), "img.png");
            List<String> events = download(path, to);
            assertEquals(path, "error", events.get(events.size() - 1));
            // Exactly one of error or done must be reported per download.
            assertEquals(path, 1, events.stream().filter(e -> e.equals("error") || e.equals("done")).count());
            // A failed download must not leave a partial file; the loop reuses the same path, so a
            // leftover from /missing would also fail /short.
            assertFalse(path, to.exists());
        }
    }

    @Test
    public void encryptGivesBase64OfText() throws Exception {
        String key = EncryptUtils.encrypt("1700000000");
        // The encrypted form decodes as Base64 to the UTF-8 text that went in.
        assertEquals("1700000000", new String(Base64.decode(key, Base64.DEFAULT), "UTF-8"));
    }
}
