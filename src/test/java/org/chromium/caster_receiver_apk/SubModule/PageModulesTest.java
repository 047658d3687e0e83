package org.chromium.caster_receiver_apk.SubModule;

import static cn.seldanix.baidulocation.BaiduLocTest.await;
import static cn.seldanix.baidulocation.BaiduLocTest.feedLocation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.seldanix.baidulocation.BaiduLocTest;
import cn.tvapp88888888.ximalayafm.R;

import com.seldanix.service_client.ImeReceiverPin;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.QCastContentViewProxy;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** What the page and the phone drive: the loading circle, the phone-IME hint, the location. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BaiduLocTest.ShadowGeo.class)
public class PageModulesTest {
    StartupScreenControlTest.Server mServer;
    TvMainActivity mActivity;
    Map<String, Object> mJs;

    @Before public void setUp() throws Exception {
        mServer = StartupScreenControlTest.proxy(new StartupScreenControlTest.Server());
        feedLocation(true, true);
        mActivity = StartupScreenControlTest.start(null);
        mJs = mActivity.quickGet(QCastContentViewProxy.class).getJavascriptInterfaces();
    }

    @After public void tearDown() {
        StartupScreenControlTest.proxy(null);
        mServer.stop();
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test public void loadingCircleShowsAndStaysWithSpeedWhileVideoBuffers() {
        CircleAnimView circle = (CircleAnimView) mJs.get("jCircleAnimView");
        FrameLayout anim = (FrameLayout) mActivity.findViewById(R.id.loading_circle);
        TextView speed = (TextView) mActivity.findViewById(R.id.loading_circle_percent);
        circle.showCenterCircleAnimaView();
        idle(300);
        assertTrue(circle.isVisible());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.loading_circle_anim_view).getVisibility());
        assertTrue(((ImageView) anim.getChildAt(0)).getDrawable() instanceof AnimationDrawable);
        circle.setVideoBufferingCircleStatus(true);
        idle(2100);
        assertTrue(speed.getText().toString(), speed.getText().toString().matches("\\d+K/s|\\d+\\.\\dM/s"));
        circle.hideCircleAnimView();
        assertTrue(circle.isVisible());
        circle.setVideoBufferingCircleStatus(false);
        circle.hideCircleAnimView();
        assertFalse(circle.isVisible());
        assertEquals(0, anim.getChildCount());
        assertEquals("", speed.getText().toString());
    }

    @Test public void phoneInputSlidesTheHintInAndOut() {
        View hint = mActivity.findViewById(R.id.ime_input_hint);
        assertEquals(View.INVISIBLE, hint.getVisibility());
        mActivity.sendBroadcast(new Intent(ImeReceiverPin.ACTION_PHONE_IME_START));
        idle(400);
        assertEquals(View.VISIBLE, hint.getVisibility());
        mActivity.sendBroadcast(new Intent(ImeReceiverPin.ACTION_PHONE_IME_END));
        idle(400);
        assertEquals(View.INVISIBLE, hint.getVisibility());
    }

    @Test public void pageGetsTheLocationOnce() throws Exception {
        BaiduLocHelper loc = (BaiduLocHelper) mJs.get("jBaiduLocHelper");
        loc.addJSListener("onLoc");
        loc.addJSListener("onLoc");
        await(() -> !calls().isEmpty());
        Thread.sleep(100);
        idle(100);
        List<String> calls = calls();
        assertEquals(1, calls.size());
        String arg = calls.get(0).substring("onLoc(".length(), calls.get(0).length() - 1);
        JSONObject json = new JSONObject(new JSONArray("[" + arg + "]").getString(0));
        assertEquals("Hubei Wuhan", json.getString("province") + " " + json.getString("city"));
    }

    List<String> calls() {
        return mActivity.quickGet(QCastContentViewProxy.class).getContentViewCore().getWebContents()
                .getEvaluatedScripts().stream().filter(s -> s.startsWith("onLoc(")).collect(Collectors.toList());
    }
}
