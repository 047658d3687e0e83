package com.seldanix.h5runtime.tools;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Download speed of the device: while a listener is set, the received-bytes counter is sampled every
 * second and the rate since the last sample is told in KB/s (on the main looper).
 */
public class NetSpeed {
    private static final long SAMPLE_INTERVAL_MS = 1000;

    public interface OnNetSpeedRefreshListener {
        void OnNetSpeedRefresh(float speed);
    }

    private static NetSpeed sInstance;

    private Handler mHandler;
    private OnNetSpeedRefreshListener mListener;
    private long mLastRxBytes;
    private long mLastSampleTime;

    public static synchronized NetSpeed getInstance() {
        if (sInstance == null) {
            sInstance = new NetSpeed();
        }
        return sInstance;
    }

    /** null stops the sampling. */
    public synchronized void setOnNetSpeedRefreshListener(OnNetSpeedRefreshListener listener) {
        if (mHandler != null) {
            mHandler.removeCallbacks(mSampleTask);
        }
        mListener = listener;
        if (listener != null) {
            mHandler = new Handler(Looper.getMainLooper());
            mLastRxBytes = totalRxBytes();
            mLastSampleTime = SystemClock.elapsedRealtime();
            mHandler.postDelayed(mSampleTask, SAMPLE_INTERVAL_MS);
        }
    }

    private final Runnable mSampleTask = new Runnable() {
        @Override
        public void run() {
            OnNetSpeedRefreshListener listener;
            float speed;
            synchronized (NetSpeed.this) {
                listener = mListener;
                if (listener == null) {
                    return;
                }
                long rx_bytes = totalRxBytes();
                long now = SystemClock.elapsedRealtime();
                long elapsed_ms = Math.max(1, now - mLastSampleTime);
                // A counter reset (e.g. an interface going down) gives no negative rate.
                speed = Math.max(0, rx_bytes - mLastRxBytes) / 1024f * 1000f / elapsed_ms;
                mLastRxBytes = rx_bytes;
                mLastSampleTime = now;
                mHandler.postDelayed(this, SAMPLE_INTERVAL_MS);
            }
            listener.OnNetSpeedRefresh(speed);
        }
    };

    private static long totalRxBytes() {
        long bytes = TrafficStats.getTotalRxBytes();
        return bytes == TrafficStats.UNSUPPORTED ? 0 : bytes;
    }
}
