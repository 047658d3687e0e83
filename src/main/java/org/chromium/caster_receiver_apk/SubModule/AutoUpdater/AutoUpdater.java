/*
 * Runs one update check per updater subclass and reports its end to a listener. Subclasses
 * implement onCheckUpdate and onProcessUpdate and report through the notify helpers, which only
 * set the shared volatile status, failure reason and progress. runUpdate reads that status after
 * each step to choose what comes next. mRunning and mListener are guarded by the instance lock, so
 * a check asked for mid-run swaps the listener instead of starting a second worker.
 */
package org.chromium.caster_receiver_apk.SubModule.AutoUpdater;

import android.content.Context;
import android.util.Log;

import cn.seldanix.dyload_base.AutoUpdateProcessor.FailedReason;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the updaters. One instance per class. A check runs on its own worker thread: onCheckUpdate()
 * ends with one of the notify helpers; refrashUpdateProgress() there means an update is needed, and
 * onProcessUpdate() follows on the same worker. The end status is reported once, when the worker ends.
 */
public abstract class AutoUpdater {

    private static final String TAG = "AutoUpdater";

    public enum UpdateStatus {
        STATUS_Idle,
        STATUS_Processing,
        STATUS_ReadyAtPrevTime,
        STATUS_ReadyForUpdate,
        STATUS_Failed,
        STATUS_Latest,
    }

    public interface UpdateListener {
        void onStatusChanged(UpdateStatus status);
        void onProgressUpdated(double progress);
        void onFinished(UpdateStatus status);
        void onFailed(int failed_reason);
    }

    /**
     * Keyed by the updater class and guarded by its own lock in getInstance().
     */
    private static final Map<Class<?>, AutoUpdater> sInstances = new HashMap<Class<?>, AutoUpdater>();

    protected Context mContext = null;
    protected String mCacheDir = null;

    /**
     * Set by setBaseInfo(); when true, a run reports STATUS_Latest without calling the subclass.
     */
    private boolean mDisableUpgrade = false;
    private volatile UpdateStatus mUpdateStatus = UpdateStatus.STATUS_Idle;
    private volatile int mUpdateFailedReason = 0;
    private volatile double mUpdateProgress = 0;
    /**
     * Only kept for recheckToUpdateAsync(); a running worker uses the flag it was started with.
     */
    private boolean mForceUpdate = false;
    private boolean mRunning = false;
    private UpdateListener mListener = null;

    @SuppressWarnings("unchecked")
    public static <T extends AutoUpdater> T getInstance(Class<T> cls) {
        synchronized (sInstances) {
            AutoUpdater updater = sInstances.get(cls);
            if (updater == null) {
                try {
                    // Needs a public no-argument constructor; any reflection failure becomes a
                    // RuntimeException naming the class.
                    updater = cls.newInstance();
                } catch (Exception e) {
                    throw new RuntimeException("can't create " + cls.getName(), e);
                }
                sInstances.put(cls, updater);
            }
            return (T) updater;
        }
    }

    public void setBaseInfo(Context context, boolean disable_upgrade) {
        mContext = context;
        mDisableUpgrade = disable_upgrade;
    }

