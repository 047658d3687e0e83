package cn.seldanix.base;

import static org.junit.Assert.*;

import cn.seldanix.mtdownloader.TestFileServer;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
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
    }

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
        TvMainActivity a = TestFileServer.startApp().get();
        HttpProxy proxy = (HttpProxy) a.quickGet(QCastContentViewProxy.class).getJavascriptInterfaces().get("jHttpProxy");
        // proxies of earlier starts in this process keep their ports: this one takes the next free one, a try a second
        for (int i = 0; i < 1200 && ReflectionHelpers.getField(proxy, "localServer") == null; i++) {
            Thread.sleep(100);
        }
        String local = proxy.getLocalURLWithHeader(mOrigin.url("/live/a.ts?k=1"), "[{\"name\":\"Referer\",\"value\":\"http://tv.example/\"}]");
        assertTrue(local, local.matches("http://127\\.0\\.0\\.1:3\\d{4}/live/a\\.ts\\?k=1"));
        assertArrayEquals(mOrigin.data, fetch(local));
        assertEquals("http://tv.example/", mOrigin.lastHeaders.getFirst("Referer"));
    }

    @Test
    public void withoutGivenHeadersTheDefaultMapGivesTheEntryOfTheHost() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        HttpProxy proxy = new HttpProxy(port);
        ReflectionHelpers.setField(proxy, "default_http_header_json_str",
                "{\"127.0.0.1\":[{\"name\":\"User-Agent\",\"value\":\"tv-player\"}]}");
        proxy.startProxy();
        fetch(proxy.getLocalURL(mOrigin.url("/a")));
        assertEquals("tv-player", mOrigin.lastHeaders.getFirst("User-Agent"));
        fetch(proxy.getLocalURL(mOrigin.url("/a").replace("127.0.0.1", "localhost")));
        assertNotEquals("tv-player", mOrigin.lastHeaders.getFirst("User-Agent"));
    }
}
