/*
 * Gates closing of the startup cover screen on an authorization check from an optional vendor
 * class reached through reflection. initialize() looks up that class's static methods into static
 * fields and builds a dynamic proxy for its listener interface. Key and motion events enter
 * through trytoUnlock, which passes them to the vendor check along with the device UUID and the
 * proxy, then tries to close the cover. The proxy receives the check results and either closes the
 * cover or shows a toast. All state is static, and initialize must run first because the other
 * paths read mTvMainActivity.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import cn.seldanix.process_utils.DeviceUuidFactory;
import cn.tvapp88888888.ximalayafm.R;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.chromium.caster_receiver_apk.SubModule.StartupScreenControl;
import org.chromium.caster_receiver_apk.TvMainActivity;

public class LefantFreeTvController {
    private static TvMainActivity mTvMainActivity = null;
    private static Method mTranscodeKeyEventMethod = null;
    private static Method mIsValidMethod = null;
    private static Method mValidCheckByKeyMethod = null;
    private static Method mValidCheckByKeyExMethod = null;
    private static Method mValidCheckByMotionMethod = null;
    private static Method mConvCustomEventMethod = null;
    private static Object mValidCheckListener = null;
    /**
     * Fallback validity flag, used only when no isValid method was found; it is set once an F6 or
     * TV key arrives.
     */
    private static boolean mOldCtrlValidChecked = false;
    /**
     * Once true, both trytoUnlock overloads and tryCloseEnterCover return at once; nothing resets
     * it.
     */
    private static boolean mEnterCoverClosed = false;
    /**
     * One Toast is reused, so each new message replaces the shown text instead of queuing another
     * toast.
     */
    private static Toast mToast = null;

    private static final String TAG = LefantFreeTvController.class.getSimpleName();

    public static void initialize(TvMainActivity tvActivity) {
        mTvMainActivity = tvActivity;

        Context context = mTvMainActivity.getApplicationContext();
        ClassLoader loader = context.getClassLoader();
        try {
            // Any failed lookup is swallowed by the outer catch, leaving the remaining Method
            // fields null and steering every caller to its fallback; lookups that ran earlier stay
            // assigned.
            Class<?> clazz = loader.loadClass("com.seldanix.lefant.freetv.LefantFreeTvController");
            // The listener interface is resolved through Class.forName rather than through the
            // application loader used for the class above.
            Class<?> validCheckListenerClass = Class.forName("com.seldanix.lefant.freetv.LefantFreeTvController$ValidCheckListener");

            // 樂凡TV定制功能
            mTranscodeKeyEventMethod = clazz.getDeclaredMethod("transcodeKeyEvent", new Class[] { int.class });
            mIsValidMethod = clazz.getDeclaredMethod("isValid", new Class<?>[] { Context.class });
            mValidCheckByKeyMethod = clazz.getDeclaredMethod("validCheckByKey", new Class<?>[] { Context.class, int.class, String.class, validCheckListenerClass });
            mValidCheckByMotionMethod = clazz.getDeclaredMethod("validCheckByMotion", new Class<?>[] { Context.class, MotionEvent.class, String.class, validCheckListenerClass });
            mConvCustomEventMethod = clazz.getDeclaredMethod("convCustomEvent", new Class<?>[] { Activity.class, MotionEvent.class });
            InvocationHandler handler = validCheckListenerHandler();
            // The proxy stands in for the vendor's listener, so its callbacks reach the handler
            // built by validCheckListenerHandler.
            mValidCheckListener = Proxy.newProxyInstance(
                    validCheckListenerClass.getClassLoader(),
                    new Class[] { validCheckListenerClass },
                    handler);
            // validCheckByKeyEx is optional: if it is missing, only this field stays null and
            // initialization still completes.
            try {
                mValidCheckByKeyExMethod = clazz.getDeclaredMethod("validCheckByKeyEx", new Class<?>[] { Context.class, KeyEvent.class, String.class, validCheckListenerClass });
            }
            catch (Exception exc1) {}

            Log.i(TAG, "Initialize lefant freetv success");
        }
        catch (Exception exc) {
        }
    }

    /**
     * Every key action is passed to the check, but closing is only attempted on ACTION_DOWN, so a
     * single press does not show the result toast twice.
     */
    public static void trytoUnlock(KeyEvent event) {
        if (mEnterCoverClosed)
            return;
        Log.i(TAG, "LefantFreeTvController.trytoUnlock() keycode=" + event.getKeyCode());
        validCheckByKey(event);
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            tryCloseEnterCover();
    }

    /**
     * Unlike the key path, every motion event attempts to close the cover.
     */
    public static void trytoUnlock(MotionEvent event) {
        if (mEnterCoverClosed)
            return;
        Log.i(TAG, "LefantFreeTvController.trytoUnlock() event=" + event);
        validCheckByMotion(event);
        tryCloseEnterCover();
    }

    /**
     * code starts as keyCode, so a failed invoke returns the original key unchanged, as does a
     * missing method.
     */
    public static int transcodeKeyEvent(int keyCode) {
        if (mTranscodeKeyEventMethod != null) {
            int code = keyCode;
            try {
                code = (Integer) mTranscodeKeyEventMethod.invoke(null, keyCode);
            }
            catch (Exception exc) {
                Log.e(TAG, "call LefantFreeTvController transcodeKeyEvent Method failed.");
            }
            Log.e(TAG, "call LefantFreeTvController transcodeKeyEvent Method origcode = " + keyCode + ", transcode = " + code);
            keyCode = code;
        }
        return keyCode;
    }

    /**
     * Without the vendor method the old-key flag decides; with it, a failed invoke counts as
     * invalid.
     */
    public static boolean isValid() {
        boolean isvalid;
        if (mIsValidMethod == null) {
            isvalid = mOldCtrlValidChecked;
        } else {
            isvalid = false;
            try {
                isvalid = (Boolean) mIsValidMethod.invoke(null, mTvMainActivity.getActualActivity());
            }
            catch (Exception exc) {
                Log.e(TAG, "call LefantFreeTvController isValid Method failed.");
            }
            Log.e(TAG, "call LefantFreeTvController isValid Method isvalid = " + isvalid);
        }
        return isvalid;
    }

    /**
     * Hands the event and the current activity to the vendor; does nothing when the method was not
     * found.
     */
    public static void convCustomEvent(MotionEvent event) {
        if (mConvCustomEventMethod != null) {
            try {
                mConvCustomEventMethod.invoke(null, mTvMainActivity.getActualActivity(), event);
            }
            catch(Exception e) {
                Log.e(TAG, "call LefantFreeTvController convCustomEvent Method failed.");
            }
        }
    }

    private static void validCheckByKey(KeyEvent event) {
        int keycode = event.getKeyCode();
        if (mValidCheckByKeyMethod == null) {
            // Old-version path: without a vendor check method, pressing F6 or the TV key alone
            // marks the device valid.
            if (keycode == KeyEvent.KEYCODE_F6 || keycode == KeyEvent.KEYCODE_TV) {
                Log.e(TAG, "LefantFreeTvController validCheckByKey() match old version. keycode=" + keycode);
                mOldCtrlValidChecked = true;
            }
        }
        else {
            try {
                String devid = mTvMainActivity.quickGet(DeviceUuidFactory.class).getDeviceUuid();
                // With VALIDCHECK_SELECT_B false, the keycode variant is always chosen, even when
                // validCheckByKeyEx exists.
                if (VALIDCHECK_SELECT_B && mValidCheckByKeyExMethod != null)
                    mValidCheckByKeyExMethod.invoke(null, mTvMainActivity.getActualActivity(), event, devid, mValidCheckListener);
                else
                    mValidCheckByKeyMethod.invoke(null, mTvMainActivity.getActualActivity(), keycode, devid, mValidCheckListener);
            } catch (Exception e) {
                Log.e(TAG, "call LefantFreeTvController mValidCheckByKeyMethod Method failed.");
            }
        }
    }

    private static void validCheckByMotion(MotionEvent event) {
        if (mValidCheckByMotionMethod != null) {
            try {
                String devid = mTvMainActivity.quickGet(DeviceUuidFactory.class).getDeviceUuid();
                mValidCheckByMotionMethod.invoke(null, mTvMainActivity.getActualActivity(), event, devid, mValidCheckListener);
            }
            catch(Exception e) {
                Log.e(TAG, "call LefantFreeTvController validCheckByMotion Method failed.");
            }
        }
    }

    /**
     * Builds the handler behind the listener proxy: onChecking shows an authorizing toast,
     * onChecked reports a result code, and calls to any other method are only logged.
     */
    private static InvocationHandler validCheckListenerHandler() {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                String methodname = method.getName();
                int result;
                Log.i(TAG, "call ValidCheckListener. method=" + methodname);
                if (methodname.equals("onChecking")) {
                    // 推送后结果验证中
                    showToast(R.string.LefantFreeTv_Authorizing);
                }
                else if (methodname.equals("onChecked")) {
                    // 推送后等待验证期间收到结果
                    result = (Integer) args[0];
                    // args[0] is the result code: 1 tries to close the cover, 0 shows the
                    // authorization-failed toast, and -1 shows the network-error toast.
                    if (result > 0)
                        tryCloseEnterCover();
                    else if (result == 0)
                        showToast(R.string.LefantFreeTv_AuthorizationFailed);
                    else
                        showToast(R.string.LefantFreeTv_NetworkError);
                }
                return null;
            }
        };
        return handler;
    }

    private static void tryCloseEnterCover() {
        if (mEnterCoverClosed)
            return;
        // Validity is checked again here, so a positive onChecked result still needs isValid() to
        // agree before the cover closes.
        if (!isValid()) {
            showToast(R.string.LefantFreeTv_ValidCheckFailed);
            return;
        }
        showToast(R.string.LefantFreeTv_AuthorizationSuccess);
        // The flag is set before the close is posted, so later calls return early and the close is
        // posted only once.
        mEnterCoverClosed = true;
        // The close itself is posted to the activity's UI thread.
        mTvMainActivity.getActualActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTvMainActivity.quickGet(StartupScreenControl.class).tryCloseEnterCover();
            }
        });
    }

    /**
     * Every toast is shown on the UI thread, and the shared Toast is created there the first time
     * it is needed.
     */
    private static void showToast(final int resid) {
        mTvMainActivity.getActualActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mToast == null)
                    mToast = Toast.makeText(mTvMainActivity.getApplicationContext(), "", Toast.LENGTH_SHORT);
                String message = mTvMainActivity.getResources().getString(resid);
                mToast.setText(message);
                mToast.show();
                Log.i(TAG, "showToast() message=" + message);
            }
        });
    }

    /**
     * Picks between the two key-check methods in validCheckByKey; false selects the keycode-based
     * one.
     */
    private static final boolean VALIDCHECK_SELECT_B = false;
}
