/*
 * Checks that user-log messages go to whatever address the shared ReleaseTvConfig holds when each
 * message is sent. A local HttpServer records the method and body of each /log request in a queue.
 * A first message aimed at a closed port must only leave a failure line under the UserLog tag. A
 * second message aimed at the server must arrive as a POST whose JSON carries the device uuid, the
 * logger type and one message. The config field is changed in place and restored in the finally
 * block.
 */
package org.chromium.userlog;

import static org.chromium.caster_receiver_apk.ShellJobsTest.await;
import static org.junit.Assert.*;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;

import cn.seldanix.process_utils.ReleaseTvConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UserLogTest {
    @Test
    public void sendsToConfiguredServerAndSurvivesFailure() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back with getAddress().getPort()
        // further down.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/log", ex -> {
            // Each queue entry is "METHOD body", so the JSON of a POST starts at index 5, as the
            // substring below expects.
            got.add(ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            // A length of -1 sends the 200 status with no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        ReleaseTvConfig config = ReleaseTvConfig.getConfig(context);
        String saved = config.mUserLogUrl;
        try {
            new UserLog(context, "dev", 0, "uuid-1", "1.0.1.0", UserLog.LOGGER_TYPE_LAUNCHER);
            // nothing listens here: the send fails quietly
            config.mUserLogUrl = "http://127.0.0.1:1/log";
            UserLog.packUserLogMessage(UserLog.USER_ACTION_MAINPAGE_ERROR, 0f, null, "a", "b", true);
            // The test goes on only once ShadowLog holds a UserLog line naming the dead address,
            // so the next send must still work after a failed one.
            await(() -> ShadowLog.getLogsForTag("UserLog").stream().anyMatch(l -> l.msg.contains(":1/log failed")));
            config.mUserLogUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/log";
            UserLog.packUserLogMessage(UserLog.USER_ACTION_START_NEW_TAB, 1500L, "url", "title", "ok", true);
            String req = got.poll(10, TimeUnit.SECONDS);
            assertTrue(req, req.startsWith("POST "));
            JSONObject body = new JSONObject(req.substring(5));
            assertEquals("uuid-1", body.getString("device_uuid"));
            assertEquals(UserLog.LOGGER_TYPE_LAUNCHER, body.getInt("logger_type"));
            assertEquals(1, body.getJSONArray("messages").length());
            JSONObject msg = body.getJSONArray("messages").getJSONObject(0);
            assertEquals(UserLog.USER_ACTION_START_NEW_TAB, msg.getInt("action"));
            // 1500L must come back exactly, since the delta is 0.
            assertEquals(1500.0, msg.getDouble("value"), 0);
            // The second string argument, "title", is expected under s2.
            assertEquals("title", msg.getString("s2"));
        } finally {
            config.mUserLogUrl = saved;
            server.stop(0);
        }
    }
}
