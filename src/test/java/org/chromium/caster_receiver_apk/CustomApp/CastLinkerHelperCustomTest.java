package org.chromium.caster_receiver_apk.CustomApp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import cn.seldanix.process_utils.ReleaseTvConfig;

import com.belravex.videoParser.LocalServer;

import org.chromium.content.browser.QCastContentViewProxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CastLinkerHelperCustomTest {
    @Test
    public void pageGetsParseResultsBackByEvaluateJavaScript() throws Exception {
        LocalServer server = new LocalServer();
        try {
            TvMainActivityCustom activity = Robolectric.buildActivity(TvMainActivityCustom.class).setup().get();
            shadowOf(getMainLooper()).idle();
            ReleaseTvConfig.getConfig(activity).mPptvParseUrl = server.url("/pptv");
            server.files.put("/pptv?url=" + URLEncoder.encode("http://pptv.com/x", "UTF-8"), "http://cdn/x.m3u8");
            QCastContentViewProxy proxy = activity.quickGet(QCastContentViewProxy.class);
            Map<String, Object> js = proxy.getJavascriptInterfaces();
            ((CastLinkerHelperCustom.VideoUrlParserJs) js.get("jVideoUrlParser")).parseUrl("http://pptv.com/x", "onParsed");
            String answer = null;
            for (int i = 0; i < 100 && answer == null; i++) {
                Thread.sleep(100);
                shadowOf(getMainLooper()).idle();
                List<String> scripts = proxy.getContentViewCore().getWebContents().getEvaluatedScripts();
                answer = scripts.stream().filter(s -> s.startsWith("onParsed(true,")).findFirst().orElse(null);
            }
            assertTrue(answer, answer != null && answer.contains("x.m3u8"));
            assertTrue(((CastLinkerHelperCustom.MoretvParserJs) js.get("jMoretvVideoParser"))
                    .getHttpAgentUrlWithHeader("http://a/b.m3u8", "{\"X\":\"1\"}").startsWith("http://127.0.0.1:39825/"));
        } finally {
            server.stop();
        }
    }
}
