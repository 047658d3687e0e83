/*
 * Checks the video parser adapter against a LocalServer that serves a versioned Lua script, and
 * checks the parser's local HTTP agent that rewrites m3u8 playlists. The parser and the server are
 * built once per class and shared by both tests. parser() points the update host at the server
 * before the parser is made, then polls the parser's private inited flag. The callback puts each
 * result into a shared queue as an "ok page json" string, and tearDown stops the server and
 * restores the update host.
 */
package com.seldanix.moretvadapter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.belravex.videoParser.LocalServer;
import com.belravex.videoParser.VideoParser;
import com.belravex.videoParser.VideoParserTest;
import com.belravex.videoParser.result.ParsedResultInfo;
import com.belravex.videoParser.result.UrlElement;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class MoretvVideoParserTest {
    /**
     * The packed form of a definition that has no entry: bitrate, duration and url all empty.
     */
    private static final String EMPTY = "{\"bitrate\":\"\",\"duration\":\"\",\"url\":\"\"}";
    /**
     * Static because the shared parser's callback keeps filling it across test instances.
     */
    private static final LinkedBlockingQueue<String> sResults = new LinkedBlockingQueue<>();
    private static LocalServer sServer;
    private static MoretvVideoParser sParser;

    /** One parser for the class: it holds port 39825. */
    private static MoretvVideoParser parser() throws Exception {
        // Built lazily, so whichever test runs first pays for the setup.
        if (sParser == null) {
            sServer = new LocalServer();
            // The version file names version 5 and its main script, which the server holds under
            // that version's folder.
            sServer.files.put("/lua/kuaitou/version", "5\nmain.lua\n");
            sServer.files.put("/lua/kuaitou/5/main.lua", VideoParserTest.MAIN);
            VideoParser.GetInstance().SetUpdateHost(sServer.url("/lua"));
            sParser = new MoretvVideoParser(RuntimeEnvironment.getApplication(),
                    (ok, page, json) -> sResults.add(ok + " " + page + " " + json));
            Field inited = MoretvVideoParser.class.getDeclaredField("inited");
            inited.setAccessible(true);
            // Waits for init with up to 100 polls of 100 ms, about 10 s. On timeout the parser is
            // still returned, and the test's own waits fail later.
            for (int i = 0; i < 100 && !inited.getBoolean(sParser); i++) {
                Thread.sleep(100);
            }
        }
        return sParser;
    }

    @AfterClass
    public static void tearDown() {
        sServer.stop();
        VideoParserTest.restoreHost();
    }

    @Test
    public void parseVideoReportsPackedJsonAndProxiesM3u8() throws Exception {
        parser().parseVideo("http://v/1", false);
        String r = null;
        // Polls the queue up to 100 times and runs the main looper between polls, so callbacks
        // posted there can deliver the result.
        for (int i = 0; i < 100 && (r = sResults.poll()) == null; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        assertNotNull(r);
        assertTrue(r, r.startsWith("true http://v/1 {\"header\":\"{Referer=kuaitou}\",\"agent\":\"true\"")
                && r.contains("\"hd\":{\"bitrate\":\"1500\",\"duration\":\"60\",\"url\":\"http://v/1/1.m3u8\"}"));

        // The playlist names its key and segment by relative paths, so the agent has to resolve
        // them against the playlist's own URL.
        sServer.files.put("/m/a.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k.key\"\nseg1.ts\n");
        sServer.files.put("/m/seg1.ts", "SEG");
        // Set only for this part and reset to null at the end, since the server is shared with the
        // other test.
        sServer.token = "t1";
        HashMap<String, String> header = new HashMap<>();
        header.put("X-Token", "t1");
        String local = parser().getHttpAgentUrlWithHeader(sServer.url("/m/a.m3u8"), header);
        assertTrue(local, local.startsWith("http://127.0.0.1:39825/"));
        String[] lines = LocalServer.get(local).split("\n");
        // The key line must point at the agent, with the absolute key URL, URL-encoded, as its url
        // parameter. For example, k.key in /m/a.m3u8 resolves to /m/k.key.
        assertTrue(lines[1], lines[1].startsWith("#EXT-X-KEY:METHOD=AES-128,URI=\"http://127.0.0.1:39825/?url="
                + URLEncoder.encode(sServer.url("/m/k.key"), "UTF-8")));
        // The third line is the segment's agent URL, and fetching it returns the segment body.
        assertEquals("SEG", LocalServer.get(lines[2]));
        sServer.token = null;
    }

    @Test
    public void packingKeepsPlaceholdersAndLastEntryOfABittype() throws Exception {
        // The packing method is private, so it is reached by reflection and invoked on the shared
        // parser.
        Method packing = MoretvVideoParser.class.getDeclaredMethod("moretvInfoPacking", ParsedResultInfo.class);
        packing.setAccessible(true);
        ParsedResultInfo info = new ParsedResultInfo();
        info.setPageUrl("p");
        // Two head points: only the later value, 2, ends up as headtime.
        info.points.add(new ParsedResultInfo.Point("head", "1"));
        info.points.add(new ParsedResultInfo.Point("head", "2"));
        // Two HD entries, a then b. The packed hd url and preferredUrl both take the last one, b.
        for (String url : new String[] {"a", "b"}) {
            UrlElement e = new UrlElement("HD");
            e.dullist.add(new UrlElement.Dul(url));
            info.getUrllist().add(e);
        }
        assertEquals("{\"header\":\"{=}\",\"agent\":\"false\",\"mediatype\":\"\",\"htmlUrl\":\"p\",\"headtime\":\"2\","
                + "\"tailtime\":\"\",\"preferredUrl\":\"b\",\"st\":" + EMPTY + ",\"sd\":" + EMPTY + ",\"hd\":"
                + EMPTY.replace("\"url\":\"\"", "\"url\":\"b\"") + ",\"xd\":" + EMPTY + ",\"bd\":" + EMPTY + "}",
                packing.invoke(parser(), info));
        // no entry of the target definition (HD): preferredUrl stays empty
        info = new ParsedResultInfo();
        // An SD entry alone: sd carries c, while preferredUrl stays empty.
        info.addUrlByBittype("SD", "c");
        assertTrue(((String) packing.invoke(parser(), info)).contains("\"preferredUrl\":\"\",\"st\":" + EMPTY
                + ",\"sd\":" + EMPTY.replace("\"url\":\"\"", "\"url\":\"c\"")));
    }
}
