// Stand-in for the analytics service's MobclickAgent (an outside SDK). It does nothing: no
// statistics are collected or sent.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
