/*
 * Runs HttpProxy end to end against a local TestFileServer origin. The tests cover the proxy that
 * a started app registers as jHttpProxy, a standalone proxy whose default header map is keyed by
 * host, and connections the proxy cannot serve. Each test gets a fresh origin, and tearDown stops
 * it along with the app's servers.
 */
package cn.seldanix.base;

import static org.chromium.caster_receiver_apk.ShellJobsTest.*;
import static org.junit.Assert.*;

import cn.seldanix.mtdownloader.TestFileServer;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.QCastContentViewProxy;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HttpProxyTest {
    private final TestFileServer mOrigin;

    public HttpProxyTest() throws Exception {
        mOrigin = new TestFileServer(8192);
    }

    @After
    public void tearDown() {
        mOrigin.stop();
        stopServers();
    }

    /**
     * Binding port 0 lets the OS pick an unused port; the socket is closed at once so the proxy or
     * a test can use that number.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * The proxy may not be listening yet, so refused connections are retried every 100 ms. The
     * throw comes at i = 51, which gives 52 attempts, about 5 s. Other errors fail at once.
     * Connection: close keeps each fetch on its own connection.
     */
    private byte[] fetch(String url) throws Exception {
        for (int i = 0; ; i++) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestProperty("Connection", "close");
                return c.getInputStream().readAllBytes();
            } catch (ConnectException e) {
                if (i > 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void thePageGetsItsStreamThroughTheLocalProxyWithItsHeaders() throws Exception {
        TvMainActivity a = start(APP);
        HttpProxy proxy = (HttpProxy) a.quickGet(QCastContentViewProxy.class).getJavascriptInterfaces().get("jHttpProxy");
        // Proxies of earlier starts in this process (they have no stop) keep ports from 39820 up, and this one
        // tries the next port once a second: its search is pointed at a free port instead of waiting minutes.
        int port = freePort();
        // Gives up after 600 rounds of 100 ms, about a minute. If localServer is still null, the
        // next line fails with a NullPointerException.
        for (int i = 0; i < 600 && ReflectionHelpers.getField(proxy, "localServer") == null; i++) {
            ReflectionHelpers.setField(proxy, "mPort", port);
            Thread.sleep(100);
        }
        ServerSocket bound = ReflectionHelpers.getField(proxy, "localServer");
        // The URLs the proxy builds use mPort, so it is set to the port actually bound.
        ReflectionHelpers.setField(proxy, "mPort", bound.getLocalPort());
        // Headers are passed as a JSON list of name/value pairs. The local URL keeps the origin's
        // path and query, and the origin must receive the Referer given here.
        String local = proxy.getLocalURLWithHeader(mOrigin.url("/live/a.ts?k=1"), "[{\"name\":\"Referer\",\"value\":\"http://tv.example/\"}]");
        assertTrue(local, local.matches("http://127\\.0\\.0\\.1:\\d+/live/a\\.ts\\?k=1"));
        assertArrayEquals(mOrigin.data, fetch(local));
        assertEquals("http://tv.example/", mOrigin.lastHeaders.getFirst("Referer"));
    }

    @Test
    public void withoutGivenHeadersTheDefaultMapGivesTheEntryOfTheHost() throws Exception {
        HttpProxy proxy = new HttpProxy(freePort());
        ReflectionHelpers.setField(proxy, "default_http_header_json_str",
                "{\"127.0.0.1\":[{\"name\":\"User-Agent\",\"value\":\"tv-player\"}]}");
        proxy.startProxy();
        fetch(proxy.getLocalURL(mOrigin.url("/a")));
        assertEquals("tv-player", mOrigin.lastHeaders.getFirst("User-Agent"));
        fetch(proxy.getLocalURL(mOrigin.url("/a").replace("127.0.0.1", "localhost")));
        assertNotEquals("tv-player", mOrigin.lastHeaders.getFirst("User-Agent"));
    }

    @Test
    public void aConnectionThatCannotBeServedIsClosed() throws Exception {
        int port = freePort();
        HttpProxy proxy = new HttpProxy(port);
        proxy.startProxy();
        // A second free port has nothing listening, so the proxy cannot reach this target.
        URL gone = new URL(proxy.getLocalURL("http://127.0.0.1:" + freePort() + "/gone.ts")); // nothing listens there
        // Two cases: a complete GET for the unreachable target, and a connection closed with no
        // request at all. read returning -1 means the proxy closed the socket without sending a
        // byte. The 10 s timeout turns a hang into a failure.
        for (String request : new String[] {"GET " + gone.getFile() + " HTTP/1.1\r\n\r\n", ""}) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                s.setSoTimeout(10000);
                s.getOutputStream().write(request.getBytes());
                s.shutdownOutput();
                assertEquals(-1, s.getInputStream().read());
            }
        }
    }
}
