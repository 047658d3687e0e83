// Stand-in for the ad-report service's AdmasterSdk (an outside SDK), which AdMasterHelper finds by
// reflection. It sends nothing: each expose or click report it is given is only logged.
package com.admaster.sdk.api;

import android.content.Context;
import android.util.Log;

public class AdmasterSdk {
	private static final String TAG = "AdmasterSdk";

	public static void init(Context context, String config_url) {
	}

	public static void setLogState(boolean on) {
	}

	public static void onExpose(String url) {
		Log.i(TAG, "expose report: " + url);
	}

	public static void onClick(String url) {
		Log.i(TAG, "click report: " + url);
	}

	public static void terminateSDK() {
	}
}
