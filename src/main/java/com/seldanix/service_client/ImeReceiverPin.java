package com.seldanix.service_client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * Receives the phone-input state that the TV bridge service broadcasts and drives the "type on your
 * phone" hint through an ImeViewControl: ACTION_PHONE_IME_START (the TV wants text from the phone)
 * shows the hint, ACTION_PHONE_IME_END (that input has ended) hides it. Registered (on the main
 * thread, where onReceive runs) on construction, for as long as the process lives.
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

    private ImeViewControl mViewControl;

    public ImeReceiverPin(Context context, ImeViewControl view_control) {
        mViewControl = view_control;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PHONE_IME_START);
        filter.addAction(ACTION_PHONE_IME_END);
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive(): " + intent.getAction());
        if (ACTION_PHONE_IME_START.equals(intent.getAction())) {
            mViewControl.showView();
        } else {
            mViewControl.hideView();
        }
    }
}
