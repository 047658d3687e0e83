/*
 * Wires browser-side modules into the activity in two phases. onBrowserStarting registers the
 * local script manager, the home page updater built on it, and the runtime, content view and shell
 * manager proxies; onBrowserReady then connects the content view to the script manager and phone
 * IME, exposes navigation to page scripts, and may schedule a delayed home page update.
 * onHomepageReady cancels that pending update, and onAllTabCrashed returns to the home page with a
 * notice.
 */
package org.chromium.caster_receiver_apk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import cn.seldanix.process_utils.LocalReleaseTvConfig;
import cn.seldanix.process_utils.ReleaseTvConfig;
import cn.tvapp88888888.ximalayafm.R;

import com.seldanix.h5runtime.tools.LocalJsManager;

import org.chromium.caster_receiver_apk.SubModule.BrowserPhoneIme;
import org.chromium.caster_receiver_apk.SubModule.FullScreenVideo;
import org.chromium.caster_receiver_apk.SubModule.QHomePageUpdater;
import org.chromium.caster_receiver_apk.SubModule.SystemHelper;
import org.chromium.content.browser.QCastContentViewProxy;
import org.chromium.userlog.UserLog;

public class BrowserHelper extends TvMainActivity.ModulesHelper {
	@SuppressWarnings("unused")
	private static final String TAG = "BrowserHelper";
	private Runnable mUpdateHomepage = null;
	/**
	 * Bound to the main looper, so posted work runs on the UI thread whichever thread calls in.
	 */
	Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

	public BrowserHelper(TvMainActivity main_activity) {
		super(main_activity);
	}
	
	public static void loadEarly(Context context) {

	}
	
	public void onBrowserStarting() {
		putModule(new LocalJsManager(
				tv_main_activity_.getActualActivity(),
				mLocalJsManagerListener
		));
		
		// LocalJsManager must be registered first, because the updater receives it through
		// getModule.
		putModule(new QHomePageUpdater(tv_main_activity_.getActualActivity(),
				tv_main_activity_.getRuntimeProxy(),
				getModule(LocalJsManager.class)));
		
		putModule(tv_main_activity_.getRuntimeProxy());
		putModule(tv_main_activity_.getRuntimeProxy().getContentViewProxy());
		putModule(tv_main_activity_.getRuntimeProxy().getShellManager());
	}
	
	public void onBrowserReady() {
		QCastContentViewProxy content_view_proxy = getModule(QCastContentViewProxy.class);
		getModule(LocalJsManager.class).setContentViewProxy(content_view_proxy);
		
		BrowserPhoneIme browser_phone_ime = new BrowserPhoneIme(tv_main_activity_);
		putModule(browser_phone_ime);
		content_view_proxy.addCoreChangedListener(browser_phone_ime);
		content_view_proxy.addJavascriptInterfaceNoAnnotation(tv_main_activity_.getRuntimeProxy().getNavigation(), "jBrowserNavigationDelegate");

		FullScreenVideo.resetFullVideoViewCreator();

		// Scheduled only when the config asks for a local home page and none is pending; if
		// onHomepageReady arrives within 15 s the update is cancelled, otherwise softwareUpdate
		// runs on the main thread.
		if (mUpdateHomepage == null && LocalReleaseTvConfig.getConfig(tv_main_activity_.getActualActivity()).mUseLocalHomePage) {
			mUpdateHomepage = new Runnable() {
				@Override
				public void run() {
					getModule(QHomePageUpdater.class).softwareUpdate(null, null);
				}
			};
			mMainThreadHandler.postDelayed(mUpdateHomepage, 15 * 1000);
		}
	}

	public void onHomepageReady() {
        Log.i(TAG, "zyl: onHomepageReady");
		QHomePageUpdater updater = getModule(QHomePageUpdater.class);
		updater.onHomepageReady();
		
		if (mUpdateHomepage != null) {
			mMainThreadHandler.removeCallbacks(mUpdateHomepage);
			mUpdateHomepage = null;
		}
	}
	
	public void onAllTabCrashed() {
		Log.e(TAG, "BrowserNavigationDelegate: found all active shell gone, will auto back to home page");
		// Memory is cleared first only on devices whose configured name contains one fixed vendor
		// string, compared in lower case.
		if (ReleaseTvConfig.getConfig(tv_main_activity_.getActualActivity()).getRealDeviceName().toLowerCase().indexOf("xiaomi") >= 0) {
			Log.i(TAG, "BrowserNavigationDelegate: try release memory for homepage be forced closed");
			tv_main_activity_.quickGet(SystemHelper.class).clearMemory();
		}
		// The toast and the navigation touch the UI, so both are posted to the main thread.
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				Context ctx = tv_main_activity_.getActualActivity();
				Toast.makeText(ctx,
						ctx.getResources().getString(R.string.BackToHomepageForCrash),
						Toast.LENGTH_LONG).show();
				tv_main_activity_.getRuntimeProxy().getNavigation().navBackToHomeMainPage();
			}
		});
	}
	
	/////////////////////////////////////////////////////// for LocalJsManager
	private LocalJsManager.StatusListener mLocalJsManagerListener = new LocalJsManager.StatusListener() {
		@Override
		public void onError(String name, String describ1, String describ2) {
			UserLog.packUserLogMessage(
					UserLog.USER_ACTION_MAINPAGE_ERROR,
					0.0f,
					null,
					describ1,
					describ2,
					true
			);
		}
	};
}
