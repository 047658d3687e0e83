package cn.seldanix.process_utils;

import android.content.Context;

import java.util.Properties;

/**
 * The local part of the release config (homepage, disk cache, landing type, device name), read
 * from the same assets file as ReleaseTvConfig.
 */
public class LocalReleaseTvConfig {
	private static LocalReleaseTvConfig sConfig = null;

	private Properties mProps;

	public boolean mUseLocalHomePage;
	/** 0 means unset. */
	public int mMaxDiskCacheSize;

	private LocalReleaseTvConfig(Context context) {
		mProps = ReleaseTvConfig.loadProperties(context);
		mUseLocalHomePage = Boolean.parseBoolean(getString("use_local_homepage", "false"));
		try {
			mMaxDiskCacheSize = Integer.parseInt(getString("max_disk_cache_size", "0"));
		} catch (NumberFormatException e) {
			mMaxDiskCacheSize = 0;
		}
	}

	public static synchronized LocalReleaseTvConfig getConfig(Context context) {
		if (sConfig == null) {
			sConfig = new LocalReleaseTvConfig(context);
		}
		return sConfig;
	}

	public String getString(String key, String defValue) {
		String value = mProps.getProperty(key);
		return value == null ? defValue : value.trim();
	}

	public String getLandingAsType() {
		return getString("landing_as_type", "app");
	}

	public String getRealDeviceName() {
		String name = getString("real_device_name", "");
		return name.length() > 0 ? name : SystemInfo.getSystemDeviceName();
	}
}
