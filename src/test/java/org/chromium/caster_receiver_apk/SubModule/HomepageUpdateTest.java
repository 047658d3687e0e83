/*
 * Tests one run of the local homepage updater across two app starts. A JDK HttpServer on a free
 * loopback port serves a one-entry zip at /home.zip, a 404 at /missing.zip and an empty 200
 * elsewhere, and it records bodies posted to /userlog. The first start shows the bundled asset
 * page and stages the fetched package in homepage_next. The second start installs it into homepage
 * and navigates there. A later failed update must reach the user log and leave the installed page
 * in place. tearDown restores the shared config URLs and the local-homepage switch.
 */
package org.chromium.caster_receiver_apk.SubModule;

import static org.chromium.caster_receiver_apk.ShellJobsTest.*;
import static org.junit.Assert.*;

import android.content.Context;

import cn.seldanix.process_utils.LocalReleaseTvConfig;
import cn.seldanix.process_utils.ReleaseTvConfig;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The local homepage, its update for the next start, and a failed update's report. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class HomepageUpdateTest {
    private final List<String> mUserLogs = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer mServer;
    private final ReleaseTvConfig mConfig = ReleaseTvConfig.getConfig(RuntimeEnvironment.getApplication());
    /**
     * Snapshot taken when the instance is built, before the test overwrites these URLs, so
     * tearDown can put them back.
     */
    private final String[] mSaved = {mConfig.mHomepagePackageUrl, mConfig.mUserLogUrl};

    @After
    public void tearDown() {
        mServer.stop(0);
        stopServers();
        mConfig.mHomepagePackageUrl = mSaved[0];
        mConfig.mUserLogUrl = mSaved[1];
        LocalReleaseTvConfig.getConfig(RuntimeEnvironment.getApplication()).mUseLocalHomePage = false;
    }

    @Test
    public void updateInstallsAtNextStartAndFailureReachesUserLog() throws Exception {
        // A single index.html entry holding "v2", so the installed page's content proves it came
        // from this package.
        ByteArrayOutputStream zip_bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zip_bytes)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("v2".getBytes());
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                // The request body is read before anything else, so a body posted to any path is
                // consumed, and one posted to /userlog is recorded.
                byte[] body = ex.getRequestBody().readAllBytes();
                String path = ex.getRequestURI().getPath();
                if (path.equals("/userlog")) mUserLogs.add(new String(body, "UTF-8"));
                byte[] out = path.equals("/home.zip") ? zip_bytes.toByteArray() : new byte[0];
                // A length of -1 sends no body, while 0 would mean chunked. So /userlog gets an
                // empty 200, /missing.zip an empty 404, and /home.zip a 200 with the zip bytes.
                ex.sendResponseHeaders(path.equals("/missing.zip") ? 404 : 200, out.length == 0 ? -1 : out.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(out);
                }
            }
        });
        mServer.start();
        String base = "http://127.0.0.1:" + mServer.getAddress().getPort();
        Context app = RuntimeEnvironment.getApplication();
        mConfig.mHomepagePackageUrl = base + "/home.zip";
        mConfig.mUserLogUrl = base + "/userlog";
        // Switches on the local homepage, which brings the QHomePageUpdater path into play on
        // start.
        LocalReleaseTvConfig.getConfig(app).mUseLocalHomePage = true;

        TvMainActivity first = start(APP);
        // Nothing is installed yet, so the first start still shows the asset homepage.
        assertEquals(QHomePageUpdater.ASSET_HOMEPAGE, first.getModule("BrowserHelper", QHomePageUpdater.class).getUrl());
        // The homepage is ready, so the update has been fetched for the next start.
        await(() -> new File(app.getFilesDir(), "homepage_next/.complete").exists());

        mConfig.mHomepagePackageUrl = ""; // no further update in this test
        TvMainActivity next = start(APP);
        File index = new File(app.getFilesDir(), "homepage/index.html");
        // The second start installed the staged package into homepage/ and uses its index.html as
        // the home page.
        assertEquals("file://" + index, next.getRuntimeProxy().getNavigation().getHomePageUrl());
        assertEquals("v2", new String(Files.readAllBytes(index.toPath())));

        final boolean[] ended = {false};
        // The array lets the lambda flip a flag that the await below can read; the callback fires
        // once the update attempt ends.
        next.getModule("BrowserHelper", QHomePageUpdater.class).softwareUpdate(base + "/missing.zip", () -> ended[0] = true);
        await(() -> ended[0]);
        // The report must carry action code 14 and the failed package URL.
        await(() -> mUserLogs.toString().contains("\"action\":14") && mUserLogs.toString().contains("missing.zip"));
        // The failed update leaves the installed homepage in place.
        assertTrue(index.exists());
    }
}
