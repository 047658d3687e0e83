/*
 * Robolectric tests of the auto-updater's jobs as a user sees them, against a local UpdateServer
 * whose URLs replace the version-info, diff-list and user-log addresses in the process-wide
 * ReleaseTvConfig. setUp starts the server, points the config at it and turns diff upgrade off;
 * tearDown stops it and writes back the values captured when the test object was built. Tests
 * start the app, wait with await for server hits or updater status, run the menu's update check
 * through manualCheck, and look for prompts with shown, which searches the visible view tree for
 * an exact text. They cover the capped silent download with a prompt on a later start, manual
 * checks, the diff update, failure codes and reporting, and checksum retries.
 */
package org.chromium.caster_receiver_apk.SubModule.AutoUpdater;

import static org.chromium.caster_receiver_apk.ShellJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import cn.seldanix.custom_dialog.CustomProgressDialog;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.process_utils.ReleaseTvConfig;
import cn.tvapp88888888.ximalayafm.R;
import java.io.File;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.AutoUpdater.UpdateStatus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdaterJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ReleaseTvConfig cfg = ReleaseTvConfig.getConfig(app);
    private UpdateServer srv;
    /**
     * Captured at construction, before setUp changes them, so tearDown can put them back for later
     * tests in the same process.
     */
    private final String[] saved = {cfg.mApkUpdateVersionInfoUrl, cfg.mDiffUpdateListUrl, cfg.mUserLogUrl};
    private final boolean savedDiffOff = cfg.mDisableDiffUpgrade;

    @Before
    public void setUp() throws Exception {
        srv = new UpdateServer();
        cfg.mApkUpdateVersionInfoUrl = srv.url("/v.json");
        cfg.mDiffUpdateListUrl = srv.url("/p/list.json");
        cfg.mUserLogUrl = srv.url("/log");
        // Diff upgrade is off by default so only the APK updater has work; tests that need diffs
        // turn it on.
        cfg.mDisableDiffUpgrade = true;
    }

    @After
    public void tearDown() { // the config is one per process
        srv.stop();
        stopServers();
        cfg.mApkUpdateVersionInfoUrl = saved[0];
        cfg.mDiffUpdateListUrl = saved[1];
        cfg.mUserLogUrl = saved[2];
        cfg.mDisableDiffUpgrade = savedDiffOff;
    }

    /**
     * Depth-first search for the first view that is a TextView, currently shown and with exactly
     * this text; returns null when none matches, including when a match is hidden.
     */
    private static View shown(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return v;
        // A view that is not a group ends the loop at once, so a leaf that failed the match above
        // returns null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = shown(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    private static View shown(Activity a, String text) { return shown(a.getWindow().getDecorView(), text); }

    /**
     * Shorthand for the status of the APK updater singleton.
     */
    private static UpdateStatus apk() { return AutoUpdater.getInstance(ApkUpdater.class).getUpdateStatus(); }

    private void manualCheck(Activity a) {
        // A full MENU press opens the menu; idling lets it lay out so its update-check item can be
        // found and clicked.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.menu_item_update_check).performClick();
    }

    @Test
    public void autoCheck_downloadsCappedAndPromptsOnceOnALaterStart() throws Exception {
        // A version 2 APK of 150000 bytes, newer than the installed version 1, so the first start
        // downloads it.
        srv.apk(2, 150000, null);
        Activity a = start(APP);
        // The stored new-version code turning to "2" marks the download as finished.
        await(() -> "2".equals(DyLoadConstantsDup.getSeldaNixCoreNewApkVerCode(app)));
        assertTrue(System.currentTimeMillis() - srv.firstHit.get("/a.apk") > 1000); // 150 KB at 100 KB/s
        // The first start downloads silently: neither a dialog nor the what's-new text appears.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shown(a, "What is new in 2"));
        // A second start finds the finished download and prompts.
        Activity a2 = start(APP);
        await(() -> shown(a2, "What is new in 2") != null);
        Activity a3 = start(APP);
        // On the third start the third version check has run and the status says the APK was ready
        // from an earlier run.
        await(() -> srv.hits("/v.json") == 3 && apk() == UpdateStatus.STATUS_ReadyAtPrevTime);
        // Sleeping then idling gives any late prompt time to be posted before asserting that none
        // appeared, so the prompt shows only once.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shown(a3, "What is new in 2"));
        // Across all three starts /d.txt is fetched once.
        assertEquals(1, srv.hits("/d.txt"));
    }

    @Test
    public void manualCheck_noNeed_thenProgressInBackground_thenInstall() throws Exception {
        // The same version as installed, so the check ends at STATUS_Latest.
        srv.apk(1, 1000, null);
        Activity a = start(APP);
        await(() -> srv.hits("/v.json") == 1 && apk() == UpdateStatus.STATUS_Latest);
        manualCheck(a);
        // A manual check first toasts that it is starting, then that no update is needed.
        await(() -> ShadowToast.showedToast(app.getString(R.string.AutoUpdateTv_NoNeedUpdate)));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.AutoUpdateTv_StartToCheckUpdate)));

        srv.apk(2, 100000, null);
        srv.gate = new java.util.concurrent.CountDownLatch(1); // the APK stops at its middle
        manualCheck(a);
        // the mean of both: the diff updater (off) is done at 100
        await(() -> ShadowDialog.getLatestDialog() instanceof CustomProgressDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ((CustomProgressDialog) ShadowDialog.getLatestDialog()).getProgress() > 50);
        CustomProgressDialog dlg = (CustomProgressDialog) ShadowDialog.getLatestDialog();
        // The negative button hides the progress dialog while the download goes on in the
        // background.
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dlg.isShowing());
        // Releasing the gate lets the rest of the APK through; the prompt then appears on its own
        // and the progress dialog does not come back.
        srv.gate.countDown();
        await(() -> shown(a, "What is new in 2") != null);
        assertFalse(dlg.isShowing());
        // The update-now button starts the installer activity.
        shown(a, app.getString(R.string.AutoUpdateTv_UpdateNow)).performClick();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        // The install intent's path must be the downloaded file's, with any // in the stored path
        // collapsed to / before comparing.
        assertEquals(AutoUpdater.getInstance(ApkUpdater.class).getNewApkLocalPath().replace("//", "/"),
                install.getData().getPath());
    }

    @Test
    public void diffUpdate_keptForNextStart_restartPrompt_offByConfig() throws Exception {
        // Turned on for this test only; tearDown restores it.
        cfg.mDisableDiffUpgrade = false;
        // The APK matches the installed version, so only the diff update has work.
        srv.apk(1, 1000, null);
        srv.put("/p/x/one.pak", "one");
        srv.put("/p/two.pak", "two");
        // The list names two packages with their md5 sums, one of them in a subfolder.
        srv.put("/p/list.json", "{\"version\":2,\"packages\":[{\"url\":\"x/one.pak\",\"md5\":\""
                + UpdateServer.md5("one".getBytes()) + "\"},{\"url\":\"two.pak\",\"md5\":\""
                + UpdateServer.md5("two".getBytes()) + "\"}]}");
        Activity a = start(APP);
        DiffUpdater diff = AutoUpdater.getInstance(DiffUpdater.class);
        await(() -> diff.getUpdateStatus() == UpdateStatus.STATUS_ReadyForUpdate);
        String dir = AutoUpdateConfig.getInstance().getAutoUpdateCacheDir(app) + "/diff_update/";
        assertEquals("two", new String(java.nio.file.Files.readAllBytes(new File(dir, "two.pak").toPath())));
        // A package in a subfolder is stored flat, with the slash turned into a hyphen: x/one.pak
        // is saved as x-one.pak, beside the ready list.
        assertTrue(new File(dir, "x-one.pak").isFile() && new File(dir, DiffUpdater.READY_LIST_NAME).isFile());
        // After the automatic check the diff waits for the next start, with no prompt.
        assertNull(shown(a, app.getString(R.string.AutoUpdateTv_DiffUpdateDoneMessage)));

        manualCheck(a);
        // A manual check shows the restart message for the diff already downloaded, and two.pak is
        // not fetched again.
        await(() -> shown(a, app.getString(R.string.AutoUpdateTv_DiffUpdateDoneMessage)) != null);
        assertEquals(1, srv.hits("/p/two.pak"));

        cfg.mDisableDiffUpgrade = true;
        // With diff upgrade off, a manual check reports no update and skips the diff list, which
        // stays at two fetches: the start and the first manual check.
        manualCheck(a);
        await(() -> ShadowToast.showedToast(app.getString(R.string.AutoUpdateTv_NoNeedUpdate)));
        assertEquals(2, srv.hits("/p/list.json"));
    }

    @Test
    public void failure_toastWithPackedCode_andUserLogReport() throws Exception {
        cfg.mDisableDiffUpgrade = false; // nothing is served: version info -2, diff list -17
        Activity a = start(APP);
        await(() -> srv.hits("/v.json") == 1 && apk() == UpdateStatus.STATUS_Failed);
        manualCheck(a);
        // The toast shows both reasons packed into one code: APK -2 and diff -17 become -217.
        await(() -> ShadowToast.showedToast(app.getString(R.string.AutoUpdateTv_DownloadFailed) + ", "
                + app.getString(R.string.AutoUpdateTv_ErrorCode) + "-217"));
        // The report travels as JSON inside a string field, so its quotes arrive escaped in the
        // raw post body.
        await(() -> srv.posts.stream().anyMatch(p -> p.contains("IsManualUpdate\\\":true")));
        JSONObject report = null;
        // Each post holds a messages array; the s3 string of an action-10 message is itself JSON
        // holding the report, and the last one found wins.
        for (String p : srv.posts) {
            JSONArray msgs = new JSONObject(p).getJSONArray("messages");
            for (int i = 0; i < msgs.length(); i++) {
                if (msgs.getJSONObject(i).getInt("action") == 10) report = new JSONObject(msgs.getJSONObject(i).getString("s3"));
            }
        }
        // The top-level reason is the packed one, while each updater's section keeps its own
        // status and reason.
        assertEquals(-217, report.getInt("FailedReason"));
        assertEquals("STATUS_Failed", report.getJSONObject("DiffUpdater").getString("UpdateStatus"));
        assertEquals(-2, report.getJSONObject("ApkUpdater").getInt("FailedReason"));
    }

    @Test
    public void md5Mismatch_fileDeletedAndRetriedOnce() throws Exception {
        // Serves the APK with an expected md5 that its bytes fail, so every download is rejected.
        srv.apk(2, 5000, "00000000000000000000000000000000");
        start(APP);
        // Two fetches: the first download and a single retry.
        await(() -> srv.hits("/a.apk") == 2 && apk() == UpdateStatus.STATUS_Failed);
        // Waiting and idling shows that no third attempt follows.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, srv.hits("/a.apk"));
        // The rejected file is removed and the reason left behind is -1.
        assertFalse(new File(AutoUpdater.getInstance(ApkUpdater.class).getNewApkLocalPath()).exists());
        assertEquals(-1, AutoUpdater.getInstance(ApkUpdater.class).getUpdateFailedReason());
    }
}
