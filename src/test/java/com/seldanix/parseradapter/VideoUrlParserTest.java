/*
 * Runs the Lua-based URL parser against a script written into the app's luafiles folder before
 * each test. For each URL the script reports one success and one 404 failure through parseResult,
 * and it prints a line once, or 300 times for URLs containing many. It raises an error for URLs
 * containing bad. Each result arrives on the callback as an "ok json" string in a queue, which
 * next() reads with a 10 s limit.
 */
package com.seldanix.parseradapter;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.chromium.caster_receiver_apk.ShellJobsTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.luajava.LuaStateFactory;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class VideoUrlParserTest {
    private static final String MAIN = "function parse(ctx, url)\n"
            + " if url:find('bad') then error('broken ' .. url) end\n"
            + " for i = 1, url:find('many') and 300 or 1 do print('parsing', url, 7, nil, true) end\n"
            + " parseResult('{\"res\":200,\"htmlUrl\":\"' .. url .. '\"}', '{\"res\":404}')\nend\n";
    private final LinkedBlockingQueue<String> mResults = new LinkedBlockingQueue<>();
    private File mMain;
    private VideoUrlParser mParser;

    @Before
    public void setUp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The script is written to this path before the parser is made, and init must then
        // succeed.
        mMain = new File("/data/data/" + ctx.getPackageName() + "/luafiles/main.lua");
        mMain.getParentFile().mkdirs();
        Files.writeString(mMain.toPath(), MAIN);
        mParser = new VideoUrlParser(ctx, (ok, json) -> mResults.add(ok + " " + json));
        assertTrue(mParser.init());
    }

    @After
    public void tearDown() {
        // Deletes the script, then each parent folder while delete succeeds. The first folder that
        // still holds files fails to delete and ends the loop.
        for (File f = mMain; f != null && f.delete(); f = f.getParentFile()) {
        }
    }

    private JSONObject next(boolean ok) throws Exception {
        String r = mResults.poll(10, SECONDS);
        // Also fails on a timeout, since r is then null. The JSON is everything after the first
        // space.
        assertTrue(r, r != null && r.startsWith(ok + " "));
        return new JSONObject(r.substring(r.indexOf(' ') + 1));
    }

    @Test
    public void parseUrlReportsScriptAndBusyResults() throws Exception {
        mParser.ParseUrl("http://v/1");
        assertEquals("http://v/1", next(true).getString("htmlUrl"));
        // Each parse gives its success first and its failure second, in the order the script calls
        // back.
        assertEquals(404, next(false).getInt("res"));
        shadowOf(getMainLooper()).idle();
        // print's arguments start at index 2, after the function itself
        assertTrue(ShadowLog.getLogsForTag("VideoUrlParser").stream()
                .anyMatch(l -> l.msg.equals("parsing\t\thttp://v/1\t\t7\t\tnil\t\ttrue")));

        // a pptv URL goes to PPTVParser: CastLinkerHelperCustomTest follows it from the page
        for (int i = 0; i < 3; i++) { // takes every state (the last parse frees its own after its callbacks)
            await(() -> LuaStateFactory.getNextIdleState() != null);
        }
        mParser.ParseUrl("http://v/2");
        // With the states taken, this parse gets a -1 failure rather than the script's results.
        assertEquals(-1, next(false).getInt("res"));
    }

    @Test
    public void parsesAtOnceEachPrintTheirOwnLines() throws Exception {
        // Three parses of 300 prints each start without waiting for one another.
        for (int i = 1; i <= 3; i++) {
            mParser.ParseUrl("http://v/many/" + i);
        }
        // Six results: a success and a failure for each of the three URLs.
        for (int i = 0; i < 6; i++) {
            assertNotNull(mResults.poll(10, SECONDS));
        }
        shadowOf(getMainLooper()).idle();
        // 900 is 3 parses times 300 prints, and each line must match whole, with no text from
        // another parse mixed in.
        assertEquals(900, ShadowLog.getLogsForTag("VideoUrlParser").stream()
                .filter(l -> l.msg.matches("parsing\t\thttp://v/many/[123]\t\t7\t\tnil\t\ttrue")).count());
    }

    @Test
    public void scriptErrorComesThroughTheTracebackHandler() throws Exception {
        mParser.ParseUrl("http://v/bad");
        assertEquals(-1, next(false).getInt("res"));
        String msg = null;
        // The error reaches the log off the test thread, so the log is polled for up to about 10
        // s.
        for (int i = 0; i < 100 && msg == null; i++) {
            Thread.sleep(100);
            msg = ShadowLog.getLogsForTag("VideoUrlParser").stream().map(l -> l.msg)
                    .filter(m -> m.startsWith("parser error ??")).findFirst().orElse(null);
        }
        assertTrue(msg, msg != null && msg.contains("broken http://v/bad") && msg.contains("stack traceback"));
    }
}
