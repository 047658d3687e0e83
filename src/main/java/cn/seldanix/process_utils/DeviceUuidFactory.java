package cn.seldanix.process_utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * A device ID kept across starts in the prefs file "device_id". The first start takes it from
 * ANDROID_ID, or a random UUID where that is missing.
 * Page JavaScript reaches it as jDeviceUuid.
 */
public class DeviceUuidFactory {
	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";

	private UUID mUuid = null;

	public DeviceUuidFactory(Context context) {
		synchronized (DeviceUuidFactory.class) {
			SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			String id = prefs.getString(PREFS_DEVICE_ID, null);
			if (id != null) {
				mUuid = UUID.fromString(id);
				return;
			}
			String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (android_id != null && android_id.length() > 0) {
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
