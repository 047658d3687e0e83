/*
 * Registers the base modules: image resources, the device UUID and a user logger at construction,
 * then an IME visibility sensor once the browser is starting, and finally exposes the device UUID
 * object to page scripts as jDeviceUuid once the browser is ready.
 */
package org.chromium.caster_receiver_apk;

import android.content.Context;

import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.DeviceUuidFactory;
import cn.seldanix.process_utils.ImageResourceManager;
import cn.seldanix.process_utils.LocalReleaseTvConfig;
import cn.tvapp88888888.ximalayafm.R;

import org.chromium.caster_receiver_apk.SubModule.NativeImeVisibleSensor;
import org.chromium.content.browser.QCastContentViewProxy;
import org.chromium.userlog.UserLog;

public class BaseHelper extends TvMainActivity.ModulesHelper {
	@SuppressWarnings("unused")
	private static final String TAG = "BaseHelper";
	public BaseHelper(TvMainActivity main_activity) {
		super(main_activity);

		putModule(ImageResourceManager.getInstance());
		putModule(new DeviceUuidFactory(main_activity.getActualActivity()));
		
		// The logger type becomes launcher when the configured landing type contains launcher, and
		// stays app otherwise.
		int logger_type = UserLog.LOGGER_TYPE_APP;
		if (LocalReleaseTvConfig.getConfig(main_activity.getActualActivity()).getLandingAsType().contains("launcher")) {
			logger_type = UserLog.LOGGER_TYPE_LAUNCHER;
		}
		// DeviceUuidFactory must be registered above, because the logger's UUID is read back
		// through getModule.
		putModule(new UserLog(tv_main_activity_.getActualActivity(),
				LocalReleaseTvConfig.getConfig(tv_main_activity_.getActualActivity()).getRealDeviceName(),
				0,
				getModule(DeviceUuidFactory.class).getDeviceUuid(),
				CurrentAppVersion.getVerName(tv_main_activity_.getActualActivity()),
				logger_type));
	}
	public static void loadEarly(Context context) {

	}
	
	public void onBrowserStarting() {
		putModule(new NativeImeVisibleSensor(tv_main_activity_.findViewById(R.id.content_view_container)));
	}
	
	public void onBrowserReady() {
		tv_main_activity_.quickGet(QCastContentViewProxy.class).addJavascriptInterfaceNoAnnotation(
				getModule(DeviceUuidFactory.class),
				"jDeviceUuid");
	}
}
