package com.seldanix.parseradapter;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import cn.seldanix.process_utils.ReleaseTvConfig;

import com.belravex.videoParser.LocalServer;
import com.luajava.LuaStateFactory;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class VideoUrlParserTest {
    private static final String MAIN = "function parse(ctx, url)\n"
            + " if url:find('bad') then error('broken ' .. url) end\n"
            + " print('parsing', url, 7, nil, true)\n"
            + " parseResult('{\"res\":200,\"htmlUrl\":\"' .. url .. '\"}', '{\"res\":404}')\nend\n";
    private final LinkedBlockingQueue<String> mResults = new LinkedBlockingQueue<>();
    private File mMain;
    private VideoUrlParser mParser;

    @Before
    public void setUp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        mMain = new File("/data/data/" + ctx.getPackageName() + "/luafiles/main.lua");
        mMain.getParentFile().mkdirs();
        Files.writeString(mMain.toPath(), MAIN);
        mParser = new VideoUrlParser(ctx, (ok, json) -> mResults.add(ok + " " + json));
        assertTrue(mParser.init());
    }

    @After
    public void tearDown() {
        for (File f = mMain; f != null && f.delete(); f = f.getParentFile()) {
        }
    }

    private JSONObject next(boolean ok) throws Exception {
        String r = mResults.poll(10, SECONDS);
        assertTrue(r, r != null && r.startsWith(ok + " "));
        return new JSONObject(r.substring(r.indexOf(' ') + 1));
    }

    @Test
    public void parseUrlReportsScriptPptvAndBusyResults() throws Exception {
        mParser.ParseUrl("http://v/1");
        assertEquals("http://v/1", next(true).getString("htmlUrl"));
        assertEquals(404, next(false).getInt("res"));
        shadowOf(getMainLooper()).idle();
        // print's arguments start at index 2, after the function itself
        assertTrue(ShadowLog.getLogsForTag("VideoUrlParser").stream()
                .anyMatch(l -> l.msg.equals("parsing\t\thttp://v/1\t\t7\t\tnil\t\ttrue")));

        LocalServer server = new LocalServer();
        ReleaseTvConfig.getConfig(RuntimeEnvironment.getApplication()).mPptvParseUrl = server.url("/pptv");
        server.files.put("/pptv?url=" + URLEncoder.encode("http://pptv.com/x", "UTF-8"), "http://cdn/x.m3u8");
        mParser.ParseUrl("http://pptv.com/x");
        JSONObject pptv = next(true);
        assertEquals("200 http://cdn/x.m3u8", pptv.getInt("res") + " " + pptv.getString("preferredUrl"));
        server.stop();

        for (int i = 0; i < 3; i++) {
            assertNotNull(LuaStateFactory.getNextIdleState());
        }
        mParser.ParseUrl("http://v/2");
        assertEquals(-1, next(false).getInt("res"));
    }

    @Test
    public void scriptErrorComesThroughTheTracebackHandler() throws Exception {
        mParser.ParseUrl("http://v/bad");
        String msg = null;
        for (int i = 0; i < 100 && msg == null; i++) {
            Thread.sleep(100);
            msg = ShadowLog.getLogsForTag("VideoUrlParser").stream().map(l -> l.msg)
                    .filter(m -> m.startsWith("parser error ??")).findFirst().orElse(null);
        }
        assertTrue(msg, msg != null && msg.contains("broken http://v/bad") && msg.contains("stack traceback"));
    }
}
