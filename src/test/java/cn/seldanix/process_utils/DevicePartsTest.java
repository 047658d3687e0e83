/*
 * Tests device-facing helpers under Robolectric. ImageResourceManager adds images to a container
 * and removes and frees them. NetConnectionHelper runs a task now or on a later connectivity
 * broadcast. PackageUtils and ShellUtils read facts from an APK and try installs and adb commands.
 * setNetwork replaces the shadow connectivity manager's active network, so one test can switch
 * between connected and disconnected between calls.
 */
package cn.seldanix.process_utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DevicePartsTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void imagesLoadIntoContainerAndUnload() throws Exception {
        FrameLayout container = new FrameLayout(mApp);
        ImageResourceManager irm = ImageResourceManager.getInstance();
        // A resource image is added as the container's single child.
        irm.loadImage(container, android.R.drawable.ic_delete);
        assertEquals(1, container.getChildCount());
        File png = new File(mApp.getCacheDir(), "i.png");
        FileOutputStream out = new FileOutputStream(png);
        // A real 4x4 PNG is written, so loadImageFromFile has a decodable file.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // a new image replaces the old one
        irm.loadImageFromFile(container, png.getPath());
        assertEquals(1, container.getChildCount());
        // The bitmap is taken before unloading, so the test can check afterwards that it was
        // recycled.
        Bitmap shown = ((BitmapDrawable) ((ImageView) container.getChildAt(0)).getDrawable()).getBitmap();
        irm.unloadImage(container);
        assertEquals(0, container.getChildCount());
        assertTrue(shown.isRecycled());

        // With true, the animation starts as soon as it is shown.
        irm.loadAnimationImage(container, android.R.drawable.stat_sys_download, true);
        AnimationDrawable anim = (AnimationDrawable) ((ImageView) container.getChildAt(0)).getDrawable();
        assertTrue(anim.isRunning());
        irm.unloadAnimationImage(container);
        assertFalse(anim.isRunning());
        assertEquals(0, container.getChildCount());
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An ethernet network marked available, and connected only when asked.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, connected));
    }

    @Test
    public void taskRunsOnceNetworkIsConnected() {
        AtomicInteger runs = new AtomicInteger();
        setNetwork(true);
        // The network is already up, so the task runs during the call.
        NetConnectionHelper.callWhenNetworkConnected(runs::incrementAndGet, false);
        assertEquals(1, runs.get());

        setNetwork(false);
        // This task is registered while disconnected; the broadcast that follows must not run it.
        NetConnectionHelper.callWhenNetworkConnected(runs::incrementAndGet, true);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast to its receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, runs.get());
        setNetwork(true);
        // Two broadcasts arrive while connected, yet the count goes from 1 to 2 only, so the
        // waiting task runs once.
        for (int i = 0; i < 2; i++) {
            mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, runs.get());
    }

    @Test
    public void apkFactsAndInstalls() throws Exception {
        Properties cfg = new Properties();
        // The APK path comes from a properties file on the test classpath.
        cfg.load(getClass().getResourceAsStream("/com/android/tools/test_config.properties"));
        String apk = cfg.getProperty("android_resource_apk");
        assertEquals("cn.tvapp88888888.ximalayafm", PackageUtils.getAppPackageName(mApp, apk));
        // The name read from the APK matches this app's label, so the test APK is built from the
        // same resources.
        assertEquals(mApp.getString(mApp.getApplicationInfo().labelRes), PackageUtils.getAppNameFromApk(mApp, apk));
        // A path with no file gives null rather than an exception.
        assertNull(PackageUtils.getAppNameFromApk(mApp, apk + ".none"));
        assertFalse(PackageUtils.isSystemApplication(mApp));

        // installNormal starts a view intent with the package-archive MIME type and the APK's
        // absolute path.
        PackageUtils.installNormal(mApp, apk);
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertEquals(new File(apk).getAbsolutePath(), started.getData().getPath());

        // this machine has no pm, adb, getprop or setprop: each reports failure
        assertNotEquals(1, PackageUtils.installSilent(mApp, apk));
        assertNotEquals(1, PackageUtils.installSilent(mApp, apk + ".none"));
        assertFalse(ShellUtils.isAdbEnabled());
        assertFalse(ShellUtils.startAdbService());
        assertFalse(ShellUtils.isAdbOnline());
        ShellUtils.releaseAdb();
    }
}
