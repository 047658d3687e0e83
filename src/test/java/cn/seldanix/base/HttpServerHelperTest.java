/*
 * Checks that the HttpServerHelper built by UtilsHelper serves files from the app's cache folder
 * only. It does so on the first free port from 9850 upward, closes when the activity stops and
 * comes back on the same port after a restart.
 */
package cn.seldanix.base;

import static org.chromium.caster_receiver_apk.ShellJobsTest.*;
import static org.junit.Assert.*;

import com.belravex.videoParser.LocalServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HttpServerHelperTest {
    @After
    public void tearDown() {
        stopServers();
    }

    /**
     * A port counts as in use if something accepts a connection on it.
     */
    private static boolean inUse(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void servesTheCacheFolderAloneFromTheFirstFreePortWhileTheActivityRuns() throws Exception {
        // The server is expected to take this same first free port, so the test looks for it
        // first.
        int free = 9850;
        while (inUse(free)) {
            free++;
        }
        final int port = free;
        ActivityController<? extends TvMainActivity> c = build(APP);
        HttpServerHelper http = c.get().getModule("UtilsHelper", HttpServerHelper.class);
        await(() -> http.getPort() == port);
        File f = new File(c.get().getCacheDir(), "served.txt");
        Files.write(f.toPath(), "served".getBytes());
        String url = "http://127.0.0.1:" + port + "/served.txt";
        assertEquals("served", LocalServer.get(url));
        File other = new File(c.get().getFilesDir(), "other.txt");
        Files.write(other.toPath(), "other".getBytes());
        // Asking for an absolute path outside the cache folder fails, so only files under the
        // cache folder are reachable.
        assertThrows(FileNotFoundException.class, () -> LocalServer.get("http://127.0.0.1:" + port + other.getAbsolutePath()));

        ownTaskOnTop(c.get()); // the activity looks at the running tasks when it stops
        c.pause().stop();
        // Stopping the activity resets the port to -1 and closes the socket; the restart below
        // must reopen the same port.
        assertEquals(-1, http.getPort());
        assertFalse(inUse(port));
        c.restart().resume();
        await(() -> http.getPort() == port);
        assertEquals("served", LocalServer.get(url));
        c.pause().stop();
    }
}
