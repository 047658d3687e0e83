package org.chromium.caster_receiver_apk.SubModule;

import static org.chromium.caster_receiver_apk.SubModule.StartupScreenControlTest.coverShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import cn.seldanix.process_utils.ReleaseTvConfig;
import cn.tvapp88888888.ximalayafm.R;

import com.admaster.sdk.api.AdmasterSdk;
import com.seldanix.wrapper.LefantVRWrapper;
import com.wukongtv.sdk.WukongSDK;

import java.util.Arrays;
import java.util.Properties;

import org.chromium.base.QCastSurfaceInterface;
import org.chromium.caster_receiver_apk.CustomApp.LefantFreeTvController;
import org.chromium.caster_receiver_apk.CustomApp.OESRendererAdapterBak;
import org.chromium.caster_receiver_apk.CustomApp.ThirdPartyHelperCustom;
import org.chromium.caster_receiver_apk.CustomApp.TvMainActivityCustom;
import org.chromium.caster_receiver_apk.CustomApp.WuKongHelper;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.QCastContentViewProxy;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The optional SDKs found by reflection (test doubles on the class path), and Lefant FreeTV's unlock. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyTest {
    StartupScreenControlTest.Server mServer;
    Properties mConfig;

    @Before public void setUp() throws Exception {
        mServer = StartupScreenControlTest.proxy(new StartupScreenControlTest.Server());
        mConfig = ReflectionHelpers.getField(ReleaseTvConfig.getConfig(RuntimeEnvironment.getApplication()), "mProps");
    }

    @After public void tearDown() {
        StartupScreenControlTest.proxy(null);
        mServer.stop();
        mConfig.remove("market_code");
        LefantVRWrapper.sOn = false;
        ReflectionHelpers.setStaticField(OESRendererAdapterBak.class, "mRendererAdapter", null);
        QCastSurfaceInterface.setChannel(null);
        for (String f : new String[] {"mOldCtrlValidChecked", "mEnterCoverClosed"}) {
            ReflectionHelpers.setStaticField(LefantFreeTvController.class, f, false);
        }
        ReflectionHelpers.setStaticField(LefantFreeTvController.class, "mToast", null);
    }

    @Test public void sdksOnTheClassPathAreStartedAndReported() {
        LefantVRWrapper.sOn = true;
        ActivityController<TvMainActivityCustom> c = Robolectric.buildActivity(TvMainActivityCustom.class,
                new Intent(RuntimeEnvironment.getApplication(), TvMainActivityCustom.class)).setup();
        TvMainActivity a = c.get();
        ThirdPartyHelperCustom.AdMasterReports ad = (ThirdPartyHelperCustom.AdMasterReports)
                a.quickGet(QCastContentViewProxy.class).getJavascriptInterfaces().get("jAdMasterHelper");
        ad.sendExposeMsg("e1");
        ad.sendClickMsg("c1");
        assertTrue(AdmasterSdk.CALLS.containsAll(Arrays.asList("init", "expose e1", "click c1")));
        assertTrue(a.quickGet(WuKongHelper.class).IsActive());
        assertEquals(a.getString(R.string.WuKong_DisplayName), WukongSDK.sName);
        assertTrue(QCastSurfaceInterface.getChannel() != null);
        c.pause();
        assertTrue(LefantVRWrapper.CALLS.containsAll(Arrays.asList("create", "root", "resume", "pause")));
    }

    @Test public void f6UnlocksLefantFreeTvAndClosesTheCover() {
        mConfig.setProperty("market_code", "91");
        TvMainActivity a = StartupScreenControlTest.start(null);
        assertNull(QCastSurfaceInterface.getChannel());
        assertTrue(coverShown(a));
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(a.getString(R.string.LefantFreeTv_ValidCheckFailed), ShadowToast.getTextOfLatestToast());
        assertTrue(coverShown(a));
        key(a, KeyEvent.KEYCODE_F6);
        assertEquals(a.getString(R.string.LefantFreeTv_AuthorizationSuccess), ShadowToast.getTextOfLatestToast());
        assertFalse(coverShown(a));
    }

    static void key(TvMainActivity a, int code) {
        a.getRootLayout().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.getRootLayout().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
