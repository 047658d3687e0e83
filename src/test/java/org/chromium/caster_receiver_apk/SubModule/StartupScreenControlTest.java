/*
 * Tests the startup cover and its image schedule. A NanoHTTPD Server, reached through the test
 * proxy, answers schedule requests with the settable schedule JSON, fails late404.png after a
 * delay, and serves the launcher PNG for every other path. It also records each URI and the
 * postData sent to /log, which setUp makes the user log URL. Tests seed the StartImageList
 * preferences and the image folder, start the app, wait for the sync HandlerThread to end, then
 * check files, preferences, the shown image and the action-69 log. at, key and item build schedule
 * entries whose times are relative to now.
 */
package org.chromium.caster_receiver_apk.SubModule;

import static org.chromium.caster_receiver_apk.ShellJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.seldanix.baidulocation.BaiduLocTest;
import cn.seldanix.process_utils.ReleaseTvConfig;
import cn.tvapp88888888.ximalayafm.R;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

import org.chromium.caster_receiver_apk.ShellJobsTest;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BaiduLocTest.ShadowGeo.class)
public class StartupScreenControlTest {
    static String DIR;
    static final String IMG = "http://service.vendor.example/img/";
    /**
     * A relative path, so it resolves against the working directory the tests run from.
     */
    static final Path PNG = Paths.get("src/main/res/drawable/ic_launcher.png");
    Server mServer;
    String mLogUrl;

    /** The ad schedule and images (asked through the proxy), and the user log. */
    static class Server extends NanoHTTPD {
        String schedule = "{\"status\":1}";
        /**
         * Vector, because serve adds from server threads while the test thread reads.
         */
        final List<String> hits = new Vector<>(), logs = new Vector<>();
        Server() throws Exception { super("127.0.0.1", 0); start(); }
        @Override public Response serve(IHTTPSession s) {
            hits.add(s.getUri());
            try {
                // Checked first, so schedule requests return the schedule string without having
                // their body parsed.
                if (s.getUri().contains("getAddPlanByVendor")) return newFixedLengthResponse(schedule);
                if (s.getUri().endsWith("/late404.png")) {
                    // The 404 arrives only after half a second; the test that uses it checks that
                    // only this image's file goes away.
                    Thread.sleep(500);
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
                }
                Map<String, String> m = new HashMap<>();
                s.parseBody(m);
                if (s.getUri().endsWith("/log")) logs.add(m.get("postData"));
                byte[] png = Files.readAllBytes(PNG);
                return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(png), png.length);
            } catch (Exception e) {
                // serve cannot throw checked exceptions, so failures are wrapped unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    @Before public void setUp() throws Exception {
        mServer = new Server();
        proxy(mServer.getListeningPort());
        ReleaseTvConfig config = ReleaseTvConfig.getConfig(RuntimeEnvironment.getApplication());
        mLogUrl = config.mUserLogUrl;
        // Points the user log at this server, so posted messages land in logs.
        config.mUserLogUrl = "http://127.0.0.1:" + mServer.getListeningPort() + "/log";
        DIR = "/data/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/startup_image/";
        // The folder is wiped and recreated so that each test starts with an empty image folder.
        cn.seldanix.dyload_common.base_utils.DiskIOUtils.deleteFileOrDir(DIR);
        new File(DIR).mkdirs();
    }

    @After public void tearDown() {
        proxy(0);
        stopServers();
        mServer.stop();
        cn.seldanix.dyload_common.base_utils.DiskIOUtils.deleteFileOrDir(DIR); // a real folder of this machine
        ReleaseTvConfig.getConfig(RuntimeEnvironment.getApplication()).mUserLogUrl = mLogUrl;
    }

