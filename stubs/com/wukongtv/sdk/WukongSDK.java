// Stand-in for the phone remote-control service's WukongSDK (an outside SDK), which WuKongHelper
// starts by reflection. It starts nothing: it logs the display name it was started with.
package com.wukongtv.sdk;

import android.content.Context;
import android.util.Log;

public class WukongSDK {
	public static void start(Context context, String display_name) {
		Log.i("WukongSDK", "started as " + display_name);
	}
}
