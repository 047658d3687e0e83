/*
 * Root view that filters key, touch and generic motion events before they reach its children.
 * Construction resolves the hosting TvMainActivity from the context, reads the market code and
 * starts a shared IdleReboot timer. Each key then runs through a chain of steps: idle timer reset,
 * market-specific unlock and transcoding, early exits, Escape-to-Back remapping, surface channel
 * transcoding, and finally KeyboardDispatcher before and after normal view dispatch. While a
 * surface channel exists, touch and generic motion events never reach children.
 */
package org.chromium.caster_receiver_apk;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.LocalReleaseTvConfig;

import com.seldanix.h5runtime.RuntimeProxy;
import com.ryg.dynamicload.DLBasePluginActivity;

import org.chromium.base.QCastSurfaceInterface;
import org.chromium.caster_receiver_apk.CustomApp.LefantFreeTvController;
import org.chromium.caster_receiver_apk.InputModule.KeyboardDispatcher;

public class RootFrameLayout extends FrameLayout {
    private static final String TAG = "RootFrameLayout";

    private int mMarketCode = 0;
	private TvMainActivity mTvMainActivity;
    private RuntimeProxy mRuntimeProxy;

	public RootFrameLayout(Context context) {
		super(context);
		// The cast throws ClassCastException if the plugin activity for this context is not a
		// TvMainActivity.
		mTvMainActivity = (TvMainActivity) DLBasePluginActivity.getPluginActivityFromContext(context);
        mRuntimeProxy = mTvMainActivity.getRuntimeProxy();
        mMarketCode = CurrentAppVersion.getMarketCode(context);

        IdleReboot idle_reboot = IdleReboot.getInstance(mTvMainActivity);
        // 4 × 3,600,000 = 14,400,000, which is four hours in milliseconds.
        idle_reboot.setTimeoutMSec(4*3600000);
        idle_reboot.start();
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.i(TAG, "dispatchKeyEvent(): code=" + event.getKeyCode() + " action=" + event.getAction());

        // 音量键和静音键不用于 idle reboot。
        if (event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_UP && 
            event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_DOWN && 
            event.getKeyCode() != KeyEvent.KEYCODE_MUTE) {
            // Every other key, on both down and up, restarts the idle countdown.
            IdleReboot.getInstance(mTvMainActivity).keystroke();
        }

        // 只对如下几个 market_code 生效: 91, 96, 97
        if (mMarketCode == 91 ||mMarketCode == 96 || mMarketCode == 97) {
            LefantFreeTvController.trytoUnlock(event);
            int key_code = event.getKeyCode();
            // A KeyEvent built from only an action and a key code drops the original repeat count,
            // meta state and timestamps, so the event is rebuilt only when the code actually
            // changed.
            int trans_key = LefantFreeTvController.transcodeKeyEvent(key_code);
            if (trans_key != key_code) {
                event = new KeyEvent(event.getAction(), trans_key);
            }
        }

        // These keys return false before any dispatcher or child sees them.
        if (event.getKeyCode() == KeyEvent.KEYCODE_TV_INPUT
                || event.getKeyCode() == KeyEvent.KEYCODE_SETTINGS) {
            return false;
        }

        // Without the InputHelper module, every remaining key is consumed here and never reaches
        // children.
        if (!mTvMainActivity.hasModule("InputHelper", KeyboardDispatcher.class)) {
            return true;
        }

        if(event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
            String deviceType = LocalReleaseTvConfig.getConfig(mTvMainActivity.getActualActivity()).getRealDeviceName();
            // Either condition alone is enough: a PPTV device name in either case, or market code
            // 91, 96 or 97.
            if(deviceType.contains("PPTV") || deviceType.contains("pptv") || mMarketCode == 91
                || mMarketCode == 96 || mMarketCode == 97) {
                event = new KeyEvent(event.getAction(), KeyEvent.KEYCODE_BACK);
            }
        }

        {
            QCastSurfaceInterface.Channel seldanix_surf_channel = QCastSurfaceInterface.getChannel();
            if(seldanix_surf_channel != null) {
                int key_code = event.getKeyCode();
                int trans_key = seldanix_surf_channel.transcodeKeyEvent(key_code);
                // A result of 0 from the channel means no mapping, so the event is kept.
                if(trans_key != 0 && trans_key != key_code) {
                    event = new KeyEvent(event.getAction(), trans_key);
                    Log.i(TAG, "dispatchKeyEvent(): transcode " + key_code + " =>  " + trans_key);
                }
            }
        }

        // Each stage runs only if the one before returned false: the dispatcher first, then the
        // normal view tree, then the dispatcher's fallback for keys nothing handled.
        boolean ret = mTvMainActivity.quickGet(KeyboardDispatcher.class).dispatchKeyEventBeforeBrowser(event);

        if (!ret) {
            ret = super.dispatchKeyEvent(event);
            Log.i(TAG, "dispatchKeyEvent(): super.dispatched ret="+ret);

            if (!ret) {
                // 提供获取告知内核未被处理的键值的机制
                ret = mTvMainActivity.quickGet(KeyboardDispatcher.class).dispatchKeyEventAfterBrowser(event);
            }
        }
        return ret;
    }

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Log.i(TAG, "dispatchTouchEvent()");
        QCastSurfaceInterface.Channel seldanix_surf_channel = QCastSurfaceInterface.getChannel();
        if (seldanix_surf_channel != null) {
            // We are handling VR fake touch events, ignore all the events.
            Log.i(TAG, "dispatchTouchEvent(): ignore for VR.");
            // Touch events are reported as consumed, while generic motion events below are
            // reported as unhandled.
            return true;
        }

		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {	
		Log.i(TAG, "dispatchGenericMotionEvent()");
        QCastSurfaceInterface.Channel seldanix_surf_channel = QCastSurfaceInterface.getChannel();
        if (seldanix_surf_channel != null) {
            // We are handling VR fake touch events, ignore all the events.
            Log.i(TAG, "dispatchGenericMotionEvent(): ignore for VR.");
            return false;
        }

        if (mMarketCode == 91 ||mMarketCode == 96 || mMarketCode == 97) {
            LefantFreeTvController.trytoUnlock(ev);
            // For these market codes the event is passed to the controller and then reported as
            // unhandled, so children never receive it.
            LefantFreeTvController.convCustomEvent(ev);
            return false;
        }

		return super.dispatchGenericMotionEvent(ev);
	}

}