    static TvMainActivity start(String homepage) {
        // A null homepage passes no override. Tests use "x-never:home" to keep the cover up until
        // they call startupMainpageLoadDone themselves.
        return ShellJobsTest.start(APP, "extra.homepage.url", homepage);
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    /** Lets ms pass, for the code's own clock and for the looper's. */
    static void pass(long ms) throws InterruptedException {
        // The sleep moves the wall clock that the code reads, and idleFor runs the looper tasks
        // due in the same span; timing checks need both.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static boolean coverShown(TvMainActivity a) {
        return a.findViewById(R.id.startup_screen).getVisibility() == View.VISIBLE;
    }

    /** The file or the drawable id the cover shows. */
    static String shown(TvMainActivity a) {
        FrameLayout c = a.findViewById(R.id.startup_screen_image_container);
        // The cover's first child must be an ImageView that holds a bitmap, or the casts fail.
        BitmapDrawable d = (BitmapDrawable) ((ImageView) c.getChildAt(0)).getDrawable();
        String path = shadowOf(d.getBitmap()).getCreatedFromPath();
        // A bitmap decoded from a file reports its path; otherwise the resource id is returned as
        // a decimal string for comparison with R.drawable values.
        return path != null ? path : "" + shadowOf(d.getBitmap()).getCreatedFromResId();
    }

    /** Start times are at 12:30, the hour that a 12-hour pattern reads as 00:30. */
    String at(int days) {
        // days * 86400000L is computed in long; with ints, 25 days would already overflow. at(-1)
        // gives yesterday's date followed by " 12:30:00".
        return new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis() + days * 86400000L) + " 12:30:00";
    }

    String key(int days) throws Exception {
        // The preference key is the epoch milliseconds of at(days), written as a decimal string.
        return "" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(at(days)).getTime();
    }

    String item(int days, String name) {
        // The id is days + 5, so item(-1, …) has id 4 and item(2, …) has id 7.
        return "{\"starttime\":\"" + at(days) + "\",\"image\":\"" + IMG + name + "\",\"id\":\"" + (days + 5) + "\"}";
    }

    void files(String... names) throws Exception {
        for (String n : names) Files.copy(PNG, Paths.get(DIR + n));
    }

    @Test public void coverWaitsForHomepageAndShowingTimeAndShowsGameTipOnce() throws Exception {
        // A showing time of 300 ms, and the game-start flag that makes the first cover show the
        // game tip.
        prefs("dyload_info").edit().putInt("startup_image_showing_time", 300).putInt("game_start", 1).commit();
        TvMainActivity a = start("x-never:home");
        assertEquals("" + R.drawable.tips_game_quit, shown(a));
        pass(400);
        // Past the 300 ms showing time, the cover still waits for the homepage.
        assertTrue(coverShown(a));
        a.quickGet(StartupScreenControl.class).startupMainpageLoadDone(); // as UiHelper on homepage ready
        assertFalse(coverShown(a));
        a = start(null);
        pass(400);
        // With no homepage override, the cover is gone once its time has passed.
        assertFalse(coverShown(a));
        // The game tip does not show again, and the cover falls back to the default startup image.
        assertEquals("" + R.drawable.startup_image, shown(start("x-never:home")));
    }

