/*
 * Checks that the page-facing parser interfaces answer the page. A parse request for a page URL
 * makes the page run the named callback with the stream URL, and the header-taking agent call
 * returns a local address. The process-wide release config's parse URL is pointed at a LocalServer
 * for the test. The finally block restores it, then stops the activity's listeners and the server.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import static org.chromium.caster_receiver_apk.ShellJobsTest.*;
import static org.junit.Assert.*;

import cn.seldanix.process_utils.ReleaseTvConfig;

import com.belravex.videoParser.LocalServer;

import org.chromium.content.browser.QCastContentViewProxy;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CastLinkerHelperCustomTest {
    @Test
    public void pageGetsParseResultsBackByEvaluateJavaScript() throws Exception {
        LocalServer server = new LocalServer();
        ReleaseTvConfig config = ReleaseTvConfig.getConfig(RuntimeEnvironment.getApplication());
        String saved = config.mPptvParseUrl;
        try {
            TvMainActivity activity = start(APP);
            config.mPptvParseUrl = server.url("/pptv");
            // The server answers a query carrying the encoded page URL with a plain stream URL,
            // which the callback must carry to the page.
            server.files.put("/pptv?url=" + URLEncoder.encode("http://pptv.com/x", "UTF-8"), "http://cdn/x.m3u8");
            QCastContentViewProxy proxy = activity.quickGet(QCastContentViewProxy.class);
            Map<String, Object> js = proxy.getJavascriptInterfaces();
            ((CastLinkerHelperCustom.VideoUrlParserJs) js.get("jVideoUrlParser")).parseUrl("http://pptv.com/x", "onParsed");
            // Runs the looper until the page has evaluated a script calling onParsed with true and
            // the stream URL.
            await(() -> proxy.getContentViewCore().getWebContents().getEvaluatedScripts().stream()
                    .anyMatch(s -> s.startsWith("onParsed(true,") && s.contains("x.m3u8")));
            assertTrue(((CastLinkerHelperCustom.MoretvParserJs) js.get("jMoretvVideoParser"))
                    .getHttpAgentUrlWithHeader("http://a/b.m3u8", "{\"X\":\"1\"}").startsWith("http://127.0.0.1:39825/"));
        } finally {
            config.mPptvParseUrl = saved; // the config is one per process
            stopServers();
            server.stop();
        }
    }
}
