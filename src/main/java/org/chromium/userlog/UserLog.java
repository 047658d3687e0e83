/*
 * Collects user action messages in a pending JSON array held by the most recently built UserLog
 * and posts them in batches from one daemon sender thread. The static packUserLogMessage reads
 * that instance under the class lock and hands off to pack, which appends under the instance lock.
 * Only when a send is asked for does pack take the whole pending array, so the sender thread owns
 * that batch alone. send wraps the batch with the device fields given to the constructor and posts
 * it.
 */
package org.chromium.userlog;

import android.content.Context;
import android.util.Log;

import cn.seldanix.process_utils.ReleaseTvConfig;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user log. Messages are packed with packUserLogMessage and sent as JSON, by HTTP POST off
 * the main thread, to the user log server of the release config (user_log_url). A failed send is
 * logged and its messages dropped.
 */
public class UserLog {
	private static final String TAG = "UserLog";
	/**
	 * Used for both connecting and reading, so one send can hold the sender thread for about 10 s
	 * to connect plus up to 10 s per read wait, and later batches queue behind it.
	 */
	private static final int TIMEOUT_MS = 10000;

	/**
	 * Sent as logger_type; the constructor takes any int, so these values are not checked.
	 */
	public static final int LOGGER_TYPE_APP = 0;
	public static final int LOGGER_TYPE_LAUNCHER = 1;

	// 69 is taken by the startup image display (StartupScreenControl), so no constant uses it.
	public static final int USER_ACTION_AUTOUPDATE_ERROR = 10;
	public static final int USER_ACTION_SILENT_INSTALL = 11;
	public static final int USER_ACTION_START_NEW_TAB = 12;
	public static final int USER_ACTION_STARTUP_TIMESTAMP = 13;
	public static final int USER_ACTION_MAINPAGE_ERROR = 14;
	public static final int USER_ACTION_MORETV = 15;
	public static final int USER_ACTION_APK_DOWNLOAD = 16;

	/**
	 * Each construction replaces it. Writes and reads take the UserLog.class lock, and the
	 * constructor sets its fields before that lock, so a thread that sees the instance also sees
	 * those fields set.
	 */
	private static UserLog sInstance = null;

	/**
	 * One thread sends the batches one at a time, in the order they were queued. As a daemon, it
	 * does not keep the process alive while a send is pending.
	 */
	private static final ExecutorService sSender = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "UserLogSender");
			thread.setDaemon(true);
			return thread;
		}
	});

	private Context mContext;
	private String mDeviceName;
	private int mCategory;
	private String mDeviceUuid;
	private String mAppVerName;
	private int mLoggerType;
	/** messages packed but not sent yet */
	private JSONArray mPending = new JSONArray();

	public UserLog(Context context, String deviceName, int category, String deviceUuid, String appVerName, int loggerType) {
		// The application context is kept rather than the one passed in, so a log built from an
		// activity does not hold that activity.
		mContext = context.getApplicationContext();
		mDeviceName = deviceName;
		mCategory = category;
		mDeviceUuid = deviceUuid;
		mAppVerName = appVerName;
		mLoggerType = loggerType;
		synchronized (UserLog.class) {
			sInstance = this;
		}
	}

	/**
	 * Adds one message; sendNow sends it with any held before. Without a UserLog made yet the
	 * message is dropped.
	 */
	public static void packUserLogMessage(int action, float value, String s1, String s2, String s3, boolean sendNow) {
		UserLog log;
		synchronized (UserLog.class) {
			log = sInstance;
		}
		if (log == null) {
			Log.w(TAG, "packUserLogMessage(): no UserLog yet, action " + action + " dropped");
			return;
		}
		log.pack(action, value, s1, s2, s3, sendNow);
	}

	private void pack(int action, float value, String s1, String s2, String s3, boolean send_now) {
		final JSONArray messages;
		try {
			JSONObject message = new JSONObject();
			message.put("action", action);
			// A NaN or infinite value makes put throw JSONException, and the catch below then
			// drops the message.
			message.put("value", value);
			// org.json removes a key that is put with null, so null texts become empty strings and
			// every message keeps all three keys.
			message.put("s1", s1 == null ? "" : s1);
			message.put("s2", s2 == null ? "" : s2);
			message.put("s3", s3 == null ? "" : s3);
			message.put("time", System.currentTimeMillis());
			// Example: pack(a,false), pack(b,false), pack(c,true) leads to one POST with [a,b,c].
			// mPending starts empty again, so later messages go to a new array while the sender
			// reads the old one.
			synchronized (this) {
				mPending.put(message);
				if (!send_now) {
					return;
				}
				messages = mPending;
				mPending = new JSONArray();
			}
		} catch (JSONException e) {
			Log.e(TAG, "pack(): " + e);
			return;
		}
		sSender.execute(new Runnable() {
			@Override
			public void run() {
				send(messages);
			}
		});
	}

	private void send(JSONArray messages) {
		// The URL is read from the release config on each send, so a changed config takes effect
		// with the next batch.
		String url = ReleaseTvConfig.getConfig(mContext).mUserLogUrl;
		HttpURLConnection conn = null;
		try {
			JSONObject body = new JSONObject();
			body.put("device_name", mDeviceName);
			body.put("device_uuid", mDeviceUuid);
			body.put("app_version", mAppVerName);
			body.put("logger_type", mLoggerType);
			body.put("category", mCategory);
			body.put("messages", messages);
			byte[] data = body.toString().getBytes("UTF-8");

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			// The length is the count of UTF-8 bytes, not of characters, so Content-Length matches
			// the body even for non-ASCII texts.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			int status = conn.getResponseCode();
			// Any 2xx counts as success: 204 gives 2, while 302 gives 3 and is logged as a drop.
			if (status / 100 != 2) {
				Log.w(TAG, "send(): server answered " + status + ", " + messages.length() + " messages dropped");
			}
		} catch (Exception e) {
			// A failed batch is not put back into mPending.
			Log.w(TAG, "send(): to " + url + " failed, " + messages.length() + " messages dropped: " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
