/*
 * Binds to an advertising measurement SDK at run time through the activity's class loader, so the
 * SDK is used only if its class is present. init calls the SDK's static init and setLogState, then
 * caches three static Method handles. The exposure, click and terminate wrappers call those
 * handles. init must run first, and until it succeeds each wrapper quietly does nothing.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

import org.chromium.caster_receiver_apk.TvMainActivity;

/*
    AdMasterHelper is a moudule to initialize ad master SDK.
*/
public class AdMasterHelper{
    private static final String TAG = "AdMasterHelper";

    private static Method mRecordSendExposeMsg = null;
    private static Method mRecordSendClickMsg = null;
    private static Method mTerminateSdk = null;

    public static void init(TvMainActivity activity){
        Context context = activity.getActualActivity();
        ClassLoader classLoader = context.getClassLoader();
        // Any failure is caught and only logged, whether a missing class, a missing method or an
        // exception thrown by the SDK. The handles are assigned only after both setup calls
        // succeed, so a handle left null means setup stopped before reaching it.
        try {
            Class<?> admaster_class = classLoader.loadClass("com.admaster.sdk.api.AdmasterSdk");
            Method init_method = admaster_class.getDeclaredMethod("init",
                         Context.class, String.class);
            Method setLogState_method = admaster_class.getDeclaredMethod("setLogState",
                    boolean.class);
            String configUrl = "";
            init_method.invoke(null, activity, configUrl);
            setLogState_method.invoke(null, true);

            mRecordSendExposeMsg = admaster_class.getDeclaredMethod("onExpose", String.class);
            mRecordSendClickMsg = admaster_class.getDeclaredMethod("onClick", String.class);
            mTerminateSdk = admaster_class.getDeclaredMethod("terminateSDK");
            Log.i(TAG, "Initialize admaster success");
        } catch (Exception e) {
            Log.i(TAG, "init error");
        }
    }

    public static void sendExposeMsg(String exposeurl){
        // Null means init never ran or failed before this handle was cached. Invoke failures are
        // logged and never rethrown to the caller.
        if (mRecordSendExposeMsg != null) {
            try {
                mRecordSendExposeMsg.invoke(null, exposeurl);
            } catch (Exception e) {
                Log.e(TAG, "admaster sends expose message failed.");
            }
        }
    }

    public static void sendClickMsg(String clickurl){
        if (mRecordSendClickMsg != null) {
            try {
                mRecordSendClickMsg.invoke(null, clickurl);
            } catch (Exception e) {
                Log.e(TAG, "admaster sends click message failed.");
            }
        }
    }

    public static void terminateSDK(){
        if (mTerminateSdk != null) {
            try {
                mTerminateSdk.invoke(null);
            } catch (Exception e) {
                Log.e(TAG, "admaster terminates failed.");
            }
        }
    }
}
