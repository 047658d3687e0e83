package org.chromium.caster_receiver_apk.InputModule;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.seldanix.h5runtime.BrowserNavigationDelegate;
import com.seldanix.h5runtime.ModuleHub;
import com.seldanix.h5runtime.PageTab;
import com.seldanix.h5runtime.PageTabsManager;
import com.seldanix.h5runtime.input_module.RuntimeMouse;

import org.chromium.caster_receiver_apk.CustomApp.MenuLayoutView;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.QCastContentViewProxy;
import org.json.JSONObject;

/**
 * The app's part of the remote-control keys, called by RootFrameLayout around the browser.
 * Before the browser: BACK closes the menu, else goes back in the tab, else reports the root
 * (exit dialog); MENU shows or hides the menu. Both act on key up. While a dialog shows, every key
 * is left to the dialog. After the browser (keys the page did not take): on a tab whose settings
 * do not disable the mouse, the arrows move the pointer and OK/ENTER clicks, unless the menu or a
 * dialog shows.
 */
public class KeyboardDispatcher {
	private static final String TAG = "KeyboardDispatcher";
	private static final int MOUSE_STEP_PX = 20;

	private TvMainActivity mTvMainActivity;

	public KeyboardDispatcher(TvMainActivity main_activity) {
		mTvMainActivity = main_activity;
	}

	public boolean dispatchKeyEventBeforeBrowser(KeyEvent event) {
		if (isDialogShowing()) {
			return false;
		}
		boolean key_up = event.getAction() == KeyEvent.ACTION_UP;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			if (key_up) {
				onBack();
			}
			return true;
		case KeyEvent.KEYCODE_MENU:
			if (key_up) {
				MenuLayoutView menu = mTvMainActivity.quickGet(MenuLayoutView.class);
				if (menu != null) {
					menu.toggleMenu();
				}
			}
			return true;
		default:
			return false;
		}
	}

	public boolean dispatchKeyEventAfterBrowser(KeyEvent event) {
		MenuLayoutView menu = mTvMainActivity.quickGet(MenuLayoutView.class);
		if (isDialogShowing() || (menu != null && menu.isShowing()) || !isMouseAllowed()) {
			return false;
		}
		RuntimeMouse mouse = moduleHub().quickGet(RuntimeMouse.class);
		if (mouse == null) {
			return false;
		}
		boolean key_down = event.getAction() == KeyEvent.ACTION_DOWN;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (key_down) mouse.move(-MOUSE_STEP_PX, 0);
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (key_down) mouse.move(MOUSE_STEP_PX, 0);
			return true;
		case KeyEvent.KEYCODE_DPAD_UP:
			if (key_down) mouse.move(0, -MOUSE_STEP_PX);
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (key_down) mouse.move(0, MOUSE_STEP_PX);
			return true;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			if (event.getAction() == KeyEvent.ACTION_UP) mouse.click();
			return true;
		default:
			return false;
		}
	}

	private void onBack() {
		MenuLayoutView menu = mTvMainActivity.quickGet(MenuLayoutView.class);
		if (menu != null && menu.isShowing()) {
			menu.hideMenu();
			return;
		}
		BrowserNavigationDelegate navigation = mTvMainActivity.getRuntimeProxy().getNavigation();
		if (navigation.navCanGoBack()) {
			navigation.navGoBack();
			return;
		}
		// The home tab: its own history first, then its root.
		QCastContentViewProxy proxy = mTvMainActivity.quickGet(QCastContentViewProxy.class);
		if (proxy != null && proxy.canGoBack()) {
			proxy.goBack();
		} else {
			Log.i(TAG, "onBack(): at the root page");
			mTvMainActivity.getRuntimeProxy().onBackingOnRoot();
		}
	}

	private boolean isDialogShowing() {
		ViewGroup layer = (ViewGroup) mTvMainActivity.findViewById(cn.seldanix.base.R.id.custom_dialog_layer);
		// A hidden dialog (CustomDialog.hide) keeps its place in the layer but takes no keys.
		return layer != null && layer.getVisibility() == View.VISIBLE && layer.getChildCount() > 0
				&& layer.getChildAt(0).getVisibility() == View.VISIBLE;
	}

	/**
	 * The active tab's settings JSON decides; a tab without settings allows the mouse.
	 */
	private boolean isMouseAllowed() {
		PageTabsManager tabs = moduleHub().quickGet(PageTabsManager.class);
		PageTab tab = tabs != null ? tabs.getActivePageTab() : null;
		if (tab == null) {
			return false;
		}
		String settings = tab.getSettings();
		if (settings == null || settings.isEmpty()) {
			return true;
		}
		try {
			return !new JSONObject(settings).optBoolean("disable_mouse_mode", false);
		} catch (Exception e) {
			Log.w(TAG, "isMouseAllowed(): bad tab settings " + settings);
			return true;
		}
	}

	private ModuleHub moduleHub() {
		return mTvMainActivity.getRuntimeProxy().getModuleHub();
	}
}
