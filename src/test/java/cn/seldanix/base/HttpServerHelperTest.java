package cn.seldanix.base;

import static cn.seldanix.mtdownloader.TestFileServer.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import cn.seldanix.mtdownloader.TestFileServer;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.chromium.caster_receiver_apk.CustomApp.TvMainActivityCustom;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HttpServerHelperTest {
    private static boolean inUse(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void servesFilesFromTheFirstFreePortWhileTheActivityRuns() throws Exception {
        int free = 9850;
        while (inUse(free)) {
            free++;
        }
        final int port = free;
        ActivityController<TvMainActivityCustom> c = TestFileServer.startApp();
        HttpServerHelper http = c.get().getModule("UtilsHelper", HttpServerHelper.class);
        await(() -> http.getPort() == port);
        File f = new File(c.get().getCacheDir(), "served.txt");
        Files.write(f.toPath(), "served".getBytes());
        String url = "http://127.0.0.1:" + port + f.getAbsolutePath();
        assertEquals("served", new String(new URL(url).openStream().readAllBytes()));

        // the system lists the app's task on top (the activity looks at it when it stops)
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = c.get().getComponentName();
        shadowOf((ActivityManager) c.get().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        c.pause().stop();
        assertEquals(-1, http.getPort());
        assertFalse(inUse(port));
        c.restart().resume();
        await(() -> http.getPort() == port);
        assertEquals("served", new String(new URL(url).openStream().readAllBytes()));
        c.pause().stop();
    }
}
