/*
 * Builds the parser modules at construction and exposes them to the page once the browser is
 * ready. Each page-facing wrapper stores the callback name from the page's latest request. When
 * its parser reports, the wrapper formats the arguments as JavaScript literals and posts an
 * evaluateJavaScript call to the main thread. The constructor creates parsers and wrappers and
 * registers them with putModule. onBrowserReady then fetches them by class with getModule and
 * binds them under fixed names.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.seldanix.LetvParser;

import com.seldanix.moretvadapter.MoretvVideoParser;
import com.seldanix.parseradapter.VideoUrlParser;

import java.util.HashMap;
import java.util.Iterator;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.QCastContentViewProxy;
import org.json.JSONObject;

/**
 * The video links cast to the TV: the page hands a link to a parser and gets the playable address
 * back through the JavaScript function it names. JavaScript: jMoretvVideoParser,
 * jVideoUrlParser, and jLetvParser (only when its plug-in jar is installed).
 */
public class CastLinkerHelperCustom extends TvMainActivity.ModulesHelper {
	private static final String TAG = "CastLinkerHelperCustom";

	/**
	 * Calls the page function named by the last request; strings are quoted as JavaScript strings.
	 */
	private abstract static class PageCallback {
		protected TvMainActivity mActivity;
		/**
		 * volatile so a write on one thread is seen by answer on another; each request overwrites
		 * it, so a still-pending earlier result answers to the newest callback.
		 */
		protected volatile String mJsCallback = null;
		/**
		 * Bound to the main looper, so evaluateJavaScript runs there whatever thread the parser
		 * reports from.
		 */
		private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

		PageCallback(TvMainActivity activity) {
			mActivity = activity;
		}

		protected void answer(final String args) {
			// Read once so the posted call uses the name current at answer time; with no request
			// yet the result is dropped.
			final String js_callback = mJsCallback;
			if (js_callback == null) {
				return;
			}
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					// args are spliced in raw, so callers must pass valid JavaScript such as
					// true,"p","i".
					mActivity.quickGet(QCastContentViewProxy.class).evaluateJavaScript(js_callback + "(" + args + ")");
				}
			});
		}
	}

	/**
	 * jMoretvVideoParser; the answer is js_callback(success, page_url, info).
	 */
	public static class MoretvParserJs extends PageCallback implements MoretvVideoParser.ParseResultCallback {
		/**
		 * Assigned by the enclosing helper's constructor right after the wrapper is built, before
		 * the wrapper is bound to the page.
		 */
		MoretvVideoParser mParser;

		MoretvParserJs(TvMainActivity activity) {
			super(activity);
		}

		public void setTargetDefinition(String definition) {
			mParser.setTargetDefinition(definition);
		}

		public void parseVideo(String play_url, boolean need_crack, String js_callback) {
			// Stored before parsing starts so a result reported at once still finds it.
			mJsCallback = js_callback;
			mParser.parseVideo(play_url, need_crack);
		}

		/**
		 * header_json is an object of header names to values, e.g. {"User-Agent":"x"}.
		 */
		public String getHttpAgentUrlWithHeader(String m3u8_url, String header_json) {
			HashMap<String, String> header = new HashMap<String, String>();
			try {
				JSONObject json = new JSONObject(header_json);
				Iterator<String> keys = json.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					header.put(key, json.getString(key));
				}
			} catch (Exception e) {
				Log.w(TAG, "getHttpAgentUrlWithHeader(): bad header " + header_json);
			}
			return mParser.getHttpAgentUrlWithHeader(m3u8_url, header);
		}

		@Override
		public void notifyParseResult(boolean is_success, String video_page_url, String video_real_url_info) {
			// JSONObject.quote escapes quotes and backslashes, so true, p, {"a":1} become
			// true,"p","{\"a\":1}".
			answer(is_success + "," + JSONObject.quote(video_page_url) + "," + JSONObject.quote(video_real_url_info));
		}
	}

	/**
	 * jVideoUrlParser; the answer is js_callback(videotype, jsoninfo).
	 */
	public static class VideoUrlParserJs extends PageCallback implements VideoUrlParser.ParseResultCallback {
		VideoUrlParser mParser;

		VideoUrlParserJs(TvMainActivity activity) {
			super(activity);
		}

		public boolean init() {
			return mParser.init();
		}

		public void parseUrl(String url, String js_callback) {
			mJsCallback = js_callback;
			mParser.ParseUrl(url);
		}

		@Override
		public void notifyParseResult(boolean videotype, String jsoninfo) {
			answer(videotype + "," + JSONObject.quote(jsoninfo));
		}
	}

	public CastLinkerHelperCustom(TvMainActivity main_activity) {
		super(main_activity);

		MoretvParserJs moretv_js = new MoretvParserJs(main_activity);
		// The parser reports back to the wrapper, which turns results into page calls.
		moretv_js.mParser = new MoretvVideoParser(main_activity.getActualActivity(), moretv_js);
		putModule(moretv_js.mParser);
		putModule(moretv_js);

		VideoUrlParserJs video_url_js = new VideoUrlParserJs(main_activity);
		video_url_js.mParser = new VideoUrlParser(main_activity.getActualActivity(), video_url_js);
		// The init result is only logged; registration goes ahead whether or not the scripts
		// loaded.
		Log.i(TAG, "VideoUrlParser lua scripts loaded=" + video_url_js.mParser.init());
		putModule(video_url_js.mParser);
		putModule(video_url_js);

		// null until the plug-in jar is installed in luafiles/.
		LetvParser letv_parser = LetvParser.get(main_activity.getActualActivity());
		if (letv_parser != null) {
			putModule(letv_parser);
		}
	}

	@Override
	public void onBrowserReady() {
		QCastContentViewProxy proxy = tv_main_activity_.quickGet(QCastContentViewProxy.class);
		// getModule returns the instances the constructor registered, so this must run after
		// construction.
		proxy.addJavascriptInterfaceNoAnnotation(getModule(MoretvParserJs.class), "jMoretvVideoParser");
		proxy.addJavascriptInterfaceNoAnnotation(getModule(VideoUrlParserJs.class), "jVideoUrlParser");
		LetvParser letv_parser = getModule(LetvParser.class);
		// Bound only when the constructor found and registered the plug-in.
		if (letv_parser != null) {
			proxy.addJavascriptInterfaceNoAnnotation(letv_parser, "jLetvParser");
		}
	}
}
