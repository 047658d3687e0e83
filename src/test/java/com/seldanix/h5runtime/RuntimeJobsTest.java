/*
 * Starts the TV main activity under Robolectric with a homepage extra and drives the runtime
 * through its RuntimeProxy. The tests cover startup phases, command-line switches, homepage
 * retries, tab navigation, loss of all shells, downloads, page objects, the net-speed label and
 * tab rules. setUp starts a NanoHTTPD server that answers 404 and records each URI and postData in
 * posts. urls and ShellJobsTest.proxy send the config addresses and fixed addresses there, and
 * tearDown puts them back. start registers a dynamic-proxy listener that writes each callback's
 * name and arguments to ev, which tests search and compare in order.
 */
package com.seldanix.h5runtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;
import cn.seldanix.process_utils.DeviceUuidFactory;
import cn.seldanix.process_utils.ReleaseTvConfig;
import com.seldanix.h5runtime.tools.LocalJsManager;
import fi.iki.elonen.NanoHTTPD;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.*;
import org.chromium.base.CommandLine;
import org.chromium.caster_receiver_apk.CustomApp.TvMainActivityCustom;
import org.chromium.caster_receiver_apk.ShellJobsTest;
import org.chromium.caster_receiver_apk.SubModule.CircleAnimView;
import org.chromium.content.browser.QCastContentViewProxy;
import org.chromium.content_public.browser.WebContents;
import org.chromium.content_shell.ShellManager;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTrafficStats;

