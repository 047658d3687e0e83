/*
 * Tests the page bridges, broadcast hooks and bundled SDK start-up of the running app. Each test
 * starts the app with no homepage override, while a StartupScreenControlTest.Server stands behind
 * the test proxy. js() starts the app and returns a named JavaScript interface; idle advances only
 * the main looper. calls() and logs() read back the scripts the page evaluated and the tagged log
 * messages. setUp feeds a location fix to the geocoder shadow and keeps the shipped market code;
 * tearDown restores it and clears the static VR switch, renderer adapter and surface channel that
 * the tests set.
 */
package org.chromium.caster_receiver_apk.SubModule;

import static org.chromium.caster_receiver_apk.ShellJobsTest.*;
import static org.chromium.caster_receiver_apk.SubModule.StartupScreenControlTest.coverShown;
import static org.chromium.caster_receiver_apk.SubModule.StartupScreenControlTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.seldanix.baidulocation.BaiduLocTest;
import cn.seldanix.process_utils.ReleaseTvConfig;
import cn.tvapp88888888.ximalayafm.R;

import com.seldanix.service_client.ImeReceiverPin;
import com.seldanix.wrapper.LefantVRWrapper;

import java.time.Duration;
import java.util.*;
import java.util.stream.Collectors;

import org.chromium.base.QCastSurfaceInterface;
import org.chromium.caster_receiver_apk.CustomApp.*;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.QCastContentViewProxy;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** What the page, the phone and the remote drive, the bundled SDK stand-ins and the optional VR renderer (a test double). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BaiduLocTest.ShadowGeo.class)
public class PageHooksTest {
    StartupScreenControlTest.Server mServer;
    Properties mConfig;
    String mMarket;
    TvMainActivity mActivity;

    @Before public void setUp() throws Exception {
        mServer = new StartupScreenControlTest.Server();
        proxy(mServer.getListeningPort());
        // Reads the config's live Properties by reflection, so edits here change what the app
        // reads and must be undone in tearDown.
        mConfig = ReflectionHelpers.getField(ReleaseTvConfig.getConfig(RuntimeEnvironment.getApplication()), "mProps");
        mMarket = mConfig.getProperty("market_code");
        BaiduLocTest.feedLocation(true, true);
    }

    @After public void tearDown() {
        proxy(0);
        stopServers();
        mServer.stop();
        mConfig.setProperty("market_code", mMarket); // the shipped one
        LefantVRWrapper.sOn = false;
        ReflectionHelpers.setStaticField(OESRendererAdapterBak.class, "mRendererAdapter", null);
        QCastSurfaceInterface.setChannel(null);
    }

