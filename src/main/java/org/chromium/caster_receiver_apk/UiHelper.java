package org.chromium.caster_receiver_apk;

import android.content.DialogInterface;
import android.util.Log;

import cn.seldanix.custom_dialog.CustomDialog;
import cn.tvapp88888888.ximalayafm.R;

import org.chromium.caster_receiver_apk.SubModule.CircleAnimView;
import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;
import org.chromium.caster_receiver_apk.SubModule.StartupScreenControl;
import org.chromium.content.browser.QCastContentViewProxy;

/**
 * The UI modules: the startup cover (shown at once, closed when the homepage is ready, then its
 * schedule is synced with the server), the network status watcher (kept under the key
 * NetworkStatusUi.class so a subclass can replace it), the page's buffering circle (JavaScript
 * jCircleAnimView) and the exit dialog.
 */
public class UiHelper extends TvMainActivity.ModulesHelper {
	private static final String TAG = "UiHelper";

	public static void loadEarly(TvMainActivity main_activity) {
	}

	public UiHelper(TvMainActivity main_activity) {
		super(main_activity);

		StartupScreenControl startup_screen = new StartupScreenControl(main_activity);
		putModule(startup_screen);
		startup_screen.init();

		putModule(NetworkStatusUi.class, new NetworkStatusUi(main_activity));
		putModule(new CircleAnimView(main_activity));
	}

	@Override
	public void onBrowserStarting() {
		// Only the watcher registered by now (a subclass may have replaced the base one) watches.
		getModule(NetworkStatusUi.class).startMonitor();
	}

	@Override
	public void onBrowserReady() {
		QCastContentViewProxy proxy = tv_main_activity_.quickGet(QCastContentViewProxy.class);
		proxy.addJavascriptInterfaceNoAnnotation(getModule(CircleAnimView.class), "jCircleAnimView");
	}

	@Override
	public void onHomepageReady() {
		getModule(NetworkStatusUi.class).onHomepageReady();
		StartupScreenControl startup_screen = getModule(StartupScreenControl.class);
		startup_screen.startupMainpageLoadDone();
		startup_screen.checkStartupImageWithServer();
	}

	/**
	 * Asks before leaving the app; OK exits, Cancel only closes the dialog.
	 */
	protected void showExitDialog() {
		Log.i(TAG, "showExitDialog()");
		CustomDialog dialog = new CustomDialog.Builder(tv_main_activity_.getActualActivity())
				.setTitle(null)
				.setMessage(tv_main_activity_.getResources().getString(R.string.EXIT_TV_BACKGROUND_DOWNLOAD_MESSAGE)
						+ tv_main_activity_.getActualActivity().getApplicationInfo().loadLabel(
								tv_main_activity_.getActualActivity().getPackageManager()) + "?")
				.setPositiveButton(tv_main_activity_.getResources().getString(R.string.EXIT_TV_BACKGROUND_DOWNLOAD_POSITIVE_BUTTON),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								tv_main_activity_.prepareToExit();
							}
						})
				.setNegativeButton(tv_main_activity_.getResources().getString(R.string.EXIT_TV_BACKGROUND_DOWNLOAD_NEGATIVE_BUTTON), null)
				.create();
		dialog.show();
	}
}
