package org.chromium.caster_receiver_apk.CustomApp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import cn.tvapp88888888.ximalayafm.R;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * The menu the MENU key shows over the page (layouts menu_layout / menu_hdpi_layout). Its items
 * are reached with the arrows and chosen with OK; choosing one closes the menu. Item: check for an
 * app update now.
 */
public class MenuLayoutView extends FrameLayout {
	private TvMainActivity mTvMainActivity = null;

	public MenuLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initial(TvMainActivity main_activity) {
		mTvMainActivity = main_activity;
		setVisibility(View.GONE);
		findViewById(R.id.menu_item_update_check).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMenu();
				((SoftwareUpdaterHelperCustom) mTvMainActivity.getHelper("SoftwareUpdaterHelper")).checkUpdateManually();
			}
		});
	}

	public boolean isShowing() {
		return getVisibility() == View.VISIBLE;
	}

	public void showMenu() {
		setVisibility(View.VISIBLE);
		findViewById(R.id.menu_item_update_check).requestFocus();
	}

	public void hideMenu() {
		setVisibility(View.GONE);
	}

	public void toggleMenu() {
		if (isShowing()) {
			hideMenu();
		} else {
			showMenu();
		}
	}
}
