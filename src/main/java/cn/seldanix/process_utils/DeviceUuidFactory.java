package cn.seldanix.process_utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * A device ID kept across starts in the prefs file "device_id". The first start takes it from
 * ANDROID_ID, or a random UUID where that is missing or the value many old devices share.
 * Page JavaScript reaches it as jDeviceUuid.
 */
public class DeviceUuidFactory {
	private static final String TAG = "DeviceUuidFactory";
	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";
	private static final String SHARED_ANDROID_ID = "9774d56d682e549c";

	private UUID mUuid = null;

	public DeviceUuidFactory(Context context) {
		synchronized (DeviceUuidFactory.class) {
			SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			String id = prefs.getString(PREFS_DEVICE_ID, null);
			if (id != null) {
				try {
					mUuid = UUID.fromString(id);
					return;
				} catch (IllegalArgumentException e) {
					Log.w(TAG, "stored device id is malformed: " + id);
				}
			}
			String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (android_id != null && android_id.length() > 0 && !SHARED_ANDROID_ID.equals(android_id)) {
				mUuid = UUID.nameUUIDFromBytes(android_id.getBytes(Charset.forName("UTF-8")));
			} else {
				mUuid = UUID.randomUUID();
			}
			prefs.edit().putString(PREFS_DEVICE_ID, mUuid.toString()).commit();
		}
	}

	public String getDeviceUuid() {
		return mUuid.toString();
	}
}
