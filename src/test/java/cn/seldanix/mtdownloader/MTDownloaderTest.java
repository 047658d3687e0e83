/*
 * Tests the multi-part downloader against a local TestFileServer. Each test starts tasks that are
 * split into two parts, waits with the shared await helper, and then pauses, resumes or deletes
 * them. It then checks the task stats, the written file and the Range headers the server recorded.
 * restart builds a new downloader over the same directory, so a test can check what a fresh start
 * keeps. The global limit of two running tasks is what lets the queueing test see pending tasks.
 */
package cn.seldanix.mtdownloader;

import static org.chromium.caster_receiver_apk.ShellJobsTest.await;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MTDownloaderTest {
    private TestFileServer mServer;
    private File mDir;
    private MTDownloader mDl;

    @Before
    public void setUp() throws Exception {
        // A 65536-byte body split into two parts gives the ranges 0-32767 and 32768-65535.
        mServer = new TestFileServer(64 * 1024);
        // The same directory is handed to every restart, so the stored task list and the
        // downloaded files carry over between downloader instances.
        mDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "download");
        mDir.mkdirs();
        // A one-hour expiry keeps every task made during a test alive across restarts.
        mDl = restart(3600000L);
    }

    @After
    public void tearDown() {
        // stop also opens the gate, so handler threads still held mid-response can finish.
        mServer.stop();
    }

    /**
     * Each call makes a new downloader; expireMs decides which stored tasks it drops when it
     * initialises.
     */
    private MTDownloader restart(long expireMs) {
        MTDownloader dl = new MTDownloader();
        dl.initial(RuntimeEnvironment.getApplication(), mDir.getPath() + "/", expireMs);
        // With two slots, a third and a fourth task must wait as pending.
        dl.setGlobalTaskLimit(2);
        return dl;
    }

    private String start(String path, String name) {
        // Each task asks for two parts; the returned id is kept in string form and passed to stat,
        // pause, resume and delete.
        return String.valueOf(mDl.start(mServer.url(path), name, 2, null, null));
    }

    @Test
    public void splitsIntoRangesAndResumesWhereEachPartStopped() throws Exception {
        // holdAt is an absolute offset. Part one (0-32767) sends chunks up to offset 16383 and
        // then blocks at 16384. Part two starts at 32768, already past 16384, so it blocks before
        // sending anything.
        mServer.hold(16384);
        String t = start("/a.bin", "a.bin");
        // The total therefore reaches exactly 16384, all of it from part one.
        await(() -> mDl.stat(t).downloaded == 16384);
        mDl.pause(t);
        assertFalse(mDl.stat(t).running);
        // The gate opens before resume, so the new requests are not held.
        mServer.release();
        mDl.resume(t);
        await(() -> mDl.stat(t).finished);
        assertArrayEquals(mServer.data, Files.readAllBytes(new File(mDir, "a.bin").toPath()));
        // The resumed part one asks only for 16384-32767. Part two had received nothing, so it
        // asks for 32768-65535 again.
        assertTrue(mServer.ranges.toString(), mServer.ranges.containsAll(
                Arrays.asList("bytes=0-32767", "bytes=32768-65535", "bytes=16384-32767")));
        // a server without ranges: one stream, started over on resume
        String u = start("/norange", "a.bin");
        // a.bin already exists from the first task, so the file saved here gets a new name.
        await(() -> mDl.stat(u).finished);
        // The stored name gets the "(1)" suffix before the extension, while origin_name keeps the
        // requested name.
        assertEquals("a(1).bin", mDl.stat(u).name);
        assertEquals("a.bin", mDl.stat(u).origin_name);
        assertArrayEquals(mServer.data, Files.readAllBytes(new File(mDir, "a(1).bin").toPath()));
    }

    @Test
    public void aPausedOrDeletedTaskFreesItsSlot() throws Exception {
        mServer.hold(0);
        // Only the first two tasks take the two slots.
        String a = start("/a", "a"), b = start("/b", "b"), c = start("/c", "c"), d = start("/d", "d");
        assertTrue(mDl.stat(a).running && mDl.stat(b).running);
        assertTrue(mDl.stat(c).pending && mDl.stat(d).pending);
        // Deleting the pending task c and pausing the running task a each give up a place, so d
        // moves up and runs.
        mDl.delete(c);
        mDl.pause(a);
        assertNull(mDl.stat(c));
        assertTrue(mDl.stat(d).running);
        mDl.resume(a);
        // A resumed task does not take a slot back at once: b and d hold both, so a waits.
        assertTrue(mDl.stat(a).pending);
        mServer.release();
        await(() -> mDl.stat(a).finished);
        // The id list keeps start order with the deleted c removed.
        assertEquals(Arrays.asList(a, b, d), Arrays.asList(mDl.getIdList().toArray()));
    }

    @Test
    public void keepsTheListAcrossStartsUntilTasksExpire() throws Exception {
        // No hold is set yet, so this task finishes.
        String done = start("/a.apk", "a.apk");
        await(() -> mDl.stat(done).finished);
        mServer.hold(16384);
        String half = start("/b.apk", "b.apk");
        await(() -> mDl.stat(half).downloaded == 16384);
        mDl.pause(half);

        // The same one-hour expiry keeps both tasks. The paused task comes back with its byte
        // count and is neither running nor queued.
        mDl = restart(3600000L);
        assertTrue(mDl.stat(done).finished);
        assertEquals(16384, mDl.stat(half).downloaded);
        assertFalse(mDl.stat(half).running || mDl.stat(half).pending);
        mServer.release();
        mDl.resume(half);
        await(() -> mDl.stat(half).finished);
        // The resume after the restart continues part one from 16384 rather than from 0.
        assertTrue(mServer.ranges.contains("bytes=16384-32767"));

        // The 20 ms sleep makes every stored task older than the 10 ms expiry used next.
        Thread.sleep(20);
        mDl = restart(10);
        // On this start, expired tasks are dropped from the list and their files are deleted.
        assertTrue(mDl.getIdList().isEmpty());
        assertFalse(new File(mDir, "a.apk").exists());
    }
}
