package cn.seldanix.baidulocation;

import android.content.Context;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the location SDK for one-shot requests. Each startLocating_Java asks for one location; every
 * callback waiting when the result comes gets it once, as JSON: "loctype" (the SDK's result type),
 * plus "province" and "city" when they are known. The callback runs on the SDK's worker thread.
 */
public class BaiduLoc {
    private static final String TAG = "BaiduLoc";

    private static BaiduLoc mInstance = null;

    private LocationClient mLocationClient = null;
    private final ArrayList<BaiduLocCallBack> mCallBacks = new ArrayList<BaiduLocCallBack>();

    public interface BaiduLocCallBack {
        void BaiduLocMessage(String json);
    }

    public static synchronized BaiduLoc getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BaiduLoc(context);
        }
        return mInstance;
    }

    private BaiduLoc(Context context) {
        mLocationClient = new LocationClient(context);
        LocationClientOption option = new LocationClientOption();
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(mLocationListener);
    }

    /**
     * Asks for one location. While a request runs, a further callback waits for the same result.
     */
    public void startLocating_Java(BaiduLocCallBack callback) {
        boolean first;
        synchronized (mCallBacks) {
            if (!mCallBacks.contains(callback)) {
                mCallBacks.add(callback);
            }
            first = mCallBacks.size() == 1;
        }
        if (first) {
            Log.i(TAG, "startLocating_Java(): start locating");
            mLocationClient.start();
        }
    }

    private BDLocationListener mLocationListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Stop first, so that a request made from a callback below starts anew.
            mLocationClient.stop();

            String message = toJson(location);
            Log.i(TAG, "onReceiveLocation(): " + message);
            ArrayList<BaiduLocCallBack> callbacks;
            synchronized (mCallBacks) {
                callbacks = new ArrayList<BaiduLocCallBack>(mCallBacks);
                mCallBacks.clear();
            }
            for (BaiduLocCallBack callback : callbacks) {
                callback.BaiduLocMessage(message);
            }
        }
    };

    private static String toJson(BDLocation location) {
        JSONObject json = new JSONObject();
        try {
            json.put("loctype", location.getLocType());
            // A null value leaves the key out
            json.put("province", location.getProvince());
            json.put("city", location.getCity());
        } catch (JSONException e) {
            Log.e(TAG, "toJson(): " + e);
        }
        return json.toString();
    }
}
