/*
 * Turns a screen position into coordinates of the shell manager's root view and dispatches a
 * touchscreen down and up there, synchronously, through dispatchTouchEvent. Both events share one
 * down time, so they form a single gesture. The up event is stamped 50 ms later but is sent at
 * once.
 */
package com.seldanix.h5runtime.input_module;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.seldanix.h5runtime.ModuleHub;

import org.chromium.content_shell.ShellManager;

/**
 * Taps the window at a screen position, as a finger would: a down and an up there.
 */
public class TouchDispatcher {
    private static final int TAP_DURATION_MS = 50;

    private final ModuleHub mModuleHub;

    public TouchDispatcher(ModuleHub hub) {
        mModuleHub = hub;
    }

    public void tapOnPosition(int x, int y) {
        View root = mModuleHub.quickGet(ShellManager.class).getRootView();
        int[] location = new int[2];
        root.getLocationOnScreen(location);
        // For example, with the root at (0, 40) on screen, a tap at (100, 200) lands at (100, 160)
        // in the view.
        float view_x = x - location[0];
        float view_y = y - location[1];

        long down_time = SystemClock.uptimeMillis();
        dispatch(root, down_time, down_time, MotionEvent.ACTION_DOWN, view_x, view_y);
        dispatch(root, down_time, down_time + TAP_DURATION_MS, MotionEvent.ACTION_UP, view_x, view_y);
    }

    private static void dispatch(View root, long down_time, long event_time, int action, float x, float y) {
        // Meta state 0 means no modifier keys; the source is set to touchscreen so the event is
        // handled as a finger touch.
        MotionEvent event = MotionEvent.obtain(down_time, event_time, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        root.dispatchTouchEvent(event);
        // The event is used only during the dispatch call, so it is returned to the pool right
        // after.
        event.recycle();
    }
}
