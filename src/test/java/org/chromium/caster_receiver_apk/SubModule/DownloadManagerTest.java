/*
 * Covers downloads that the page starts, in the running app under Robolectric. setUp starts the
 * app, takes the download manager the page sees as jDownloadManager, and serves the resource APK
 * bytes from a TestFileServer. Downloads enter through the active shell's startDownload, as a page
 * download would. Tests read state back as JSON through the manager's getters, poll with await,
 * and check toasts, files under the cache's download folder, started activities and log lines.
 */
package org.chromium.caster_receiver_apk.SubModule;

import static org.chromium.caster_receiver_apk.ShellJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import cn.seldanix.custom_dialog.R;
import cn.seldanix.mtdownloader.TestFileServer;
import cn.seldanix.process_utils.ReleaseTvConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.QCastContentViewProxy;
import org.chromium.content_shell.ShellManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Downloads the page asks for, as the started app handles them (the files are the app's resource APK). */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private TestFileServer mServer;
    private ActivityController<? extends TvMainActivity> mController;
    private TvMainActivity mActivity;
    private DownloadManager mDm;
    private String mLabel;
    private Intent mStarted;

    @Before
    public void setUp() throws Exception {
        Properties p = new Properties();
        p.load(getClass().getResourceAsStream("/com/android/tools/test_config.properties"));
        // The resource APK path comes from the test config properties, so each download has a
        // known payload of real size that later checks compare byte for byte.
        mServer = new TestFileServer(Files.readAllBytes(Paths.get(p.getProperty("android_resource_apk"))));
        mController = build(APP);
        mActivity = mController.get();
        // The same object the page calls as jDownloadManager, so each call here takes the page's
        // route into the manager.
        mDm = (DownloadManager) mActivity.quickGet(QCastContentViewProxy.class).getJavascriptInterfaces().get("jDownloadManager");
        // Toast and dialog texts embed this label, so the assertions build their expected strings
        // from it.
        mLabel = mActivity.getApplicationInfo().loadLabel(mActivity.getPackageManager()).toString();
    }

    @After
    public void tearDown() {
        mServer.stop();
        stopServers();
        // The first test turns downloads off through this config; tearDown turns them back on for
        // the tests that follow.
        ReleaseTvConfig.getConfig(mActivity).mDownloadEnable = true;
    }

    private void pageDownload(String path, String name) {
        String url = mServer.url(path);
        // The declared length is the payload size, which is why an item's length later equals
        // mServer.data.length.
        mActivity.quickGet(ShellManager.class).getActiveShell().startDownload(url, url, name, "", mServer.data.length);
    }

    private JSONObject item(int i) throws Exception {
        // Parses the manager's JSON text on every call; index i follows the manager's list order,
        // which the tests expect to be start order.
        return new JSONArray(mDm.getAllDownloadInfos()).getJSONObject(i);
    }

    private String statuses() {
        List<String> s = new ArrayList<String>();
        try {
            JSONArray all = new JSONArray(mDm.getAllDownloadInfos());
            for (int i = 0; i < all.length(); i++) {
                s.add(all.getJSONObject(i).getString("status"));
            }
        } catch (Exception e) {
            // JSON failures become an AssertionError, so callers, including await lambdas, handle
            // no checked exception.
            throw new AssertionError(e);
        }
        return s.toString();
    }

    private File file(String name) {
        return new File(mActivity.getCacheDir(), "download/" + name);
    }

    @Test
    public void aPageDownloadLandsInTheCacheBetweenTwoToasts() throws Exception {
        int toasts = ShadowToast.shownToastCount();
        pageDownload("/x.qkpa", "x.qkpa");
        // Two toasts are expected, one when the download starts and one when it finishes.
        await(() -> ShadowToast.shownToastCount() == toasts + 2);
        assertEquals("Download finished: " + mLabel + " ", ShadowToast.getTextOfLatestToast());
        // The page asked for x.qkpa, yet the toast and the saved file both use the name x.apk.
        assertTrue(ShadowToast.showedToast("Downloading x.apk"));
        assertArrayEquals(mServer.data, Files.readAllBytes(file("x.apk").toPath()));
        // file("") is the download folder itself, which must carry rwxr-xr-x permissions.
        assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(file("").toPath())));

        // With downloads switched off, the second request must add neither an item nor a toast;
        // the status list still holds only the first download.
        ReleaseTvConfig.getConfig(mActivity).mDownloadEnable = false;
        pageDownload("/y.apk", "y.apk");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[finished]", statuses());
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
    }

    @Test
    public void thePageListsAndControlsItsDownloads() throws Exception {
        mServer.hold(0);
        pageDownload("/a.bin", "a.bin");
        pageDownload("/b.bin", "b.bin");
        pageDownload("/err", "c.bin");
        // While the server holds, the first two downloads are running and the third still waits as
        // pending.
        assertEquals("[running, running, pending]", statuses());
        mServer.release();
        // "/err" fails while mServer.failing is set, so the third item ends in error.
        await(() -> statuses().equals("[finished, finished, error]"));
        JSONObject a = item(0);
        assertEquals("a.bin", a.getString("name"));
        assertEquals(mServer.data.length, a.getLong("length"));
        assertEquals(mServer.data.length, a.getLong("downloaded"));

        String c = item(2).getString("token");
        // Clears the failure and holds the server again, so the retried download stays running
        // long enough to be paused.
        mServer.failing = false;
        mServer.hold(1024);
        mDm.retryDownload(c);
        await(() -> statuses().equals("[finished, finished, running]"));
        mDm.pauseDownload(c);
        // The pause shows at once as idle, with no await in between.
        assertEquals("[finished, finished, idle]", statuses());
        mServer.release();
        mDm.resumeDownload(c);
        await(() -> statuses().equals("[finished, finished, finished]"));
        // getItemInfo takes a JSON array of tokens as a string and answers with a JSON array of
        // item objects.
        JSONObject ci = new JSONArray(mDm.getItemInfo("[\"" + c + "\"]")).getJSONObject(0);
        assertEquals(c, ci.getString("token"));
        assertEquals(mServer.data.length, ci.getLong("downloaded"));
        assertTrue(ci.has("speed"));

        mDm.deleteDownloadItem(a.getString("token"));
        assertEquals("[finished, finished]", statuses());
        // Deleting an item also removes its file from the download folder.
        assertFalse(file("a.bin").exists());
        // The deleted token is skipped, so the first result is c's.
        assertEquals(c, new JSONArray(mDm.getItemInfo("[\"" + a.getString("token") + "\",\"" + c + "\"]")).getJSONObject(0).getString("token"));
    }

    @Test
    public void aFinishedApkGoesToTheInstallerAndTheInstalledAppOpens() throws Exception {
        ShadowApplication app = shadowOf(mActivity.getApplication());
        // Expects two more toasts, one for the start and one for the finish of the download.
        int toasts = ShadowToast.shownToastCount() + 2;
        pageDownload("/x.apk", "x.apk");
        await(() -> ShadowToast.shownToastCount() == toasts);
        String token = item(0).getString("token");
        // a system app on a device that is no TCL: the system installer
        shadowOf(mActivity.getPackageManager()).getInternalMutablePackageInfo(mActivity.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        mDm.installDownloadApk(token);
        await(() -> (mStarted = app.getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, mStarted.getAction());
        // The installer gets an ACTION_VIEW intent on the downloaded file's URI.
        assertEquals(Uri.fromFile(file("x.apk")), mStarted.getData());
        // Opening the installer adds no toast.
        assertEquals(toasts, ShadowToast.shownToastCount());
        // on a TCL device it installs silently (which fails here, so the installer follows)
        ShadowBuild.setManufacturer("TCL");
        mDm.installDownloadApk(token);
        await(() -> (mStarted = app.getNextStartedActivity()) != null);
        // After the manufacturer switch, the silent install announces itself by toast, and the
        // activity started afterwards shows the installer path still follows.
        assertEquals("Installing in the background: " + mLabel, ShadowToast.getTextOfLatestToast());

        ApkInstaller installer = new ApkInstaller(mActivity);
        installer.showInstallDialog(file("x.apk").getPath(), mServer.url("/x.apk"), "x.apk");
        // The install dialog's message names the app by its label.
        assertEquals("Install " + mLabel + " now?", ((TextView) mActivity.findViewById(R.id.message)).getText().toString());
        mActivity.findViewById(R.id.dialog_negativeButton).performClick();
        installer.showFinishDialog(mLabel, file("x.apk").getPath());
        mActivity.findViewById(R.id.dialog_positiveButton).performClick();
        // The finish dialog's positive button starts an activity in the app's own package.
        assertEquals(mActivity.getPackageName(), app.getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void theAppStaysAliveBehindTheInstallerUntilItIsBackInFront() throws Exception {
        int toasts = ShadowToast.shownToastCount() + 2;
        pageDownload("/x.apk", "x.apk");
        await(() -> ShadowToast.shownToastCount() == toasts);
        mDm.installDownloadApk(item(0).getString("token"));
        await(() -> shadowOf(mActivity.getApplication()).getNextStartedActivity() != null);
        // Puts the package installer's task in front before the app goes to the background.
        taskOnTop(mActivity, "com.android.packageinstaller");
        mController.pause().stop();
        assertEquals(0, backgroundExits()); // checked first: a scheduled exit would end the test JVM
        // Ten seconds of looper time let any delayed exit run; the activity must still not be
        // finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(mActivity.isFinishing());

        // Once the app has come back to the front and leaves again, the background exit is logged
        // exactly once.
        mController.restart().resume().pause().stop();
        assertEquals(1, backgroundExits());
    }

    private long backgroundExits() {
        // Counts the exit path's log lines that show manual_exit false.
        return ShadowLog.getLogsForTag("TvMainActivity").stream().filter(l -> l.msg.equals("prepareToExit manual_exit = false")).count();
    }
}