    Object js(String name) {
        // Each call starts a fresh activity and keeps it in mActivity for later view and script
        // lookups.
        mActivity = start(null);
        return mActivity.quickGet(QCastContentViewProxy.class).getJavascriptInterfaces().get(name);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test public void loadingCircleShowsAndStaysWithSpeedWhileVideoBuffers() {
        CircleAnimView circle = (CircleAnimView) js("jCircleAnimView");
        FrameLayout anim = mActivity.findViewById(R.id.loading_circle);
        TextView speed = mActivity.findViewById(R.id.loading_circle_percent);
        circle.showCenterCircleAnimaView();
        // Runs the show work posted to the main looper before the visibility checks.
        idle(300);
        assertTrue(circle.isVisible());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.loading_circle_anim_view).getVisibility());
        assertTrue(((ImageView) anim.getChildAt(0)).getDrawable() instanceof AnimationDrawable);
        circle.setVideoBufferingCircleStatus(true); // its speed text: RuntimeJobsTest
        circle.hideCircleAnimView();
        // While video buffering is flagged, a hide request leaves the circle visible.
        assertTrue(circle.isVisible());
        circle.setVideoBufferingCircleStatus(false);
        circle.hideCircleAnimView();
        assertFalse(circle.isVisible());
        // Once buffering is cleared, the hide removes the animation's children and empties the
        // speed text.
        assertEquals(0, anim.getChildCount());
        assertEquals("", speed.getText().toString());
    }

    @Test public void phoneInputSlidesTheHintInAndOut() {
        mActivity = start(null);
        View hint = mActivity.findViewById(R.id.ime_input_hint);
        assertEquals(View.INVISIBLE, hint.getVisibility());
        mActivity.sendBroadcast(new Intent(ImeReceiverPin.ACTION_PHONE_IME_START));
        // Looper time for the hint's transition to finish before its visibility is checked.
        idle(400);
        assertEquals(View.VISIBLE, hint.getVisibility());
        mActivity.sendBroadcast(new Intent(ImeReceiverPin.ACTION_PHONE_IME_END));
        idle(400);
        assertEquals(View.INVISIBLE, hint.getVisibility());
    }

    @Test public void pageGetsTheLocationOnce() throws Exception {
        BaiduLocHelper loc = (BaiduLocHelper) js("jBaiduLocHelper");
        loc.addJSListener("onLoc");
        // The same listener is added twice, yet the page must receive just one call.
        loc.addJSListener("onLoc");
        await(() -> !calls().isEmpty());
        // A real sleep plus looper time give a duplicate delivery the chance to show up before the
        // count is checked.
        Thread.sleep(100);
        idle(100);
        assertEquals(1, calls().size());
        String call = calls().get(0);
        // Strips "onLoc(" (6 chars) and the closing ")", then parses the argument inside brackets.
        // onLoc("{…}") becomes ["{…}"], whose first string is the JSON object.
        JSONObject json = new JSONObject(new JSONArray("[" + call.substring(6, call.length() - 1) + "]").getString(0));
        assertEquals("Hubei Wuhan", json.getString("province") + " " + json.getString("city"));
    }

    List<String> calls() {
        return mActivity.quickGet(QCastContentViewProxy.class).getContentViewCore().getWebContents()
                .getEvaluatedScripts().stream().filter(s -> s.startsWith("onLoc(")).collect(Collectors.toList());
    }

    static String logs(String tag) {
        // Joins the messages with "|" so one regex can check their order, as the ad-report check
        // does.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.joining("|"));
    }

    @Test public void bundledSdksAreStartedAndReportedAndTheVrRendererWhenPresent() {
        // Switches the VR test double on before the start, so the app takes the renderer path.
        LefantVRWrapper.sOn = true;
        ThirdPartyHelperCustom.AdMasterReports ad = (ThirdPartyHelperCustom.AdMasterReports) js("jAdMasterHelper");
        assertTrue(logs("AdMasterHelper").contains("Initialize admaster success"));
        ad.sendExposeMsg("http://127.0.0.1:9080/ad/1");
        ad.sendClickMsg("http://127.0.0.1:9080/ad/2");
        // The expose report for /ad/1 must be logged before the click report for /ad/2, each as
        // its own message.
        assertTrue(logs("AdmasterSdk").matches(".*expose.*/ad/1\\|.*click.*/ad/2"));
        assertTrue(mActivity.quickGet(WuKongHelper.class).IsActive());
        assertTrue(logs("WukongSDK").contains(mActivity.getString(R.string.WuKong_DisplayName)));
        // A set surface channel shows that the VR renderer was installed.
        assertNotNull(QCastSurfaceInterface.getChannel());
        mActivity.onPause();
        // The double's call list must show creation, rooting, resume and pause, the last one from
        // the onPause above.
        assertTrue(LefantVRWrapper.CALLS.containsAll(Arrays.asList("create", "root", "resume", "pause")));
    }

    /** Lefant FreeTV's validity check stays in force: a key press is refused and the cover stays. */
    @Test public void lefantFreeTvRefusesAnInvalidDevice() {
        // Set on the live properties before start(), so this start reads the changed market code.
        mConfig.setProperty("market_code", "91");
        TvMainActivity a = start(null);
        // No surface channel is set up for the refused device.
        assertNull(QCastSurfaceInterface.getChannel());
        assertTrue(coverShown(a));
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(a.getString(R.string.LefantFreeTv_ValidCheckFailed), ShadowToast.getTextOfLatestToast());
        assertTrue(coverShown(a));
    }
}
