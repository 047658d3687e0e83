package com.seldanix.service_client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Receives the phone-input state that the TV bridge service broadcasts and drives the "type on your
 * phone" hint through an ImeViewControl: ACTION_PHONE_IME_START (the TV wants text from the phone)
 * shows the hint, ACTION_PHONE_IME_END (that input has ended) hides it. The view is driven on the
 * main thread. The receiver is registered on construction; stop() unregisters it (on destroy).
 */
public class ImeReceiverPin extends BroadcastReceiver {
    private static final String TAG = "ImeReceiverPin";

    public static final String ACTION_PHONE_IME_START = "com.seldanix.service_client.action.PHONE_IME_START";
    public static final String ACTION_PHONE_IME_END = "com.seldanix.service_client.action.PHONE_IME_END";

    public interface ImeViewControl {
        void showView();
        void hideView();
        boolean isShowing();
    }

    private Context mContext;
    private ImeViewControl mViewControl;
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public ImeReceiverPin(Context context, ImeViewControl view_control) {
        mContext = context;
        mViewControl = view_control;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PHONE_IME_START);
        filter.addAction(ACTION_PHONE_IME_END);
        mContext.registerReceiver(this, filter);
    }

    public void stop() {
        mContext.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final boolean show = ACTION_PHONE_IME_START.equals(intent.getAction());
        Log.i(TAG, "onReceive(): " + intent.getAction());
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    mViewControl.showView();
                } else {
                    mViewControl.hideView();
                }
            }
        });
    }
}
