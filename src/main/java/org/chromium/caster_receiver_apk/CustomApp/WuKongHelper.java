/*
 * Starts an optional SDK once, at construction, through reflection. It records whether the start
 * call returned normally, and IsActive reports that flag.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import android.content.Context;
import android.util.Log;

import cn.tvapp88888888.ximalayafm.R;

import java.lang.reflect.Method;

import org.chromium.caster_receiver_apk.TvMainActivity;

public class WuKongHelper {
	private final static String TAG = "WuKongHelper";
	private boolean mIsLoaded = false;
	private TvMainActivity mTvMainActivity = null;  
	private Context mContext = null;

	public WuKongHelper(TvMainActivity activity) {
		mTvMainActivity = activity;
		mContext = mTvMainActivity.getActualActivity();
		loadWuKong();
	}

	public boolean IsActive() {
		return mIsLoaded;
	}

	// The SDK is optional, so it is looked up and started by reflection
	private void loadWuKong() {
		// The app's own class loader resolves the SDK class, so it is found only when bundled with
		// this package.
		ClassLoader self_class_loader = mContext.getClassLoader();
		try {
			String display_name = mContext.getResources().getString(R.string.WuKong_DisplayName);
			Class<?> wukong_class = self_class_loader.loadClass("com.wukongtv.sdk.WukongSDK");
			Method func_start = wukong_class.getDeclaredMethod("start", Context.class, String.class);
			// The start method is static, so the receiver is null. It is passed the activity
			// context and a display name taken from resources.
			func_start.invoke(null, mContext, display_name);

			// Set only after invoke returns. Any exception, such as a missing class or method or a
			// failure inside start, leaves it false.
			mIsLoaded = true;

			Log.i(TAG, "onCreate(): load wukong class success");
		} catch (Exception e) {
			Log.e(TAG, "No contains wukong lib, disable it");
		}
	}
}
