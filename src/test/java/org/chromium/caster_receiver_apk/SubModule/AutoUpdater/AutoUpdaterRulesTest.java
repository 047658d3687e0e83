/*
 * Robolectric tests of the rules inside the updater base class and the APK updater: which statuses
 * and progress values are reported and on which thread, version comparison with and without force,
 * the schedule's hour window and probability, and the retry limit for an unconnected bridge
 * client. Rec collects listener events as strings and blocks in await until onFinished is called;
 * Fake is a minimal AutoUpdater whose check can be made to throw. setUp points the version-info
 * URL at a local UpdateServer and tearDown restores it, since that config is shared by the
 * process. The updater and check helpers set up the real ApkUpdater singleton before each check.
 */
package org.chromium.caster_receiver_apk.SubModule.AutoUpdater;

import static org.junit.Assert.*;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import cn.seldanix.dyload_base.AutoUpdateProcessor.AutoUpdateBaseInfo;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.process_utils.ReleaseTvConfig;
import com.seldanix.service_client.SeldaNixTvBridgeClient;
import java.io.File;
import java.util.*;
import java.util.concurrent.*;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.AutoUpdater.UpdateStatus;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdaterRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private UpdateServer srv;
    private final String savedUrl = ReleaseTvConfig.getConfig(ctx).mApkUpdateVersionInfoUrl;

    /** Records what an updater reports, one string per call. */
    static class Rec implements AutoUpdater.UpdateListener {
        /**
         * Synchronized because callbacks arrive on the updater's worker thread while the test
         * thread reads the list.
         */
        final List<String> ev = Collections.synchronizedList(new ArrayList<>());
        /**
         * Counted down by onFinished, which records nothing, so the list holds only statuses,
         * progress values and failures.
         */
        final CountDownLatch end = new CountDownLatch(1);
        public void onStatusChanged(UpdateStatus s) { ev.add(s.name()); }
        public void onProgressUpdated(double p) { ev.add("" + p); }
        public void onFinished(UpdateStatus s) { end.countDown(); }
        public void onFailed(int r) { ev.add("failed " + r); }
        /**
         * Fails the test if no finish comes within 10 s; otherwise returns the events seen.
         */
        List<String> await() throws Exception { assertTrue(end.await(10, TimeUnit.SECONDS)); return ev; }
    }

    public static class Fake extends AutoUpdater {
        /**
         * Volatile because the test thread sets it and the worker thread reads it.
         */
        static volatile boolean sThrow;
        protected void onCheckUpdate(boolean force) {
            // The thrown exception stands for a failing check, which the base class reports as
            // reason -12.
            if (sThrow) throw new IllegalStateException("bad");
            refrashUpdateProgress(0);
        }
        protected void onProcessUpdate() { refrashUpdateProgress(50); }
    }

    @Before
    public void setUp() throws Exception {
        srv = new UpdateServer();
        ReleaseTvConfig.getConfig(ctx).mApkUpdateVersionInfoUrl = srv.url("/v.json");
    }

    @After
    public void tearDown() {
        srv.stop();
        ReleaseTvConfig.getConfig(ctx).mApkUpdateVersionInfoUrl = savedUrl;
    }

    @Test
    public void statusTransitions_reportedFromWorkerOnly() throws Exception {
        Fake f = AutoUpdater.getInstance(Fake.class);
        f.setBaseInfo(ctx, false);
        Fake.sThrow = false;
        Rec r = new Rec();
        // While the test holds the lock on UpdateListener.class for 100 ms, no event arrives,
        // which shows none is delivered on the calling thread; all of them arrive once it is
        // released.
        synchronized (AutoUpdater.UpdateListener.class) { // as AutoUpdateTv sets its updaters up
            f.checkToUpdateAsync(false, r);
            Thread.sleep(100);
            assertTrue(r.ev.isEmpty());
        }
        // A normal run: processing with progress 0 from the check, processing with 50 from the
        // process step, then ready.
        assertEquals(Arrays.asList("STATUS_Processing", "0.0", "STATUS_Processing", "50.0", "STATUS_ReadyForUpdate"), r.await());

        Fake.sThrow = true;
        r = new Rec();
        f.checkToUpdateAsync(false, r);
        // A throwing check reports failure -12 before the Failed status, with no progress value.
        assertEquals(Arrays.asList("failed -12", "STATUS_Failed"), r.await());
        assertEquals(-12, f.getUpdateFailedReason());

        // With the second argument true, the check goes straight to STATUS_Latest.
        f.setBaseInfo(ctx, true);
        r = new Rec();
        f.checkToUpdateAsync(false, r);
        assertEquals(Arrays.asList("STATUS_Latest"), r.await());
    }

    /** The APK updater as the app sets it up, on this bridge client. */
    private ApkUpdater updater(SeldaNixTvBridgeClient bridge) {
        AutoUpdateConfig.getInstance().initial(ctx, null, null);
        ApkUpdater u = AutoUpdater.getInstance(ApkUpdater.class);
        u.setBaseInfo(ctx, false, bridge);
        u.resetDownloadInfo(-1, true);
        return u;
    }

    private Rec check(boolean force) throws Exception {
        // A new bridge client each time; the method returns only after the updater has finished.
        ApkUpdater u = updater(new SeldaNixTvBridgeClient(ctx));
        Rec r = new Rec();
        u.checkToUpdateAsync(force, r);
        r.await();
        return r;
    }

    /**
     * The last event is the final status, since onFinished adds nothing.
     */
    private String last(Rec r) { return r.ev.get(r.ev.size() - 1); }

    @Test
    public void versionCompare_sameVersionOnlyWithForce() throws Exception {
        srv.apk(1, 1000, null); // the installed versionCode is 1
        // Equal versions without force end at Latest and never fetch the APK.
        assertEquals("STATUS_Latest", last(check(false)));
        assertEquals(0, srv.hits("/a.apk"));
        // Force downloads the same version and records "1" as the new version code.
        assertEquals("STATUS_ReadyForUpdate", last(check(true)));
        assertTrue(new File(AutoUpdater.getInstance(ApkUpdater.class).getNewApkLocalPath()).isFile());
        assertEquals("1", DyLoadConstantsDup.getSeldaNixCoreNewApkVerCode(ctx));
    }

    @Test
    public void schedule_probabilityAppliesInsideItsHours() throws Exception {
        srv.apk(2, 1000, null);
        // The window is built around the current hour so that this hour falls inside it.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        AutoUpdateBaseInfo.setApkUpdateDebugSchedule(ctx,
                "[{\"starttime\":" + h + ",\"endtime\":" + (h + 1) + ",\"probability\":0}]");
        Rec r = check(false);
        // Probability 0 inside the window stops the download with failure -19.
        assertEquals(Arrays.asList("failed -19", "STATUS_Failed"), r.ev.subList(r.ev.size() - 2, r.ev.size()));
        assertEquals(0, srv.hits("/a.apk"));
        // the end hour is not in the window
        AutoUpdateBaseInfo.setApkUpdateDebugSchedule(ctx,
                "[{\"starttime\":" + h + ",\"endtime\":" + h + ",\"probability\":0}]");
        assertEquals("STATUS_ReadyForUpdate", last(check(false)));
        assertEquals(1, srv.hits("/a.apk"));
    }

    @Test
    public void bridgeUnconnectedForTheWholeRetryLimit_failsThenALaterUpdateDownloads() throws Exception {
        srv.apk(2, 1000, null);
        SeldaNixTvBridgeClient unconnected = new SeldaNixTvBridgeClient(ctx);
        // Nulling mBridgeProxy leaves the client without a bridge, the unconnected state under
        // test.
        ReflectionHelpers.setField(unconnected, "mBridgeProxy", null);
        ApkUpdater u = updater(unconnected);
        Rec r = new Rec();
        u.checkToUpdateAsync(false, r);
        while (ReflectionHelpers.<Integer>getField(u, "mDownloadRetry") == 0) Thread.sleep(10);
        ReflectionHelpers.setField(u, "mDownloadRetry", 10); // the last of the retries (each waits 5 s)
        // Past the retry limit the update fails with -14.
        assertTrue(r.await().contains("failed -14"));
        // A later check on a new client downloads normally.
        assertEquals("STATUS_ReadyForUpdate", last(check(false)));
    }
}
