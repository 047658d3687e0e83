/*
 * Robolectric tests, on a 1280×720 landscape TV configuration, of rules the shell activity keeps:
 * how remote keys are routed between the page, the pointer, the menu and dialogs, the idle-restart
 * warning, which control queries the processor refuses, the Wi-Fi dialog per outage, and how one
 * dialog's dismissal and click interact with another. Each test starts the activity with the start
 * helper and drives it with the key, idle, dialog and clickDialog helpers imported statically from
 * ShellJobsTest, then asserts on what is shown. stopServers runs after every test.
 */
package org.chromium.caster_receiver_apk;

import static org.chromium.caster_receiver_apk.ShellJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import cn.seldanix.custom_dialog.CustomDialog;
import cn.seldanix.dyload_common.control_manager.ControlManagerProcessor;
import cn.seldanix.dyload_common.control_manager.SeldaNixCoreCtrlMgr;
import cn.tvapp88888888.ximalayafm.R;

import com.seldanix.h5runtime.BrowserNavigationDelegate;
import com.seldanix.h5runtime.input_module.RuntimeMouse;

import java.time.Duration;

import org.chromium.caster_receiver_apk.CustomApp.MenuLayoutView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The rules the shell's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class ShellRulesTest {
    @After
    public void tearDown() {
        stopServers();
    }

    /**
     * Reads the x position by reflection on RuntimeMouse's private mMousePointerView field and its
     * getPointerX method, so renaming either breaks every test that calls this.
     */
    private static int pointerX(RuntimeMouse mouse) {
        return ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(mouse, "mMousePointerView"), "getPointerX");
    }

    @Test
    public void keyboardDispatcherBranches() {
        TvMainActivity a = start(APP);
        BrowserNavigationDelegate nav = a.getRuntimeProxy().getNavigation();
        // The home tab disables the mouse: the page's unhandled arrows stay unhandled.
        assertFalse(key(a, KeyEvent.KEYCODE_DPAD_RIGHT));

        // A tab without settings allows it: arrows move the pointer.
        nav.navToNewTab("http://127.0.0.1:1/page.html");
        // Lets the new tab load before checking that it is no longer the home page.
        idle();
        assertFalse(nav.isCurrentHomePage());
        RuntimeMouse mouse = a.getRuntimeProxy().getModuleHub().quickGet(RuntimeMouse.class);
        int x = pointerX(mouse);
        boolean moved = a.getRootLayout().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Switching the mouse off does not reset the pointer: the x read afterwards must still be
        // the moved value.
        mouse.offMouse();
        assertTrue(moved);
        // One DPAD_RIGHT press moves the pointer 20 pixels in this configuration, e.g. from 100 to
        // 120.
        assertEquals(x + 20, pointerX(mouse));

        // BACK off the home tab goes back (home), not to the exit dialog.
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(nav.isCurrentHomePage());
        // dialog(a) is empty when no dialog shows, so this proves BACK did not open the exit
        // dialog.
        assertEquals("", dialog(a));

        // With the menu open, BACK only closes the menu.
        MenuLayoutView menu = a.quickGet(MenuLayoutView.class);
        key(a, KeyEvent.KEYCODE_MENU);
        key(a, KeyEvent.KEYCODE_BACK);
        assertFalse(menu.isShown());
        assertEquals("", dialog(a));

        // While a dialog shows, keys are the dialog's: BACK closes it, MENU opens no menu.
        key(a, KeyEvent.KEYCODE_BACK);
        // On the home tab with no menu open, BACK opens the exit dialog.
        assertNotEquals("", dialog(a));
        key(a, KeyEvent.KEYCODE_MENU);
        assertFalse(menu.isShown());
        key(a, KeyEvent.KEYCODE_BACK);
        assertEquals("", dialog(a));
        // Closing the exit dialog with BACK keeps the activity running.
        assertFalse(a.isFinishing());
    }

    @Test
    public void backOnTheIdleWarningCancelsTheRestart() {
        // Clearing the static singleton makes this start create a new idle watcher, so the 4 h
        // count begins at this start.
        ReflectionHelpers.setStaticField(IdleReboot.class, "mIdleReboot", null); // as in a new process
        TvMainActivity a = start(LAUNCHER);
        // Two seconds past the 4 h idle limit, the restart warning must be on screen with its
        // message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4).plusSeconds(2));
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals(a.getString(R.string.IdleReboot_RestartMessage), shadowOf(warning).getMessage().toString());
        View window = warning.getWindow().getDecorView();
        // A full BACK press, down then up, is sent to the dialog's own window, which takes keys
        // while it shows.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Twenty seconds later the dialog is gone, the activity is not finishing and no alarm is
        // set, so the restart was cancelled rather than delayed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(warning.isShowing());
        assertFalse(a.isFinishing());
        assertNull(shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        // Idle time after BACK is now 20 s + (4 h − 10 s) = 4 h 10 s, past a new 4 h count started
        // at BACK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4).minusSeconds(10)); // watched again: 4 h after BACK
        // A different dialog instance proves the warning was raised anew, not the old one shown
        // again.
        assertNotSame(warning, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void processorRefusesWhatOthersAnswer() throws Exception {
        start(APP);
        ControlManagerProcessor p = SeldaNixCoreCtrlMgr.getProcessor();
        JSONObject q = new JSONObject();
        assertNotEquals(0, p.postQuery(1001, q)); // the launcher's time stamps
        assertNotEquals(0, p.postQuery(1508, q)); // the booter's market code
        // A refused query leaves the passed object untouched, with no retval written into it.
        assertFalse(q.has("retval"));
    }

    private static void network(TvMainActivity a, boolean up) {
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline; the CONNECTED Wi-Fi info reads as online.
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The broadcast lets registered connectivity receivers see the change, and idle() runs
        // them before the caller asserts.
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void wifiDialogOncePerOutage() {
        TvMainActivity a = start(APP);
        String title = a.getString(R.string.NEED_CONFIG_WIFI_TITLE);
        assertEquals("", dialog(a));
        network(a, false);
        assertTrue(dialog(a).contains(title));
        // Dismissing with the negative button; a further offline broadcast in the same outage must
        // not show it again.
        clickDialog(a, cn.seldanix.custom_dialog.R.id.dialog_negativeButton);
        network(a, false); // the same outage
        assertEquals("", dialog(a));
        // Coming back online shows nothing but ends the outage, so the next loss of network shows
        // the dialog again.
        network(a, true);
        assertEquals("", dialog(a));
        network(a, false); // the next outage
        assertTrue(dialog(a).contains(title));
    }

    @Test
    public void aDialogDismissesOnlyItselfOnceAndItsClickCanShowTheNext() {
        TvMainActivity a = start(APP);
        // An array so the lambda can count dismissals.
        int[] dismissed = {0};
        CustomDialog next = new CustomDialog.Builder(a).setMessage("next").setPositiveButton("OK", null).create();
        CustomDialog first = new CustomDialog.Builder(a).setMessage("first")
                .setPositiveButton("OK", (d, w) -> { d.dismiss(); next.show(); })
                .setOnDismissListener(d -> dismissed[0]++).create();
        first.show();
        // Dismissing a dialog that never showed must leave the shown one in place.
        next.dismiss(); // not the one shown
        assertTrue(dialog(a).contains("first"));
        clickDialog(a, cn.seldanix.custom_dialog.R.id.dialog_positiveButton);
        // The click handler's own dismiss fires the listener exactly once, and next.show() inside
        // the click is not undone when the first dialog closes.
        assertEquals(1, dismissed[0]);
        assertTrue(dialog(a).contains("next"));
    }
}
