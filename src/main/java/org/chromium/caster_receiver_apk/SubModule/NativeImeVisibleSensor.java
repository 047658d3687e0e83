package org.chromium.caster_receiver_apk.SubModule;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Senses whether the system soft keyboard covers the browser: after each layout it compares the
 * window's visible height with the container's root height; more than a quarter hidden counts as
 * the keyboard showing. Changes are logged.
 */
public class NativeImeVisibleSensor {
	private static final String TAG = "NativeImeVisibleSensor";

	private final View mContainer;
	private boolean mImeVisible = false;

	public NativeImeVisibleSensor(View container) {
		mContainer = container;
		mContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				sense();
			}
		});
	}

	private void sense() {
		int root_height = mContainer.getRootView().getHeight();
		if (root_height == 0) {
			return;
		}
		Rect visible = new Rect();
		mContainer.getWindowVisibleDisplayFrame(visible);
		boolean ime_visible = root_height - visible.height() > root_height / 4;
		if (ime_visible != mImeVisible) {
			mImeVisible = ime_visible;
			Log.i(TAG, "system IME visible=" + ime_visible);
		}
	}
}
