package org.chromium.caster_receiver_apk.CustomApp;

import org.chromium.caster_receiver_apk.SubModule.AdMasterHelper;
import org.chromium.caster_receiver_apk.SubModule.BaiduLocHelper;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.QCastContentViewProxy;

/**
 * Outside services: the WuKong remote SDK (when present), the location service for the page
 * (JavaScript jBaiduLocHelper) and the ad exposure/click reports (JavaScript jAdMasterHelper).
 */
public class ThirdPartyHelperCustom extends TvMainActivity.ModulesHelper {

	/**
	 * The page's handle on AdMasterHelper's static reports.
	 */
	public static class AdMasterReports {
		public void sendExposeMsg(String expose_url) {
			AdMasterHelper.sendExposeMsg(expose_url);
		}

		public void sendClickMsg(String click_url) {
			AdMasterHelper.sendClickMsg(click_url);
		}
	}

	public static void loadEarly(TvMainActivity main_activity) {
	}

	public ThirdPartyHelperCustom(TvMainActivity main_activity) {
		super(main_activity);
		putModule(new WuKongHelper(main_activity));
		putModule(new BaiduLocHelper(main_activity));
		putModule(new AdMasterReports());
	}

	@Override
	public void onBrowserReady() {
		QCastContentViewProxy proxy = tv_main_activity_.quickGet(QCastContentViewProxy.class);
		BaiduLocHelper baidu_loc = getModule(BaiduLocHelper.class);
		baidu_loc.setContentViewProxy(proxy);
		proxy.addJavascriptInterfaceNoAnnotation(baidu_loc, "jBaiduLocHelper");
		proxy.addJavascriptInterfaceNoAnnotation(getModule(AdMasterReports.class), "jAdMasterHelper");
	}
}