    @Test public void scheduleSyncThenNextStartShowsImageInEffectAndLogsIt() throws Exception {
        BaiduLocTest.feedLocation(true, true);
        SharedPreferences list = prefs("StartImageList");
        // Stored entries: f.png at +1 day with id 6, and an entry under key "123" with id 7.
        list.edit().putString(key(1), DIR + "f.png").putString(key(1) + "_id", "6")
                .putString("123", DIR + "old.png").putString("123_id", "7").commit();
        files("f.png", "o.png", "old.png");
        // Five entries at +3, +2, +1, -1 and -2 days, with ids 8, 7, 6, 4 and 3.
        mServer.schedule = "{\"status\":0,\"info\":[" + item(3, "..") + "," + item(2, "g.png") + ","
                + item(1, "f.png") + "," + item(-1, "e.png") + "," + item(-2, "o.png") + "]}";
        TvMainActivity a = start(null);
        HandlerThread sync = ReflectionHelpers.getField(a.quickGet(StartupScreenControl.class), "mHandlerThread");
        await(() -> !sync.isAlive());
        // Only the files of the -1, +1 and +2 entries remain; o.png and old.png are gone from
        // disk.
        assertEquals("[e.png, f.png, g.png]", new TreeSet<>(Arrays.asList(new File(DIR).list())).toString());
        // f.png was already on disk, so only e.png and g.png are fetched.
        assertEquals(2, mServer.hits.stream().filter(h -> h.startsWith(IMG)).count()); // e and g
        // Three paths plus their three ids.
        assertEquals(6, list.getAll().size());
        String got = "";
        for (int d : new int[] {2, 1, -1}) got += list.getString(key(d), "") + "#" + list.getString(key(d) + "_id", "") + " ";
        // f keeps id 6, while g and e carry the schedule's ids 7 and 4.
        assertEquals(DIR + "g.png#7 " + DIR + "f.png#6 " + DIR + "e.png#4 ", got);
        await(() -> log69() != null); // this start showed the stored "123" entry
        mServer.logs.clear();
        // The next cover must stay at least 1000 ms.
        prefs("dyload_info").edit().putInt("startup_image_showing_time", 1000).commit();

        long t0 = System.currentTimeMillis();
        a = start("x-never:home");
        // e.png, at -1 day, is the latest start time not in the future.
        assertEquals(DIR + "e.png", shown(a));
        // More than the 1000 ms showing time.
        pass(1100);
        a.quickGet(StartupScreenControl.class).startupMainpageLoadDone();
        assertFalse(coverShown(a));
        long secs = (System.currentTimeMillis() - t0) / 1000;
        await(() -> log69() != null);
        JSONObject m = log69();
        // The logged value is the shown time in whole seconds, between 1 and the seconds measured
        // around the start.
        assertTrue(m.getInt("value") >= 1 && m.getInt("value") <= secs);
        // s1 carries the shown image's id 4, and s2 the location from the geocoder shadow.
        assertEquals("4 Hubei/Wuhan", m.getString("s1") + " " + m.getString("s2"));
    }

    /** The first user log message of action 69 (startup image shown) that reached the server. */
    JSONObject log69() {
        // Copying first takes a snapshot of the Vector, so server-thread appends cannot disturb
        // the loop.
        for (String l : new ArrayList<>(mServer.logs)) {
            try {
                JSONArray msgs = new JSONObject(l).getJSONArray("messages");
                for (int i = 0; i < msgs.length(); i++) {
                    if (msgs.getJSONObject(i).getInt("action") == 69) return msgs.getJSONObject(i);
                }
            } catch (JSONException e) {
                // Failed parsing becomes an AssertionError, so await lambdas need no checked
                // exception handling.
                throw new AssertionError(e);
            }
        }
        // null means no action-69 message yet, so await keeps polling.
        return null;
    }

    @Test public void aFailedImageDownloadDeletesOnlyItsOwnFile() throws Exception {
        mServer.schedule = "{\"status\":0,\"info\":[" + item(2, "late404.png") + "," + item(-1, "e.png") + "]}";
        // The sync HandlerThread is read by reflection; its end marks the end of the schedule
        // sync.
        HandlerThread sync = ReflectionHelpers.getField(start(null).quickGet(StartupScreenControl.class), "mHandlerThread");
        await(() -> !sync.isAlive());
        // The failed late404.png download left only e.png, with no stray file of its own.
        assertEquals("[e.png]", Arrays.toString(new File(DIR).list()));
    }

    @Test public void theLatestStartTimeNotInTheFutureIsShown() throws Exception {
        // c.png, at +1 day, is stored without an id; a.png and b.png lie in the past.
        prefs("StartImageList").edit().putString(key(-2), DIR + "a.png").putString(key(-2) + "_id", "1")
                .putString(key(-1), DIR + "b.png").putString(key(-1) + "_id", "2").putString(key(1), DIR + "c.png").commit();
        files("a.png", "b.png", "c.png");
        // c.png lies in the future, and a.png is older than b.png, so b.png is shown.
        assertEquals(DIR + "b.png", shown(start("x-never:home")));
    }
}
