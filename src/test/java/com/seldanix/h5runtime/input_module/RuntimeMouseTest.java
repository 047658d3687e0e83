/*
 * Drives the on-screen mouse of a started activity after it has opened a second page tab, and
 * checks two things after each move: the pointer view in the overlay layer, and the gesture
 * receiver of the page's content view. setUp starts the activity, opens the tab and runs the main
 * looper. It then looks up the mouse module, the pointer view, the content view core and its
 * receiver, which the tests read. tearDown turns the mouse off before freeing the activity's HTTP
 * ports.
 */
package com.seldanix.h5runtime.input_module;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import cn.seldanix.process_utils.SystemInfo;
import com.seldanix.h5runtime.RuntimeProxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.chromium.caster_receiver_apk.ShellJobsTest;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.QCastCustomGuestureReceiver;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The on-screen mouse of the started activity, on a page tab other than home. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class RuntimeMouseTest {
    TvMainActivity a;
    RuntimeMouse mouse;
    MousePointerView pointer;
    ContentViewCore core;
    QCastCustomGuestureReceiver receiver;

    @Before
    public void setUp() {
        a = ShellJobsTest.start(ShellJobsTest.APP, "extra.homepage.url", "http://127.0.0.1/h.html");
        RuntimeProxy rp = a.getRuntimeProxy();
        rp.getNavigation().navToNewTab("http://127.0.0.1/page.html");
        // Runs the work the navigation queued on the main looper before any module or view is
        // read.
        ShellJobsTest.idle();
        mouse = rp.getModuleHub().quickGet(RuntimeMouse.class);
        ViewGroup over = a.findViewById(com.seldanix.h5runtime.resource.R.id.browser_over_layer);
        // Scans every child of the overlay layer. If several are MousePointerView the last one
        // wins, and if none is, pointer stays null and each test fails on it.
        for (int i = 0; i < over.getChildCount(); i++)
            if (over.getChildAt(i) instanceof MousePointerView) pointer = (MousePointerView) over.getChildAt(i);
        core = rp.getContentViewProxy().getContentViewCore();
        receiver = core.getCustomGuestureReceiver();
    }

    @After
    public void tearDown() {
        mouse.offMouse(); // ends the idle watcher before another test's clock
        ShellJobsTest.stopServers();
    }

    @Test
    public void arrowShowsPointerThatClicksAtItselfAndHidesAfterFiveIdleSecondsOfTheAppsClock() throws Exception {
        // The pointer is hidden before any input arrives.
        assertEquals(View.GONE, pointer.getVisibility());
        int x = pointer.getPointerX(), y = pointer.getPointerY();
        long start = SystemClock.uptimeMillis();
        // The right arrow goes to the root layout and, as the asserts below show, moves the
        // pointer 20 to the right. move(0, 5) then adds 5 to y only, so a pointer starting at x, y
        // ends at x + 20, y + 5.
        assertTrue(a.getRootLayout().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        mouse.move(0, 5);
        assertEquals(View.VISIBLE, pointer.getVisibility());
        assertEquals(x + 20, pointer.getPointerX());
        assertEquals(y + 5, pointer.getPointerY());
        // The receiver's mouse x follows the pointer, so the page works with the position the view
        // draws.
        assertEquals(x + 20, receiver.getMouseX());

        List<String> taps = new ArrayList<>();
        // Records each touch as action@x,y, so a click must show as exactly one down and one up at
        // the pointer's spot; returning true consumes the events.
        core.getContainerView().setOnTouchListener((v, e) -> {
            taps.add(e.getActionMasked() + "@" + (int) e.getX() + "," + (int) e.getY());
            return true;
        });
        mouse.click();
        String at = "@" + (x + 20) + "," + (y + 5);
        assertEquals("[" + MotionEvent.ACTION_DOWN + at + ", " + MotionEvent.ACTION_UP + at + "]", taps.toString());

        // The idle watcher waits in the app's clock (here it moves that clock itself): 6 s more hide the pointer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        ShellJobsTest.await(() -> pointer.getVisibility() == View.GONE);
        // Bounds how far the clock was run: less than a minute of uptime may pass since the arrow
        // key.
        assertTrue(SystemClock.uptimeMillis() - start < 60000);
        assertFalse(a.isFinishing()); // no idle restart
    }

    @Test
    public void movesPastTheScreenEdgesAreClampedIntoScrolls() {
        SystemInfo.ScreenInfo s = SystemInfo.getScreenInfo();
        int x = pointer.getPointerX(), y = pointer.getPointerY();
        // Moving left by x + 30 ends 30 past the left edge. The pointer is clamped to 0 and the 30
        // it could not move becomes a scroll offset of -30.
        mouse.move(-x - 30, 0);
        assertEquals(0, pointer.getPointerX());
        assertTrue(receiver.isScrolling());
        assertEquals(-30, receiver.getScrollOffsetX());
        // From y, moving down by the screen height clamps the pointer at ScreenHeight, and the
        // surplus y becomes the vertical scroll offset. For example, y = 360 on a 720 high screen
        // gives an offset of 360.
        mouse.move(0, s.ScreenHeight);
        assertEquals(s.ScreenHeight, pointer.getPointerY());
        assertEquals(y, receiver.getScrollOffsetY());
        // A move that stays on screen ends scrolling, while the horizontal offset from before
        // stays at -30.
        mouse.move(5, -1);
        assertFalse(receiver.isScrolling());
        assertEquals(5, pointer.getPointerX());
        assertEquals(-30, receiver.getScrollOffsetX());
    }
}
