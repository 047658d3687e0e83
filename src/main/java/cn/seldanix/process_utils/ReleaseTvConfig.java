package cn.seldanix.process_utils;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

/**
 * The release config, read once from the assets file release_tv_config.properties. Every server
 * address the code does not fix itself is read from there.
 */
public class ReleaseTvConfig {
	private static final String TAG = "ReleaseTvConfig";
	static final String CONFIG_FILE = "release_tv_config.properties";

	private static ReleaseTvConfig sConfig = null;

	private Properties mProps;

	public String mProductGroup;
	public boolean mDownloadEnable;
	public boolean mDisableDiffUpgrade;
	public String mApkUpdateVersionInfoUrl;
	public String mDiffUpdateListUrl;
	public String mUserLogUrl;
	public String mHomepageUrl;
	public String mHomepagePackageUrl;
	public String mLuaScriptUpdateHost;
	public String mPptvParseUrl;

	private ReleaseTvConfig(Context context) {
		mProps = loadProperties(context);
		mProductGroup = getString("product_group", "seldanix");
		mDownloadEnable = Boolean.parseBoolean(getString("download_enable", "true"));
		mDisableDiffUpgrade = Boolean.parseBoolean(getString("disable_diff_upgrade", "false"));
		mApkUpdateVersionInfoUrl = getString("apk_update_version_info_url", "");
		mDiffUpdateListUrl = getString("diff_update_list_url", "");
		mUserLogUrl = getString("user_log_url", "");
		mHomepageUrl = getString("homepage_url", "");
		mHomepagePackageUrl = getString("homepage_package_url", "");
		mLuaScriptUpdateHost = getString("lua_script_update_host", "");
		mPptvParseUrl = getString("pptv_parse_url", "");
	}

	/**
	 * context may be null once the config is loaded; before that a null context is taken as the
	 * running application.
	 */
	public static synchronized ReleaseTvConfig getConfig(Context context) {
		if (sConfig == null) {
			if (context == null) {
				context = NetConnectionHelper.getApplicationContext();
			}
			ReleaseTvConfig config = new ReleaseTvConfig(context);
			if (context == null) {
				// nothing read: the defaults, not kept
				return config;
			}
			sConfig = config;
		}
		return sConfig;
	}

	/**
	 * The raw value of a key in the config file, or defValue when the key is absent.
	 */
	public String getString(String key, String defValue) {
		String value = mProps.getProperty(key);
		return value == null ? defValue : value.trim();
	}

	/**
	 * The configured device name, or the system's when the file leaves it empty.
	 */
	public String getRealDeviceName() {
		String name = getString("real_device_name", "");
		return name.length() > 0 ? name : SystemInfo.getSystemDeviceName();
	}

	/**
	 * A missing or unreadable file gives empty properties, so every key takes its default.
	 */
	static Properties loadProperties(Context context) {
		Properties props = new Properties();
		InputStream is = null;
		try {
			if (context == null) {
				return props;
			}
			is = context.getApplicationContext().getAssets().open(CONFIG_FILE);
			props.load(is);
		} catch (Exception e) {
			Log.e(TAG, "can't read " + CONFIG_FILE + ": " + e);
		} finally {
			if (is != null) {
				try { is.close(); } catch (Exception e) { }
			}
		}
		return props;
	}
}
