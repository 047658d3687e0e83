package org.chromium.caster_receiver_apk.SubModule;

import static cn.seldanix.baidulocation.BaiduLocTest.await;
import static cn.seldanix.baidulocation.BaiduLocTest.feedLocation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.seldanix.baidulocation.BaiduLocTest;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.process_utils.ReleaseTvConfig;
import cn.tvapp88888888.ximalayafm.R;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.chromium.caster_receiver_apk.CustomApp.TvMainActivityCustom;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BaiduLocTest.ShadowGeo.class)
public class StartupScreenControlTest {
    static final String DIR = "/data/data/cn.tvapp88888888.ximalayafm/startup_image/";
    static final String IMG = "http://service.vendor.example/img/";
    final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    final long mNow = System.currentTimeMillis();
    Server mServer;
    String mLogUrl;

    /** The schedule and images (asked through the proxy) and the user log. */
    static class Server extends NanoHTTPD {
        String schedule = "{\"status\":1}";
        final List<String> hits = new Vector<>(), logs = new Vector<>();
        Server() throws Exception { super("127.0.0.1", 0); start(); }
        @Override public Response serve(IHTTPSession s) {
            hits.add(s.getUri());
            try {
                if (s.getUri().contains("getAddPlanByVendor")) return newFixedLengthResponse(schedule);
                Map<String, String> m = new HashMap<>();
                s.parseBody(m);
                if (s.getUri().endsWith("/log")) logs.add(m.get("postData"));
                byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png"));
                return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(png), png.length);
            } catch (Exception e) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.toString());
            }
        }
    }

    @Before public void setUp() throws Exception {
        mServer = proxy(new Server());
        ReleaseTvConfig config = ReleaseTvConfig.getConfig(RuntimeEnvironment.getApplication());
        mLogUrl = config.mUserLogUrl;
        config.mUserLogUrl = "http://127.0.0.1:" + mServer.getListeningPort() + "/log";
        DiskIOUtils.deleteFileOrDir(DIR);
        new File(DIR).mkdirs();
    }

    @After public void tearDown() {
        proxy(null);
        mServer.stop();
        ReleaseTvConfig.getConfig(RuntimeEnvironment.getApplication()).mUserLogUrl = mLogUrl;
        DiskIOUtils.deleteFileOrDir(DIR);
    }

    /** Sends the app's http requests to s (null: no more). */
    static Server proxy(Server s) {
        if (s == null) {
            System.clearProperty("http.proxyHost");
        } else {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + s.getListeningPort());
        }
        return s;
    }

    static TvMainActivity start(String homepage) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TvMainActivityCustom.class);
        if (homepage != null) intent.putExtra("extra.homepage.url", homepage);
        TvMainActivity a = Robolectric.buildActivity(TvMainActivityCustom.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    /** Lets ms pass, for the code's own clock and for the looper's. */
    static void pass(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static boolean coverShown(TvMainActivity a) {
        return a.findViewById(R.id.startup_screen).getVisibility() == View.VISIBLE;
    }

    /** The file or the drawable id the cover shows. */
    static String shown(TvMainActivity a) {
        FrameLayout c = (FrameLayout) a.findViewById(R.id.startup_screen_image_container);
        BitmapDrawable d = (BitmapDrawable) ((ImageView) c.getChildAt(0)).getDrawable();
        String path = shadowOf(d.getBitmap()).getCreatedFromPath();
        return path != null ? path : "" + shadowOf(d.getBitmap()).getCreatedFromResId();
    }

    String key(long time) throws Exception {
        return "" + mFormat.parse(mFormat.format(time)).getTime();
    }

    String item(long time, String name, String id) {
        return "{\"starttime\":\"" + mFormat.format(time) + "\",\"image\":\"" + IMG + name + "\",\"id\":\"" + id + "\"}";
    }

    void file(String name) throws Exception {
        Files.write(Paths.get(DIR + name), Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png")));
    }

    @Test public void coverWaitsForHomepageAndShowingTimeAndShowsGameTipOnce() throws Exception {
        prefs("dyload_info").edit().putInt("startup_image_showing_time", 300).putInt("game_start", 1).commit();
        TvMainActivity a = start("x-never:home");
        pass(400);
        assertTrue(coverShown(a));
        a = start(null);
        assertEquals("" + R.drawable.tips_game_quit, shown(a));
        assertTrue(coverShown(a));
        pass(400);
        assertFalse(coverShown(a));
        assertEquals("" + R.drawable.startup_image, shown(start(null)));
    }

    @Test public void scheduleSyncThenNextStartShowsImageInEffectAndLogsIt() throws Exception {
        long day = 86400000L;
        feedLocation(true, true);
        SharedPreferences list = prefs("StartImageList");
        list.edit().putString(key(mNow - day), DIR + "e.png").putString(key(mNow - day) + "_id", "1")
                .putString("123", DIR + "old.png").putString("123_id", "7").commit();
        file("e.png");
        file("o.png");
        file("old.png");
        mServer.schedule = "{\"status\":0,\"info\":[" + item(mNow + 2 * day, "..", "9") + ","
                + item(mNow + day, "f.png", "2") + "," + item(mNow - day, "e.png", "1") + ","
                + item(mNow - 2 * day, "o.png", "0") + "]}";
        prefs("dyload_info").edit().putInt("startup_image_showing_time", 1000).commit();
        TvMainActivity a = start(null);
        HandlerThread sync = ReflectionHelpers.getField(a.quickGet(StartupScreenControl.class), "mHandlerThread");
        await(() -> !sync.isAlive());
        assertEquals(DIR + "f.png", list.getString(key(mNow + day), null));
        assertEquals("2", list.getString(key(mNow + day) + "_id", null));
        assertEquals(DIR + "e.png", list.getString(key(mNow - day), null));
        assertEquals(4, list.getAll().size());
        assertEquals("[e.png, f.png]", new java.util.TreeSet<>(java.util.Arrays.asList(new File(DIR).list())).toString());
        assertEquals(1, mServer.hits.stream().filter(h -> h.startsWith(IMG)).count());

        a = start(null);
        assertEquals(DIR + "e.png", shown(a));
        pass(1100);
        assertFalse(coverShown(a));
        await(() -> mServer.logs.stream().anyMatch(l -> l.contains("\"action\":69")));
        for (String l : mServer.logs) {
            JSONArray msgs = new JSONObject(l).getJSONArray("messages");
            for (int i = 0; i < msgs.length(); i++) {
                JSONObject m = msgs.getJSONObject(i);
                if (m.getInt("action") == 69) {
                    assertEquals("1 1 Hubei/Wuhan", m.getInt("value") + " " + m.getString("s1") + " " + m.getString("s2"));
                }
            }
        }
    }

    @Test public void theLatestStartTimeNotInTheFutureIsShown() throws Exception {
        long day = 86400000L;
        prefs("StartImageList").edit().putString(key(mNow - 2 * day), DIR + "a.png").putString(key(mNow - 2 * day) + "_id", "1")
                .putString(key(mNow - day), DIR + "b.png").putString(key(mNow - day) + "_id", "2")
                .putString(key(mNow + day), DIR + "c.png").commit();
        file("a.png");
        file("b.png");
        file("c.png");
        assertEquals(DIR + "b.png", shown(start("x-never:home")));
    }
}
