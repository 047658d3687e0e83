package cn.seldanix.process_utils;

import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Device and screen facts that need no Context. The screen info is taken from the system's
 * display metrics.
 */
public class SystemInfo {
	private static final String TAG = "SystemInfo";

	public static class ScreenInfo {
		/** false until the screen size is known; the other fields are 0 then. */
		public boolean isReady = false;
		public int ScreenWidth = 0;
		public int ScreenHeight = 0;
		/** density: pixels per dp */
		public float DpiScale = 0;
		/** scaled density: pixels per sp, the text size divisor */
		public float SpScale = 0;
	}

	private static ScreenInfo sScreenInfo = new ScreenInfo();

	/**
	 * Manufacturer and model, e.g. "TCL L48F3600A"; never null.
	 */
	public static String getSystemDeviceName() {
		String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
		String model = Build.MODEL == null ? "" : Build.MODEL;
		return (manufacturer + " " + model).trim();
	}

	/**
	 * Never null: until the display size is known, isReady is false.
	 */
	public static synchronized ScreenInfo getScreenInfo() {
		if (!sScreenInfo.isReady) {
			DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
			if (dm != null && dm.widthPixels > 0 && dm.heightPixels > 0) {
				ScreenInfo info = new ScreenInfo();
				info.ScreenWidth = dm.widthPixels;
				info.ScreenHeight = dm.heightPixels;
				info.DpiScale = dm.density;
				info.SpScale = dm.scaledDensity;
				info.isReady = true;
				sScreenInfo = info;
			}
		}
		return sScreenInfo;
	}
}
