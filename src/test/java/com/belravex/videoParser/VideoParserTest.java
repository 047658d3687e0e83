/*
 * Tests the Lua-script video parser. publish puts a version file and main.lua on LocalServer under
 * /lua/kuaitou/ and calls Init, which fetches the listed scripts and records the current version.
 * Parse and GetSohuParam report through mCallback into a blocking queue, and next takes one result
 * with a 10 s limit. The parser is a single shared instance, so setUp points its update host at
 * the local server and tearDown puts the default back.
 */
package com.belravex.videoParser;

import static com.belravex.videoParser.callback.IParseCallback.ErrorType.*;
import static com.belravex.videoParser.callback.IParseCallback.ParseType.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import com.belravex.videoParser.callback.IParseCallback;
import com.belravex.videoParser.result.ParsedResultInfo;
import com.belravex.videoParser.result.UrlElement;
import com.belravex.videoParser.versionManager.LuaVersionManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class VideoParserTest {
    /**
     * A page containing 'slow' sleeps 1500 ms through luajava, and one containing 'bad' raises an
     * error. Any other page returns one URL entry (page plus "/1.m3u8"), a Referer header from the
     * appDevice global, and head and tail points.
     */
    public static final String MAIN = "function parse(page, bittype, sohu)\n"
            + " if page:find('slow') then luajava.bindClass('java.lang.Thread'):sleep(1500) end\n"
            + " if page:find('bad') then error('no video') end\n"
            + " return {urllist = {{bittype = bittype or 'SD', bitrate = 1500, duration = '60', dullist = {page .. '/1.m3u8'}}},\n"
            + "  header = {Referer = appDevice}, http_agent = 1, curext = 'm3u8',\n"
            + "  points = {{type = 'head', time = 30}, {type = 'tail', time = 90}}}\nend\n";
    private final LinkedBlockingQueue<Object[]> mResults = new LinkedBlockingQueue<>();
    /**
     * Each result is stored as type, error, info and page, in that order.
     */
    private final IParseCallback mCallback = (t, e, info, page) -> mResults.add(new Object[] {t, e, info, page});
    private LocalServer mServer;
    private VideoParser mParser;
    private LuaVersionManager mVersions;

    @Before
    public void setUp() throws Exception {
        mServer = new LocalServer();
        mParser = VideoParser.GetInstance();
        mParser.SetContext(RuntimeEnvironment.getApplication());
        mParser.SetUpdateHost(mServer.url("/lua"));
        mVersions = new LuaVersionManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mServer.stop();
        restoreHost();
    }

    /** The parser is one per process: later starts use the config's update host again. */
    public static void restoreHost() {
        VideoParser.GetInstance().SetUpdateHost("");
        LuaVersionManager.SetUpdateHost(null);
    }

    private boolean publish(String version, String main) {
        // The version file names the version, then the script list.
        mServer.files.put("/lua/kuaitou/version", version + "\nmain.lua\n");
        if (main != null) {
            mServer.files.put("/lua/kuaitou/" + version + "/main.lua", main);
        }
        // Init's result tells whether the published scripts loaded.
        return mParser.Init();
    }

    private Object[] next() throws InterruptedException {
        // A result missing after 10 s becomes a NullPointerException, so the test fails rather
        // than reading null.
        return Objects.requireNonNull(mResults.poll(10, SECONDS));
    }

    @Test
    public void initUpdatesScriptsAndFallsBack() throws Exception {
        assertTrue(publish("2", MAIN));
        assertTrue(mVersions.GetCurLuaPath().endsWith("/2/"));
        // a download that fails keeps the current scripts
        assertTrue(publish("3", null));
        assertTrue(mVersions.GetCurLuaPath().endsWith("/2/"));
        // scripts no VM can load are not recorded, and the parser is not ready
        assertFalse(publish("4", "function parse("));
        assertTrue(mVersions.GetCurLuaPath().endsWith("/2/"));
        mParser.Parse("http://v/1&flag=.moretv", mCallback);
        Object[] r = next();
        assertEquals(PARSE_FAILED, r[0]);
        assertEquals(ERROR_PARSER_LUANOTREADY, r[1]);
    }

    @Test
    public void parseReportsUrlsByBittype() throws Exception {
        assertTrue(publish("1", MAIN));
        // The script returns 'hd' as given, but the result reports "HD", and the Referer is
        // "kuaitou".
        mParser.Parse("http://v/1&flag=.moretv", "hd", mCallback);
        Object[] r = next();
        assertEquals(PARSE_OK, r[0]);
        ParsedResultInfo info = (ParsedResultInfo) r[2];
        UrlElement e = info.getUrllist().get(0);
        assertEquals("http://v/1 HD 1500 60 http://v/1/1.m3u8 kuaitou", info.getPageUrl() + " " + e.bittype + " "
                + e.bitrate + " " + e.duration + " " + e.dullist.get(0).url + " " + info.getHeadMap().get("Referer"));
        // The fields come straight from the script's table, and isSohuParam is false for a plain
        // Parse.
        assertEquals("1 m3u8 head 30 tail 90 false", info.http_agent + " " + info.curext + " " + info.points.get(0).type
                + " " + info.points.get(0).time + " " + info.points.get(1).type + " " + info.points.get(1).time
                + " " + info.isSohuParam);
        // an unmarked page passes through as SD
        mParser.Parse("http://plain", mCallback);
        // The page has no flag marker, so no script runs and the URL itself is returned.
        e = ((ParsedResultInfo) next()[2]).getUrllist().get(0);
        assertEquals("SD http://plain", e.bittype + " " + e.dullist.get(0).url);
        mParser.GetSohuParam("http://v/2&flag=.moretv", mCallback);
        // GetSohuParam marks its result with isSohuParam.
        assertTrue(((ParsedResultInfo) next()[2]).isSohuParam);
        mParser.Parse("http://bad&flag=.moretv", mCallback);
        // An error raised in the script is reported as a Lua failure.
        assertEquals(ERROR_PARSER_LUAFAILED, next()[1]);
        // three slow parses take every VM: the fourth fails at once
        for (int i = 0; i < 3; i++) {
            mParser.Parse("http://slow" + i + "&flag=.moretv", mCallback);
        }
        mParser.Parse("http://v/3&flag=.moretv", mCallback);
        r = next();
        // The failure returns the page it was given, so callers can tell which request had no VM.
        assertEquals(ERROR_PARSER_NOVALIDLUAVM + " http://v/3&flag=.moretv", r[1] + " " + r[3]);
        // The three slow parses still finish with PARSE_OK after the fourth has failed.
        for (int i = 0; i < 3; i++) {
            assertEquals(PARSE_OK, next()[0]);
        }
    }
}
