/*
 * Singleton that links the activity to outside control. A receiver for the control action triggers
 * exit when the "exit" command arrives, and a stored launch intent supplies extras to other code.
 * That intent is fetched by reflection from a launcher activity class on create and resume. It is
 * cleared 3 seconds after a pause unless a resume cancels the clear first. Status changes go out
 * as broadcasts under a separate action. onCreate must run before the other methods, since it sets
 * the activity, handler and clear task they use.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Iterator;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.QCastContentViewProxy;

public class SeldaNixAppController {

    private static SeldaNixAppController mSeldaNixAppController = null;

    public static SeldaNixAppController getInstance () {
        if (mSeldaNixAppController == null) {
            synchronized (SeldaNixAppController.class) {
                if (mSeldaNixAppController == null) {
                    mSeldaNixAppController = new SeldaNixAppController();
                }
            }
        }
        return mSeldaNixAppController;
    }

    private static final String TAG = SeldaNixAppController.class.getSimpleName();
    private TvMainActivity mTvMainActivity;
    private static final String INTENT_ACTION = "seldanix.app.CONTROL";
    private static final String KEY_COMMAND = "command";
    /**
     * Logs every extra of a control broadcast, but acts only on the command value "exit".
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String pairs = "";
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Iterator<String> i = bundle.keySet().iterator();
                while (i.hasNext()) {
                    String key = i.next();
                    pairs = pairs + key + ":" + bundle.get(key) + ", ";
                }
            }
            Log.e(TAG, "mBroadcastReceiver.onReceive() intent=" + pairs);
            // An intent without extras yields no command and is ignored.
            String command = bundle != null ? bundle.getString(KEY_COMMAND) : null;
            if (command != null && command.equals("exit")) {
                mTvMainActivity.prepareToExit();
            }
        }

    };

    /**
     * Set only by refrashReceivedIntent and cleared only by mClearIntent, so it may hold an intent
     * from an earlier launch.
     */
    private Intent mApiCtrlIntent = null;
    private Runnable mClearIntent = null;
    private Handler mMainThreadHandler = null;

    private SeldaNixAppController() {

    }

    void onCreate(TvMainActivity tvmain_activity) {
        Log.i(TAG, "SeldaNixAppController.onCreate()");

        mTvMainActivity = tvmain_activity;

        // Clears the stored intent; it is posted with a delay on pause.
        mClearIntent = new Runnable() {
            @Override
            public void run() {
                mApiCtrlIntent = null;
            }
        };
        // Bound to the main looper so the clear runs on the same thread as the lifecycle calls
        // that post and cancel it.
        mMainThreadHandler = new Handler(Looper.getMainLooper());

        Activity that = mTvMainActivity.getActualActivity();
        IntentFilter intentFilter = new IntentFilter(INTENT_ACTION);
        // Registered on the actual activity; onDestroy must unregister it from that same activity.
        that.registerReceiver(mBroadcastReceiver, intentFilter);
        refrashReceivedIntent();
    }

    void onResume() {
        Log.i(TAG, "SeldaNixAppController.onResume()");
        // Cancels a pending clear, so a pause followed by a resume within 3000 ms keeps the intent
        // from before the pause.
        mMainThreadHandler.removeCallbacks(mClearIntent);
        refrashReceivedIntent();
        // Runs after the refresh, so page script that reacts can already read the new extras.
        mTvMainActivity.quickGet(QCastContentViewProxy.class).evaluateJavaScript("SystemJs.onNewIntent()");
    }

    void onPause() {
        // Starts the 3000 ms countdown after which the stored intent is dropped unless onResume
        // cancels it.
        mMainThreadHandler.postDelayed(mClearIntent, 3000);
        Log.i(TAG, "SeldaNixAppController.onPause()");
    }

    void onDestroy() {
        Log.i(TAG, "SeldaNixAppController.onDestroy()");
        Activity that = mTvMainActivity.getActualActivity();
        that.unregisterReceiver(mBroadcastReceiver);
    }

    public void onNewIntent(Intent intent) {
        Log.w(TAG, "SeldaNixAppController.onNewIntent() intent=" + intent);
    }

    /**
     * Returns def_value when no intent is stored or the key is absent.
     */
    public boolean getIntentBooleanExtra(String key, boolean def_value) {
        boolean value = def_value;
        if (mApiCtrlIntent == null) {
            Log.e(TAG, "getIntentExtra() error, mApiCtrlIntent is null");
        } else {
            value = mApiCtrlIntent.getBooleanExtra(key, def_value);
            Log.v(TAG, "getIntentExtra() intent=" + mApiCtrlIntent + " " + key + "=" + value);
        }
        return value;
    }

    /**
     * Returns null when no intent is stored. Otherwise it returns the string extra and logs every
     * extra of the stored intent.
     */
    public String getIntentExtra(String key) {
        String value = null;
        if (mApiCtrlIntent == null) {
            Log.e(TAG, "getIntentExtra() error, mApiCtrlIntent is null");
        } else {
            Intent intent = mApiCtrlIntent;
            value = intent.getStringExtra(key);
            String pairs = "";
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Iterator<String> i = bundle.keySet().iterator();
                while (i.hasNext()) {
                    String item = i.next();
                    pairs = pairs + item + ":" + bundle.get(item).toString() + ", ";
                }
            }

            Log.v(TAG, "getIntentExtra() intent=" + intent + " extra=" + pairs);
        }
        return value;
    }

    public void pauseSelf() {
        // The true argument moves the task to the back even when this activity is not the task's
        // root.
        mTvMainActivity.getActualActivity().moveTaskToBack(true);
    }

    /**
     * Sends one key and value as a string extra on the status-change action through the
     * application context.
     */
    public void sendBroadcast(String key, String value) {
        Context context = mTvMainActivity.getActualActivity().getApplicationContext();
         Intent intent = new Intent("seldanix.app.STATUS_CHANGE");
        intent.putExtra(key, value);
        context.sendBroadcast(intent);
        Log.v(TAG, "sendBroadcast(), key=" + key + ", value=" + value);

    }


    // Fetches the intent stored by the launcher's receiving activity, if any.
    private void refrashReceivedIntent() {

        Intent receivedintent=null;

        try {
            Context context = mTvMainActivity.getActualActivity().getApplicationContext();
            ClassLoader class_loader = context.getClassLoader();
            Class<?> receiver_class = class_loader.loadClass("cn.seldanix.launcher.IntentReceiveActivity");
            Method func_getReceivedIntent = receiver_class.getDeclaredMethod("getAndResetReceivedIntent");
            // The method is static, so it is invoked with a null receiver.
            receivedintent = (Intent) func_getReceivedIntent.invoke(null);
            Log.i(TAG,"refrashReceivedIntent() receivedintent = " + receivedintent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null result or a failed lookup keeps the previously stored intent, so refreshing never
        // erases it; only mClearIntent does.
        if (receivedintent != null) {
            mApiCtrlIntent = receivedintent;
        }
    }

}
