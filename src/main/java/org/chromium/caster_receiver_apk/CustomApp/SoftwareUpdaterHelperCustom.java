package org.chromium.caster_receiver_apk.CustomApp;

import com.seldanix.service_client.SeldaNixTvBridgeClient;

import org.chromium.caster_receiver_apk.SubModule.AutoUpdateTv;
import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * The app's own updates: one automatic check once the homepage is ready (slow background
 * download), and a manual check from the menu.
 */
public class SoftwareUpdaterHelperCustom extends TvMainActivity.ModulesHelper {
	public SoftwareUpdaterHelperCustom(TvMainActivity main_activity) {
		super(main_activity);
		putModule(new AutoUpdateTv(main_activity, new SeldaNixTvBridgeClient(main_activity.getActualActivity())));
	}

	@Override
	public void onHomepageReady() {
		getModule(AutoUpdateTv.class).checkUpdateWhileNetworkConnected(false, false);
	}

	public void checkUpdateManually() {
		getModule(AutoUpdateTv.class).checkUpdateWhileNetworkConnected(false, true);
	}
}