/** The runtime's jobs, each from the activity's start, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class RuntimeJobsTest {
    /**
     * Loopback URLs used as the homepage and as the pages tabs open.
     */
    static final String HOME = "http://127.0.0.1/home.html", A = "http://127.0.0.1/a", B = "http://127.0.0.1/b";
    /**
     * Synchronized lists, since entries can come from the server thread as well as the main
     * looper.
     */
    final List<String> ev = Collections.synchronizedList(new ArrayList<String>());
    final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
    TvMainActivityCustom a;
    RuntimeProxy rp;
    NanoHTTPD srv;

    @Before
    public void setUp() throws Exception {
        // everything the start sends out (user log, update checks, fixed addresses via the proxy) comes here
        srv = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession s) {
                Map<String, String> m = new HashMap<>();
                // A body that fails to parse is ignored; posts then records the URI with null.
                try { s.parseBody(m); } catch (Exception e) { }
                posts.add(s.getUri() + " " + m.get("postData"));
                // Every request gets an empty 404, whatever it asks for.
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
            }
        };
        srv.start();
        String u = "http://127.0.0.1:" + srv.getListeningPort() + "/";
        // All six config addresses point at the same local server.
        urls(u, u, u, u, u, u);
        // Requests to fixed addresses are routed through the local server's port.
        ShellJobsTest.proxy(srv.getListeningPort());
    }

    @After
    public void tearDown() {
        ShellJobsTest.proxy(0);
        ShellJobsTest.stopServers();
        urls(saved);
        srv.stop();
    }

    /**
     * Field initialisers run when the test instance is built, before setUp, so saved holds the
     * shipped addresses that tearDown restores.
     */
    final ReleaseTvConfig cfg = ReleaseTvConfig.getConfig(org.robolectric.RuntimeEnvironment.getApplication());
    final String[] saved = {cfg.mUserLogUrl, cfg.mApkUpdateVersionInfoUrl, cfg.mDiffUpdateListUrl, cfg.mHomepageUrl,
            cfg.mHomepagePackageUrl, cfg.mLuaScriptUpdateHost};

    /** Sets the server addresses of the config (one per process: tearDown puts the shipped ones back). */
    void urls(String... u) {
        cfg.mUserLogUrl = u[0]; cfg.mApkUpdateVersionInfoUrl = u[1]; cfg.mDiffUpdateListUrl = u[2];
        cfg.mHomepageUrl = u[3]; cfg.mHomepagePackageUrl = u[4]; cfg.mLuaScriptUpdateHost = u[5];
    }

    void start(String home) {
        // The homepage comes in through the intent extra.
        ActivityController<TvMainActivityCustom> c = Robolectric.buildActivity(TvMainActivityCustom.class,
                new Intent(Intent.ACTION_MAIN).putExtra("extra.homepage.url", home));
        a = c.get();
        rp = a.getRuntimeProxy();
        // The listener is added before setup, so even preBrowserStart is recorded.
        rp.addListener((RuntimeProxy.RuntimeListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { RuntimeProxy.RuntimeListener.class }, (o, m, args) -> {
                    ev.add(m.getName() + (args == null ? "" : Arrays.toString(args)));
                    // The extra entry records whether the custom dialog layer view exists at that
                    // moment.
                    if (m.getName().equals("onBrowserSoLoaded")) // the runtime's helpers ran first
                        ev.add("layer " + (a.findViewById(cn.seldanix.base.R.id.custom_dialog_layer) != null));
                    return null;
                }));
        // setup runs the activity's lifecycle; idle then runs what it posted to the main looper.
        c.setup();
        idle();
        ShellJobsTest.STARTED.add(a);
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Advances the main looper's clock, so tasks delayed by up to ms run; the retry test depends
     * on this.
     */
    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    BrowserNavigationDelegate nav() { return rp.getNavigation(); }

    PageTabsManager tabs() { return rp.getModuleHub().quickGet(PageTabsManager.class); }

    ShellManager sm() { return rp.getShellManager(); }

    List<String> scripts() { return rp.getContentViewProxy().getContentViewCore().getWebContents().getEvaluatedScripts(); }

    @Test
    public void startRunsPhasesInOrderFillsCommandLineAndOpensHome() {
        start(HOME);
        List<String> phases = new ArrayList<>(ev);
        // retainAll keeps only the phase entries, so the comparison checks their order and ignores
        // other callbacks.
        phases.retainAll(Arrays.asList("preBrowserStart", "onBrowserSoLoaded", "onBrowserStarting",
                "onBrowserReady", "onHomepageReady", "layer true"));
        assertEquals(Arrays.asList("preBrowserStart", "onBrowserSoLoaded", "layer true", "onBrowserStarting",
                "onBrowserReady", "onHomepageReady"), phases);
        CommandLine cl = CommandLine.getInstance();
        String data = a.getApplicationInfo().dataDir;
        // The remote debugging port is set to 9666.
        assertEquals("9666", cl.getSwitchValue("remote-debugging-port"));
        assertTrue(cl.getSwitchValue("crash-dumps-dir").startsWith(data));
        assertTrue(cl.getSwitchValue("user-data-dir").startsWith(data));
        assertTrue(new File(cl.getSwitchValue("system-js-path")).isFile());
        assertEquals(ShellManager.TAB_HOME, tabs().getActiveTabName());
        assertEquals(HOME, nav().getCurrentUrl());
    }

    @Test
    public void homepageReloadsAtTheRetryDelaysWhileItsLoadDoesNotCome() {
        start("nohost:home"); // a scheme the engine cannot load
        WebContents wc = rp.getContentViewProxy().getContentViewCore().getWebContents();
        // At 2900 ms only the first load has happened.
        idleFor(2900);
        assertEquals(1, wc.getLoadAttempts());
        idleFor(200);
        assertEquals(2, wc.getLoadAttempts()); // 3000 ms x 3 set by the activity in onBrowserStarting
        // After 15100 ms there are still only 4 attempts: the first plus three retries 3000 ms
        // apart, and none after.
        idleFor(12000);
        assertEquals(4, wc.getLoadAttempts());
        assertFalse(ev.contains("onHomepageReady"));
        assertFalse(rp.resetHomepageRetry(100, 5)); // refused once loadHomePage ran
    }

    @Test
    public void navigatesTabsHistoryHomeForwardAndBackOnRoot() {
        start(HOME);
        nav().navToNewTab(A);
        idle();
        // The first opened tab is named tab_1.
        assertTrue(ev.contains("onTabSwitchTo[tab_1]"));
        assertTrue(ev.toString().contains("onLogNewTabLoading[" + A + ", , "));
        sm().getActiveShell().loadUrl(B);
        idle();
        nav().navGoBack();
        idle();
        assertEquals(A, nav().getCurrentUrl());
        nav().navGoBack(); // no history left: home, remembering A
        idle();
        assertTrue(nav().isCurrentHomePage());
        assertEquals("onTabSwitchTo[home]", ev.get(ev.size() - 1));
        nav().navGoForward();
        idle();
        assertEquals(A, nav().getCurrentUrl());
        nav().setWebTitle("T");
        assertEquals("T", nav().getWebTitle());
        // setWebTitle evaluates a script that adds the title and current URL to the page history.
        assertEquals("window.insertIntoWebHistory('T','" + A + "')", scripts().get(scripts().size() - 1));
        nav().navBackToHomePage();
        idle();
        // A full back press on the home page with no history left reports onBackingOnRoot.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(ev.contains("onBackingOnRoot"));
    }

    @Test
    public void allShellsGoneReachesTheActivityAndReopensHome() {
        start(HOME);
        nav().navToNewTab(A);
        idle();
        while (sm().getActiveShell() != null) sm().closeShell(sm().getActiveShell());
        assertTrue(ev.contains("onAllTabCrashed"));
        // Reopening home happens in posted work, so idle must run before the checks.
        idle();
        assertEquals(ShellManager.TAB_HOME, tabs().getActiveTabName());
        assertEquals(HOME, nav().getCurrentUrl());
    }

    @Test
    public void pageDownloadReachesOnDownload() {
        start(HOME);
        String u = "http://127.0.0.1:" + srv.getListeningPort() + "/f.apk";
        // The download arguments reach onDownload unchanged and in the same order.
        sm().getActiveShell().startDownload(u, u + "?o", "f.apk", "application/x", 42L);
        assertTrue(ev.contains("onDownload[" + u + ", " + u + "?o, f.apk, application/x, 42]"));
    }

    @Test
    public void pageObjectsAreKeptByNameAndLocalJsFailuresAreReported() throws Exception {
        start(HOME);
        Map<String, Object> js = rp.getContentViewProxy().getJavascriptInterfaces();
        assertTrue(js.get("jDeviceUuid") instanceof DeviceUuidFactory);
        LocalJsManager ljm = (LocalJsManager) js.get("jLocalJsManager");
        File dir = new File(a.getFilesDir(), "local_js");
        dir.mkdirs();
        // loadLocalJs reads name.js from local_js under the files directory and evaluates its
        // contents.
        try (FileWriter w = new FileWriter(new File(dir, "ok.js"))) { w.write("var ok=1;"); }
        assertTrue(ljm.loadLocalJs("ok"));
        assertEquals("var ok=1;", scripts().get(scripts().size() - 1));
        // A missing script returns false.
        assertFalse(ljm.loadLocalJs("missing"));
        // BrowserHelper's listener sends a MAINPAGE_ERROR user log
        ShellJobsTest.await(() -> posts.toString().contains("\"action\":14") && posts.toString().contains("missing.js"));
    }

    @Test
    public void netSpeedTellsTheRateOfTheTrafficCounters() {
        // The counter is 0 before start, so the first sample begins from 0.
        ShadowTrafficStats.setTotalRxBytes(0);
        start(HOME);
        ((CircleAnimView) rp.getContentViewProxy().getJavascriptInterfaces().get("jCircleAnimView"))
                .setVideoBufferingCircleStatus(true);
        ShadowTrafficStats.setTotalRxBytes(10240);
        idleFor(1000);
        TextView t = a.findViewById(cn.tvapp88888888.ximalayafm.R.id.loading_circle_percent);
        // 10240 bytes in 1000 ms give 10240 / 1024 = 10, shown as "10K/s".
        assertEquals("10K/s", t.getText().toString());
    }

    @Test
    public void tabRulesExistedTabAndTabRoot() {
        start(HOME);
        // launchTab with a tab_name returns that name.
        assertEquals("x", tabs().launchTab(A, "{\"tab_name\":\"x\"}"));
        idle();
        Object shell = sm().getActiveShell();
        tabs().launchTab(B, null);
        idle();
        // Asking for the name x again returns "existedTab" and makes x's shell active again, still
        // at A, instead of loading B.
        assertEquals("existedTab", tabs().launchTab(B, "{\"tab_name\":\"x\"}"));
        assertSame(shell, sm().getActiveShell());
        assertEquals(A, nav().getCurrentUrl());
        // A homepage URL with a fragment counts as a tab root; another page does not.
        assertTrue(SystemJsDelegate.isTabRoot(HOME + "#top"));
        assertFalse(SystemJsDelegate.isTabRoot(A));
    }
}
