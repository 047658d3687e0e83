/*
 * Stand-in for the location SDK's LocationClient (the SDK that cn.seldanix.baidulocation.BaiduLoc wraps),
 * with the members BaiduLoc calls. The work is done with Android's LocationManager (the last known fix,
 * else the first new fix of an enabled provider) and Geocoder (province and city), on a worker thread.
 * Each start() gives one result to the listeners; stop() ends the request so a later start() asks anew.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {
    private static final String TAG = "LocationClient";
    private static final long FIX_TIMEOUT_MS = 15000;

    private final Context mContext;
    private final Handler mHandler;
    private final ArrayList<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private LocationManager mLocationManager = null;
    private boolean mStarted = false;
    private boolean mWaitingFix = false;

    public LocationClient(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        HandlerThread thread = new HandlerThread("LocationClient");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    /** Starts one request, unless one was started and not stopped. */
    public void start() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mStarted) {
                    return;
                }
                mStarted = true;
                locate();
            }
        });
    }

    public void stop() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mStarted = false;
                endWaiting();
            }
        });
    }

    private void locate() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        }
        List<String> providers = new ArrayList<String>();
        // Only the GPS and address flags steer this stub. The SDK's LocationClientOption also
        // carries settings such as setScanSpan and setCoorType, which have no counterpart here.
        if (mOption.mOpenGps) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        providers.add(LocationManager.NETWORK_PROVIDER);

        List<String> enabled = new ArrayList<String>();
        Location last = null;
        for (String provider : providers) {
            try {
                if (mLocationManager == null || !mLocationManager.isProviderEnabled(provider)) {
                    continue;
                }
                enabled.add(provider);
                Location loc = mLocationManager.getLastKnownLocation(provider);
                if (loc != null && (last == null || loc.getTime() > last.getTime())) {
                    last = loc;
                }
            } catch (RuntimeException e) {
                // SecurityException without the permission, IllegalArgumentException for an unknown provider
                Log.w(TAG, "locate(): provider " + provider + " unusable: " + e);
            }
        }

        if (last != null) {
            report(last);
            return;
        }
        for (String provider : enabled) {
            try {
                mLocationManager.requestLocationUpdates(provider, 0, 0, mFixListener, mHandler.getLooper());
                mWaitingFix = true;
            } catch (RuntimeException e) {
                Log.w(TAG, "locate(): request on " + provider + " failed: " + e);
            }
        }
        if (!mWaitingFix) {
            deliver(new BDLocation(), BDLocation.TypeCriteriaException);
            return;
        }
        mHandler.postDelayed(mFixTimeout, FIX_TIMEOUT_MS);
    }

    private final LocationListener mFixListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (mWaitingFix) {
                endWaiting();
                report(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable mFixTimeout = new Runnable() {
        @Override
        public void run() {
            if (mWaitingFix) {
                endWaiting();
                deliver(new BDLocation(), BDLocation.TypeServerError);
            }
        }
    };

    private void endWaiting() {
        mHandler.removeCallbacks(mFixTimeout);
        if (mWaitingFix) {
            mWaitingFix = false;
            mLocationManager.removeUpdates(mFixListener);
        }
    }

    private void report(Location location) {
        // The result gets only a type and, when asked, province and city. The SDK's BDLocation
        // also gives the fix's coordinates through getLatitude and getLongitude, which this stub's
        // BDLocation lacks.
        BDLocation result = new BDLocation();
        if (mOption.mIsNeedAddress && Geocoder.isPresent()) {
            try {
                List<Address> list = new Geocoder(mContext, Locale.getDefault())
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (list != null && !list.isEmpty()) {
                    Address address = list.get(0);
                    String city = address.getLocality() != null ? address.getLocality() : address.getSubAdminArea();
                    result.setAddress(address.getAdminArea(), city);
                }
            } catch (Exception e) {
                Log.w(TAG, "report(): no address: " + e);
            }
        }
        deliver(result, LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
    }

    private void deliver(BDLocation result, int loc_type) {
        result.setLocType(loc_type);
        ArrayList<BDLocationListener> listeners;
        synchronized (mListeners) {
            listeners = new ArrayList<BDLocationListener>(mListeners);
        }
        for (BDLocationListener listener : listeners) {
            listener.onReceiveLocation(result);
        }
    }
}
