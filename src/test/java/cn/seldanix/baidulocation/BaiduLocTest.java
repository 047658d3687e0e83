/*
 * Tests BaiduLoc against Robolectric's location manager and a shadowed Geocoder. In the first
 * test, callbacks that ask while no fix is known share the answer to one location update, and a
 * later request is answered again. In the second, with no enabled provider, the answer carries no
 * province or city. Each test resets the BaiduLoc singleton through feedLocation.
 */
package cn.seldanix.baidulocation;

import static org.chromium.caster_receiver_apk.ShellJobsTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BaiduLocTest.ShadowGeo.class)
public class BaiduLocTest {
    /** Geocoder fed by the tests: Hubei/Wuhan for any point. */
    @Implements(Geocoder.class)
    public static class ShadowGeo {
        /**
         * Reports a geocoder as present, so place lookups go to getFromLocation below.
         */
        @Implementation protected static boolean isPresent() { return true; }
        @Implementation protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address a = new Address(Locale.CHINA);
            a.setAdminArea("Hubei");
            a.setLocality("Wuhan");
            return Collections.singletonList(a);
        }
    }

    /** Network provider on or off, with a last known fix when last; a fresh BaiduLoc. */
    public static ShadowLocationManager feedLocation(boolean on, boolean last) {
        ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        if (last) lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix());
        ReflectionHelpers.setStaticField(BaiduLoc.class, "mInstance", null);
        return lm;
    }

    /**
     * Any point geocodes to Hubei/Wuhan, so these coordinates only need to be a valid fix.
     */
    static Location fix() {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(30.6);
        l.setLongitude(114.3);
        return l;
    }

    @Test public void waitingCallbacksShareOneFixAndALaterRequestAsksAgain() throws Exception {
        ShadowLocationManager lm = feedLocation(true, false);
        List<String> got = new Vector<>();
        // b prefixes "b", so its answer can be told apart from a's in the shared list.
        BaiduLoc.BaiduLocCallBack a = got::add, b = m -> got.add("b" + m);
        BaiduLoc loc = BaiduLoc.getInstance(RuntimeEnvironment.getApplication());
        // a is registered twice while waiting, yet only two answers are expected, so the duplicate
        // a gets a single answer.
        loc.startLocating_Java(a);
        loc.startLocating_Java(b);
        loc.startLocating_Java(a);
        // Simulating before a listener is registered would deliver the fix to nobody.
        await(() -> !lm.getRequestLocationUpdateListeners().isEmpty());
        lm.simulateLocation(fix());
        await(() -> got.size() == 2);
        JSONObject json = new JSONObject(got.get(0));
        assertEquals("Hubei Wuhan", json.getString("province") + " " + json.getString("city"));
        // b received exactly the message a received.
        assertEquals("b" + got.get(0), got.get(1));
        loc.startLocating_Java(a); // answered from the fix now known
        await(() -> got.size() == 3);
        // A short pause after the third answer shows that this request produced exactly one
        // callback, not one for each earlier caller.
        Thread.sleep(50);
        assertEquals(3, got.size());
    }

    @Test public void withoutProviderTheAnswerHasNoPlace() throws Exception {
        // The provider is off but a last known fix exists; the test expects an answer anyway.
        feedLocation(false, true);
        List<String> got = new Vector<>();
        BaiduLoc.getInstance(RuntimeEnvironment.getApplication()).startLocating_Java(got::add);
        await(() -> got.size() == 1);
        JSONObject json = new JSONObject(got.get(0));
        // The expected loctype for this case; no province or city is added.
        assertEquals(62, json.getInt("loctype"));
        assertFalse(json.has("city") || json.has("province"));
    }
}
