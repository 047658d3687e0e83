package org.chromium.caster_receiver_apk.CustomApp;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.seldanix.process_utils.ReleaseTvConfig;

import java.lang.reflect.Method;

/**
 * Page statistics through the optional Xiaomi statistics SDK, looked up by reflection like the
 * other optional SDKs. It is used only when the SDK is on the class path and the release config
 * names an app id and key (xiaomi_stat_app_id, xiaomi_stat_app_key); otherwise every call does
 * nothing.
 */
public class XiaomiStatistics {
	private static final String TAG = "XiaomiStatistics";
	private static final String SDK_CLASS = "com.xiaomi.mistatistic.sdk.MiStatInterface";

	private static Activity sActivity = null;
	private static Method sRecordPageStart = null;
	private static Method sRecordPageEnd = null;

	public static void initialize(Activity activity) {
		ReleaseTvConfig config = ReleaseTvConfig.getConfig(activity);
		String app_id = config.getString("xiaomi_stat_app_id", "");
		String app_key = config.getString("xiaomi_stat_app_key", "");
		if (app_id.isEmpty() || app_key.isEmpty()) {
			Log.i(TAG, "initialize(): no app id/key configured, disabled");
			return;
		}
		try {
			Class<?> sdk = activity.getClassLoader().loadClass(SDK_CLASS);
			Method init = sdk.getDeclaredMethod("initialize", Context.class, String.class, String.class, String.class);
			init.invoke(null, activity.getApplicationContext(), app_id, app_key, config.getRealDeviceName());
			sRecordPageStart = sdk.getDeclaredMethod("recordPageStart", Activity.class, String.class);
			sRecordPageEnd = sdk.getDeclaredMethod("recordPageEnd");
			sActivity = activity;
			Log.i(TAG, "initialize(): statistics SDK loaded");
		} catch (Exception e) {
			Log.i(TAG, "initialize(): no statistics SDK, disabled");
		}
	}

	public static void recordPageStart() {
		if (sRecordPageStart != null) {
			try {
				sRecordPageStart.invoke(null, sActivity, sActivity.getClass().getSimpleName());
			} catch (Exception e) {
				Log.e(TAG, "recordPageStart() failed: " + e);
			}
		}
	}

	public static void recordPageEnd() {
		if (sRecordPageEnd != null) {
			try {
				sRecordPageEnd.invoke(null);
			} catch (Exception e) {
				Log.e(TAG, "recordPageEnd() failed: " + e);
			}
		}
	}
}
