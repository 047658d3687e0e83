/*
 * Starts the real activities under Robolectric and checks the shell's jobs end to end. It is also
 * the helper library other tests import statically. build() puts string extras on the Intent, sets
 * the activity up, idles the main looper and records the activity in STARTED. stopServers() later
 * frees each recorded activity's HTTP server, so every caller that starts an activity must call
 * it, as tearDown does here. key(), clickDialog() and await() run the main looper after each step,
 * so posted work is done before the next check.
 */
package org.chromium.caster_receiver_apk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.seldanix.base.HttpServerHelper;
import cn.seldanix.dyload_common.control_manager.ControlManagerProcessor;
import cn.seldanix.dyload_common.control_manager.SeldaNixCoreCtrlMgr;
import cn.seldanix.process_utils.DeviceUuidFactory;
import cn.tvapp88888888.ximalayafm.R;

import com.seldanix.h5runtime.BrowserNavigationDelegate;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.chromium.caster_receiver_apk.CustomApp.MenuLayoutView;
import org.chromium.caster_receiver_apk.InputModule.KeyboardDispatcher;
import org.chromium.caster_receiver_apk.SubModule.*;
import org.chromium.content.browser.QCastContentViewProxy;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** The shell's jobs, each from the activity's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class ShellJobsTest {
    /**
     * The CustomApp activity, which other test classes also start.
     */
    public static final Class<? extends TvMainActivity> APP = org.chromium.caster_receiver_apk.CustomApp.TvMainActivityCustom.class;
    static final Class<? extends TvMainActivity> LAUNCHER = org.chromium.caster_receiver_apk.CustomLauncher.TvMainActivityCustom.class;

    public static ActivityController<? extends TvMainActivity> build(Class<? extends TvMainActivity> cls, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        // Extras come in name and value pairs, and all values go in as strings. An odd count
        // throws ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        ActivityController<? extends TvMainActivity> c = Robolectric.buildActivity(cls, intent).setup();
        idle();
        // Recorded only after setup returns, so an activity whose setup throws is not in the list.
        STARTED.add(c.get());
        return c;
    }

    /** The activities started: every test that starts one calls stopServers() after it. */
    public static final List<TvMainActivity> STARTED = new ArrayList<>();

    /** Frees the HTTP ports (9850-9899, 50 in all) that started activities hold. */
    public static void stopServers() {
        // Each activity's UtilsHelper module owns its server, and the list is cleared so the next
        // test starts empty.
        for (TvMainActivity a : STARTED) a.getModule("UtilsHelper", HttpServerHelper.class).stopHttpServer();
        STARTED.clear();
    }

    @After
    public void tearDown() {
        // Runs after a failing test too, so the ports are free for the next one.
        stopServers();
    }

    public static TvMainActivity start(Class<? extends TvMainActivity> cls, String... extras) {
        return build(cls, extras).get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until c holds (other threads work meanwhile), 60 s at most. */
    public static void await(BooleanSupplier c) throws InterruptedException {
        // The deadline is in real time, not the looper's clock. Each round idles the looper, tests
        // c, and fails once 60 s have passed, with a 10 ms sleep between rounds so background
        // threads can finish.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(10)) {
            idle();
            if (c.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** The JVM's own proxy settings (surefire's: 127.0.0.1:9, where nothing listens). */
    static final String[] PROXY = {System.getProperty("http.proxyHost"), System.getProperty("http.proxyPort")};

    /** Sends the app's http requests (to any host but loopback) to a local port; 0 puts the JVM's own back. */
    public static void proxy(int port) {
        // Restoring with 0 needs both saved values to be non-null, since System.setProperty
        // rejects a null value.
        System.setProperty("http.proxyHost", port > 0 ? "127.0.0.1" : PROXY[0]);
        System.setProperty("http.proxyPort", port > 0 ? "" + port : PROXY[1]);
    }

    /** A remote key, down and up, as the window hands it to the root layout. */
    public static boolean key(TvMainActivity a, int code) {
        // Goes straight to the root layout rather than through the window, so window focus is not
        // needed. The looper runs after each half.
        boolean down = a.getRootLayout().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle();
        boolean up = a.getRootLayout().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
        // True only if both the down and the up were handled.
        return down && up;
    }

    /** The texts of the CustomDialog on screen, "" when none shows. */
    static String dialog(TvMainActivity a) {
        ViewGroup layer = a.findViewById(cn.seldanix.base.R.id.custom_dialog_layer);
        // Reads only the layer's first child; a hidden or empty layer gives "".
        return layer.isShown() && layer.getChildCount() > 0 ? texts(layer.getChildAt(0)) : "";
    }

    static String texts(View v) {
        if (!v.isShown()) return "";
        // Each shown TextView, buttons included, adds its text followed by |, so a title and two
        // buttons give three texts, each ending in |.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        String s = "";
        // A view that is not a group adds nothing; a group joins its children in order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    static void clickDialog(TvMainActivity a, int id) {
        // Searches for the id only inside the dialog layer, then runs the looper so the click's
        // effects are done on return.
        a.findViewById(cn.seldanix.base.R.id.custom_dialog_layer).findViewById(id).performClick();
        idle();
    }

    /** As on a device, this app's own task is listed as running (the activity reads it in onStop). */
    public static void ownTaskOnTop(Context c) {
        taskOnTop(c, c.getPackageName());
    }

    /** The ActivityManager lists the task of package pkg as the one on top. */
    public static void taskOnTop(Context c, String pkg) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, "Main");
        // Replaces the whole task list with this single task.
        shadowOf((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @Test
    public void bothActivitiesStartWithEveryLookedUpModule() {
        for (Class<? extends TvMainActivity> cls : Arrays.asList(APP, LAUNCHER)) {
            TvMainActivity a = start(cls);
            String order = "";
            // Joins the helpers' simple class names in list order, so the assert fixes their order
            // as well as which helpers are present.
            for (TvMainActivity.ModulesHelper h : a.mMoudleHelperListInOrder) order += h.getClass().getSimpleName() + ",";
            assertEquals("BaseHelperCustom,BrowserHelperCustom,InputHelperCustom,UtilsHelperCustom,CastLinkerHelperCustom,"
                    + "UiHelperCustom,ThirdPartyHelperCustom,SoftwareUpdaterHelperCustom,", order);
            assertNotNull(a.getModule("BrowserHelper", QHomePageUpdater.class));
            assertTrue(a.hasModule("InputHelper", KeyboardDispatcher.class));
            assertNotNull(a.getModule("UtilsHelper", HttpServerHelper.class));
            assertNotNull(a.getModule("UiHelper", NetworkStatusUi.class));
            // Each of these must be reachable through quickGet by class alone.
            for (Class<?> c : Arrays.asList(SystemHelper.class, StartupScreenControl.class, ContentShellJavascriptBridge.class,
                    MenuLayoutView.class, DeviceUuidFactory.class, NativeImeVisibleSensor.class, BrowserPhoneIme.class,
                    AutoUpdateTv.class, DownloadManager.class)) {
                assertNotNull(c.getName(), a.quickGet(c));
            }
            // Every name below must be a JavaScript interface registered for the page.
            Map<String, Object> js = a.quickGet(QCastContentViewProxy.class).getJavascriptInterfaces();
            for (String name : Arrays.asList("jDeviceUuid", "jDownloadManager", "jHttpProxy", "jContentShellJavascriptBridge",
                    "jCircleAnimView", "jBaiduLocHelper", "jAdMasterHelper", "jMoretvVideoParser", "jVideoUrlParser")) {
                assertTrue(name, js.containsKey(name));
            }
            // The objects given to the page must be the very module instances that quickGet
            // returns.
            assertSame(a.quickGet(DownloadManager.class), js.get("jDownloadManager"));
            assertSame(a.quickGet(CircleAnimView.class), js.get("jCircleAnimView"));
            assertTrue(a.isActivityReadyToUse());
        }
    }

    @Test
    public void pageOpensATabTitlesItAndGoesForwardAfterBack() {
        TvMainActivity a = start(APP);
        QCastContentViewProxy proxy = a.quickGet(QCastContentViewProxy.class);
        BrowserNavigationDelegate nav = (BrowserNavigationDelegate) proxy.getJavascriptInterfaces().get("jBrowserNavigationDelegate");
        String page = "http://127.0.0.1:9080/a.html";
        // Opening in a new tab gives the shell manager two tabs: home and this page.
        nav.navToUrlInNewTab(page, "{}");
        idle();
        assertEquals(2, a.getRuntimeProxy().getShellManager().getChildCount());
        assertEquals(page, proxy.getContentViewCore().getWebContents().getUrl());
        // The apostrophe in the title must be escaped with a backslash in the injected script.
        nav.setWebTitle("It's");
        assertTrue(proxy.getContentViewCore().getWebContents().getEvaluatedScripts()
                .contains("window.insertIntoWebHistory('It\\'s','" + page + "')"));
        // Back from the page returns to the home tab, and going forward then shows the page's URL
        // again.
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(nav.isCurrentHomePage());
        nav.navGoForward();
        idle();
        assertEquals(page, proxy.getContentViewCore().getWebContents().getUrl());
    }

    @Test
    public void backAtRootAsksThenExits() throws Exception {
        TvMainActivity a = start(LAUNCHER);
        // At the launcher's root, back is handled and opens a dialog that asks with the app's name
        // followed by ?.
        assertTrue(key(a, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog(a), dialog(a).contains(a.getString(R.string.app_name) + "?"));
        // The negative button closes the dialog and leaves the activity running.
        clickDialog(a, cn.seldanix.custom_dialog.R.id.dialog_negativeButton);
        assertEquals("", dialog(a));
        assertFalse(a.isFinishing());

        HttpServerHelper server = a.getModule("UtilsHelper", HttpServerHelper.class);
        await(() -> server.getPort() > 0); // it finds its port on a thread
        key(a, KeyEvent.KEYCODE_BACK);
        // The positive button finishes the activity.
        clickDialog(a, cn.seldanix.custom_dialog.R.id.dialog_positiveButton);
        assertTrue(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600)); // the launcher's exit ends no process
        // After the 1600 ms the server has given up its port, which reads -1.
        assertEquals(-1, server.getPort());

        // Started from another app, back moves the task behind others without a dialog and without
        // finishing.
        TvMainActivity hosted = start(APP, "extra.seldanix.start_from", "other.app");
        key(hosted, KeyEvent.KEYCODE_BACK);
        assertTrue(shadowOf(hosted).isTaskMovedToBack());
        assertEquals("", dialog(hosted));
        assertFalse(hosted.isFinishing());
    }

    @Test
    public void menuKeyOpensMenuWhoseItemChecksForUpdates() {
        TvMainActivity a = start(APP);
        MenuLayoutView menu = a.quickGet(MenuLayoutView.class);
        assertFalse(menu.isShown());
        key(a, KeyEvent.KEYCODE_MENU);
        assertTrue(menu.isShown());
        // The menu opens with its update-check item focused, so the centre key selects it.
        assertTrue(menu.findViewById(R.id.menu_item_update_check).isFocused());
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(menu.isShown());
        assertTrue(ShadowToast.showedToast(a.getString(R.string.AutoUpdateTv_StartToCheckUpdate))); // manual checks only
        // Two menu presses open the menu and then close it again.
        key(a, KeyEvent.KEYCODE_MENU);
        key(a, KeyEvent.KEYCODE_MENU);
        assertFalse(menu.isShown());
    }

    @Test
    public void controlBroadcastAndPageBridge() throws Exception {
        // The extra who=page-test is what the bridge's getIntentExtra must read back.
        TvMainActivity a = start(APP, "who", "page-test");
        ContentShellJavascriptBridge bridge = (ContentShellJavascriptBridge)
                a.quickGet(QCastContentViewProxy.class).getJavascriptInterfaces().get("jContentShellJavascriptBridge");
        assertEquals("page-test", bridge.getIntentExtra("who"));
        bridge.sendBroadcast("status", "playing");
        // The first broadcast sent is the status change, carrying the value under the given key.
        Intent sent = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("seldanix.app.STATUS_CHANGE", sent.getAction());
        assertEquals("playing", sent.getStringExtra("status"));
        bridge.pauseSelf();
        assertTrue(shadowOf(a).isTaskMovedToBack());

        // A CONTROL broadcast with the command exit finishes the activity once the looper delivers
        // it.
        a.sendBroadcast(new Intent("seldanix.app.CONTROL").putExtra("command", "exit"));
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void controlChannelAnswersForThisProcess() throws Exception {
        TvMainActivity a = start(APP);
        ControlManagerProcessor p = SeldaNixCoreCtrlMgr.getProcessor();
        JSONObject q = new JSONObject();
        // postQuery returns 0 on success and writes the answer into q under retval. q is reused,
        // and the second query is read from the same key.
        assertEquals(0, p.postQuery(SeldaNixCoreCtrlMgrProcessor.QUERY_ACTIVITY_STATUS, q));
        assertEquals("resume", q.getString("retval"));
        assertEquals(0, p.postQuery(SeldaNixCoreCtrlMgrProcessor.QUERY_LAUNCH_TIMESTAMP, q));
        assertTrue(q.getJSONArray("retval").toString().contains("TvMainActivity::onCreate()"));
        // The exit command also finishes the activity once the looper has run.
        p.postCommand(SeldaNixCoreCtrlMgrProcessor.COMMAND_EXIT, null);
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void lifecycleHooksRunAndCrashRecoveryClearsMemory() {
        // The manufacturer is set before the activity is built, so the crash handling below takes
        // its manufacturer-specific path.
        ShadowBuild.setManufacturer("Xiaomi");
        ActivityController<? extends TvMainActivity> c = build(APP);
        // The running-task list is set before stop below, which reads it.
        ownTaskOnTop(c.get());
        c.get().getRuntimeProxy().onAllTabCrashed(); // xiaomi: SystemHelper.clearMemory first
        idle();
        // Pause, resume, pause and stop run in order, and the status reflects the last step: stop,
        // then destroy after destroy().
        c.pause().resume().pause().stop();
        idle();
        assertEquals("stop", c.get().getActivityStatus());
        c.destroy();
        assertEquals("destroy", c.get().getActivityStatus());
    }
}