    /**
     * Starts a check on a new worker. A check asked for while one runs joins it: the running one ends
     * on the new listener.
     */
    public void checkToUpdateAsync(final boolean force_update, UpdateListener listener) {
        synchronized (this) {
            // Set before the mRunning test, so a joining caller replaces the listener that the
            // running worker will report to. Its force flag is not applied to that run.
            mListener = listener;
            mForceUpdate = force_update;
            if (mRunning) {
                Log.w(TAG, getClass().getSimpleName() + " is checking already, join it");
                return;
            }
            mRunning = true;
        }
        // Started outside the lock; the thread is named after the subclass, e.g. DiffUpdater.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runUpdate(force_update);
            }
        }, getClass().getSimpleName()).start();
    }

    /**
     * Runs the check again with the last force flag (the retry after a bad download).
     */
    public void recheckToUpdateAsync(UpdateListener listener) {
        checkToUpdateAsync(mForceUpdate, listener);
    }

    public UpdateStatus getUpdateStatus() {
        return mUpdateStatus;
    }

    public int getUpdateFailedReason() {
        return mUpdateFailedReason;
    }

    public double getUpdateProgress() {
        return mUpdateProgress;
    }

    protected abstract void onCheckUpdate(boolean force_update);

    protected abstract void onProcessUpdate();

    protected void updateFailedNotify(int failed_reason) {
        Log.w(TAG, getClass().getSimpleName() + " failed: " + failed_reason);
        mUpdateFailedReason = failed_reason;
        mUpdateStatus = UpdateStatus.STATUS_Failed;
    }

    protected void noNeedUpdateNotify() {
        mUpdateStatus = UpdateStatus.STATUS_Latest;
    }

    protected void readyAtPrevTimeNotify() {
        mUpdateStatus = UpdateStatus.STATUS_ReadyAtPrevTime;
    }

    /**
     * An update is needed, or it is under way: 0..100.
     */
    protected void refrashUpdateProgress(double progress) {
        UpdateListener listener;
        synchronized (this) {
            if (!mRunning) {
                return;     // a late report after the end
            }
            listener = mListener;
        }
        mUpdateProgress = progress;
        // Any progress report sets STATUS_Processing, which runUpdate takes as the sign that
        // onProcessUpdate must follow.
        mUpdateStatus = UpdateStatus.STATUS_Processing;
        if (listener != null) {
            listener.onStatusChanged(UpdateStatus.STATUS_Processing);
            listener.onProgressUpdated(progress);
        }
    }

    private void runUpdate(boolean force_update) {
        // The caller sets its updaters up while holding this lock; nothing is reported before it is done.
        synchronized (UpdateListener.class) {
            // Clears the previous run's result; the later Idle test depends on starting from
            // STATUS_Idle.
            mUpdateStatus = UpdateStatus.STATUS_Idle;
            mUpdateFailedReason = 0;
            mUpdateProgress = 0;
        }
        try {
            if (mDisableUpgrade) {
                Log.i(TAG, getClass().getSimpleName() + " is disabled");
                noNeedUpdateNotify();
            } else {
                onCheckUpdate(force_update);
                // Processing means an update is needed. Failed, Latest or ReadyAtPrevTime end the
                // run here, and Idle means no helper was called.
                if (mUpdateStatus == UpdateStatus.STATUS_Processing) {
                    onProcessUpdate();
                    // A failure inside onProcessUpdate leaves STATUS_Failed; otherwise the run
                    // ends as ReadyForUpdate.
                    if (mUpdateStatus == UpdateStatus.STATUS_Processing) {
                        mUpdateStatus = UpdateStatus.STATUS_ReadyForUpdate;
                    }
                } else if (mUpdateStatus == UpdateStatus.STATUS_Idle) {
                    throw new IllegalStateException("no result from onCheckUpdate()");
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, getClass().getSimpleName() + " exception", e);
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw, true));
            FailedReason.setFailedReason(getClass().getSimpleName(), FailedReason.FAILED_REASON_exception, sw.toString());
            updateFailedNotify(FailedReason.FAILED_REASON_exception);
        }

        UpdateStatus status = mUpdateStatus;
        if (status != UpdateStatus.STATUS_Failed) {
            // Every run that does not fail reports progress 100, including Latest and disabled
            // runs.
            mUpdateProgress = 100;
        }
        UpdateListener listener;
        synchronized (this) {
            // Cleared before the callbacks, so a listener may start the next check from them;
            // refrashUpdateProgress ignores reports from here on.
            mRunning = false;
            listener = mListener;
        }
        Log.i(TAG, getClass().getSimpleName() + " end: " + status + " " + mUpdateFailedReason);
        if (listener != null) {
            // On failure the listener hears onFailed first, then onStatusChanged and onFinished
            // with the same status.
            if (status == UpdateStatus.STATUS_Failed) {
                listener.onFailed(mUpdateFailedReason);
            }
            listener.onStatusChanged(status);
            listener.onFinished(status);
        }
    }
}
