package com.seldanix.parseradapter;

import android.util.Log;

import cn.seldanix.process_utils.HttpCommunication;
import cn.seldanix.process_utils.ReleaseTvConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Parses pptv pages through the pptv parse service of the release config (pptv_parse_url):
 * GET {service}?url=ENCODED_PAGE answers the play url as plain text with HTTP 200. The result goes
 * to VideoUrlParser.pptvCallBack as JSON in the shape of the Lua results: htmlUrl, status, res
 * (200 parsed, -1 failed) and preferredUrl.
 */
public class PPTVParser {
    private static final String TAG = "PPTVParser";

    public static void getData(String url, VideoUrlParser parser) {
        String playUrl = null;
        try {
            String service = ReleaseTvConfig.getConfig(null).mPptvParseUrl;
            playUrl = HttpCommunication.getFileStringFromServerNoCache(service + "?url="
                    + URLEncoder.encode(url, "UTF-8")).trim();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "pptv parse failed for " + url + ": " + e);
        }
        boolean ok = playUrl != null && !playUrl.isEmpty();
        JSONObject info = new JSONObject();
        try {
            info.put("htmlUrl", url);
            info.put("status", ok);
            info.put("res", ok ? 200 : -1);
            info.put("preferredUrl", ok ? playUrl : "about:null");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        parser.pptvCallBack(ok, info.toString());
    }
}
