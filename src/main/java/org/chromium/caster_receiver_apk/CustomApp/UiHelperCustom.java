/*
 * Customizes the base UI helper for this app. Construction registers a custom network status
 * module, and browser readiness builds the menu overlay before the base handling runs. The exit
 * request is replaced by a choice. If the launching intent carries a start-from extra and the
 * JavaScript bridge is available, the app pauses itself. Otherwise a confirmation dialog is shown,
 * and its positive button calls the activity's exit preparation. mExitingDialog keeps the last
 * dialog so a repeated request can replace it.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import cn.seldanix.custom_dialog.CustomDialog;
import cn.seldanix.process_utils.SystemInfo;
import cn.tvapp88888888.ximalayafm.R;

import org.chromium.caster_receiver_apk.SubModule.ContentShellJavascriptBridge;
import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.caster_receiver_apk.UiHelper;

public class UiHelperCustom extends UiHelper {
	private final static String TAG = "UiHelperCustom";
	
	private CustomDialog mExitingDialog = null;
	
	public static void loadEarly(TvMainActivity main_activity) {
		UiHelper.loadEarly(main_activity);
	}
	
	public UiHelperCustom(TvMainActivity main_activity) {
		super(main_activity);
		putModule(NetworkStatusUi.class, new NetworkStatusUiCustom(tv_main_activity_));
	}
	
	@Override
	public void onBrowserReady() {
		// The menu view is inflated and registered as a module before the base helper's
		// browser-ready handling is called.
		setupMenuLayout();
		super.onBrowserReady();
	}
	
	@Override
	protected void showExitDialog() {
		// When started from another app, pause instead of showing the exit dialog
		String start_from = tv_main_activity_.getActualActivity().getIntent().getStringExtra("extra.seldanix.start_from");
		// Without the extra, or when the bridge module is not registered, control falls through to
		// the normal confirmation dialog.
		if(start_from != null){
			ContentShellJavascriptBridge jsbridge = tv_main_activity_.quickGet(ContentShellJavascriptBridge.class);
			if (jsbridge != null) {
				Log.w(TAG, "SeldaNix is started from " + start_from + ", pause self");
				jsbridge.pauseSelf();
				return;
			}
		}
		
		OnClickListener pos_listener = new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				tv_main_activity_.prepareToExit();
			}
		};
			
		OnClickListener neg_listener = new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		
		// Dismissing any earlier dialog keeps at most one exit dialog on screen when the exit
		// request repeats.
		if (mExitingDialog != null) {
			mExitingDialog.dismiss();
		}
		
		PackageManager pm = tv_main_activity_.getActualActivity().getPackageManager();
		// Starts empty so that a failed label lookup still yields a message, ending with just "?"
		// instead of the app name.
		CharSequence label = "";
		try {
			label = pm.getApplicationLabel(pm.getApplicationInfo(tv_main_activity_.getPackageName(), 0));
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		String app_name = label.toString();
		if (app_name == null) {
			app_name = "";
		}
		
		CustomDialog.Builder builder = new CustomDialog.Builder(tv_main_activity_.getActualActivity())
				.setTitle(null)
				.setMessage(tv_main_activity_.getResources().getString(R.string.EXIT_TV_BACKGROUND_DOWNLOAD_MESSAGE) + app_name + "?")
    			.setPositiveButton(tv_main_activity_.getResources().getString(R.string.EXIT_TV_BACKGROUND_DOWNLOAD_POSITIVE_BUTTON), pos_listener)
    			.setNegativeButton(tv_main_activity_.getResources().getString(R.string.EXIT_TV_BACKGROUND_DOWNLOAD_NEGATIVE_BUTTON), neg_listener);

		// The dialog must be shown before its positive button is fetched and focused.
		mExitingDialog = builder.create();
		mExitingDialog.show();
		Button positive = mExitingDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// Gives the confirm button initial focus, so pressing select right away proceeds to exit.
		positive.requestFocus();
	}
	
	private void setupMenuLayout() {
		// 菜单层
		LayoutInflater inflater = (LayoutInflater) tv_main_activity_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, then added to the runtime's mid layer, filling it in both
		// directions.
		FrameLayout menu_layout_container = (FrameLayout) inflater.inflate(R.layout.menu_container, null);
		tv_main_activity_.getRuntimeProxy().getMidLayer().addView(menu_layout_container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		SystemInfo.ScreenInfo screen_info = SystemInfo.getScreenInfo();
		Log.e(TAG, "setupMenuLayout(): screen_info is null");
		int screen_width = screen_info.ScreenWidth;
		int screen_height = screen_info.ScreenHeight;
		float dpi_scale = screen_info.DpiScale;
		Log.d(TAG, "setupMenuLayout(): screenwidth="+screen_width + ", dpi="+dpi_scale);
		
		MenuLayoutView menu_view;
		// Width divided by the float scale gives a float. For example, 3840 / 2.0 = 1920 > 1900
		// picks the hdpi layout, and so does 1920 / 1.0. 1280 / 1.0 = 1280 picks the regular
		// layout.
		if (screen_width / dpi_scale > 1900) { // high screen
			menu_view = (MenuLayoutView) inflater.inflate(R.layout.menu_hdpi_layout, null);
		} else {
			menu_view = (MenuLayoutView) inflater.inflate(R.layout.menu_layout, null);
		}
		menu_layout_container.addView(menu_view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The menu is registered as a module before initial() runs, so it is already registered
		// while initializing.
		putModule(menu_view);

		menu_view.initial(tv_main_activity_);
	}
}
