package cn.seldanix.process_utils;

import android.content.Context;

/**
 * The local part of the release config (homepage, disk cache, landing type, device name), read
 * through ReleaseTvConfig from the same assets file.
 */
public class LocalReleaseTvConfig {
	private static LocalReleaseTvConfig sConfig = null;

	private ReleaseTvConfig mConfig;

	public boolean mUseLocalHomePage;
	/** 0 means unset. */
	public int mMaxDiskCacheSize;

	private LocalReleaseTvConfig(Context context) {
		mConfig = ReleaseTvConfig.getConfig(context);
		mUseLocalHomePage = Boolean.parseBoolean(mConfig.getString("use_local_homepage", "false"));
		try {
			mMaxDiskCacheSize = Integer.parseInt(mConfig.getString("max_disk_cache_size", "0"));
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

	public String getLandingAsType() {
		return mConfig.getString("landing_as_type", "app");
	}

	public String getRealDeviceName() {
		return mConfig.getRealDeviceName();
	}
}
