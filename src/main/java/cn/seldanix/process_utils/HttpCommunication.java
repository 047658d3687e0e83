/*
 * Fetches a URL's body as text, with caching turned off both on the connection and through request
 * headers, then decodes the bytes with the charset named in Content-Type.
 * getFileStringFromServerNoCache does the request and the read, and charsetOf picks the charset,
 * falling back to UTF-8.
 */
package cn.seldanix.process_utils;

import android.util.Log;

import cn.seldanix.dyload_common.base_utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP text fetches; never call them on the main thread.
 */
public class HttpCommunication {
	private static final String TAG = "HttpCommunication";
	private static final int TIMEOUT_MS = 10000;

	/**
	 * GETs the body of url as text, past every cache. Throws on a network error or a status other
	 * than 200.
	 */
	public static String getFileStringFromServerNoCache(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setUseCaches(false);
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestProperty("Cache-Control", "no-cache");
			conn.setRequestProperty("Pragma", "no-cache");
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + status + " for " + url);
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				FileUtils.copyStream(is, out);
			} finally {
				is.close();
			}
			// An unsupported charset name makes toString throw UnsupportedEncodingException, which
			// reaches the caller as an IOException.
			String body = out.toString(charsetOf(conn.getContentType()));
			Log.d(TAG, "getFileStringFromServerNoCache(): " + url + " gave " + body.length() + " chars");
			return body;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Splits on semicolons and returns the first parameter whose name matches charset in any case,
	 * with quotes removed; e.g. text/html; Charset="GBK" gives GBK.
	 */
	private static String charsetOf(String content_type) {
		if (content_type != null) {
			for (String part : content_type.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					return part.substring(8).replace("\"", "").trim();
				}
			}
		}
		return "UTF-8";
	}
}
