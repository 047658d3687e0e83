package org.chromium.caster_receiver_apk.SubModule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import cn.seldanix.custom_dialog.CustomDialog;
import cn.tvapp88888888.ximalayafm.R;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * Watches connectivity. When the network is lost (or missing at start) the Wi-Fi configuration
 * dialog is shown once for that outage; when connectivity returns it is forgotten, so the next
 * outage shows a new one.
 */
public class NetworkStatusUi {
	private static final String TAG = "NetworkStatusUi";

	protected TvMainActivity mTvMainActiviy;
	protected CustomDialog mNetConfigDialog = null;
	protected boolean mIsHomepageReady = false;

	private boolean mOutageReported = false;

	private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			checkNetwork();
		}
	};

	public NetworkStatusUi(TvMainActivity activity) {
		mTvMainActiviy = activity;
	}

	/**
	 * Checks the network now and on every connectivity change from then on.
	 */
	public void startMonitor() {
		mTvMainActiviy.getActualActivity().registerReceiver(mConnectivityReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		checkNetwork();
	}

	public void onHomepageReady() {
		mIsHomepageReady = true;
	}

	protected void checkNetwork() {
		ConnectivityManager cm = (ConnectivityManager) mTvMainActiviy.getActualActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		boolean connected = info != null && info.isConnected();
		Log.i(TAG, "checkNetwork(): connected=" + connected);
		if (connected) {
			// The dialog is forgotten, not dismissed: dismissing would clear whatever dialog the
			// shared dialog layer holds now, and the user may have closed this one already.
			mOutageReported = false;
			mNetConfigDialog = null;
		} else if (!mOutageReported) {
			mOutageReported = true;
			showNetworkConfigDialog();
		}
	}

	protected void showNetworkConfigDialog() {
		if (mNetConfigDialog == null) {
			mNetConfigDialog = new CustomDialog.Builder(mTvMainActiviy.getActualActivity())
					.setTitle(mTvMainActiviy.getResources().getString(R.string.NEED_CONFIG_WIFI_TITLE))
					.setMessage(mTvMainActiviy.getResources().getString(R.string.NEED_CONFIG_WIFI_MESSAGE))
					.setNegativeButton(mTvMainActiviy.getResources().getString(R.string.NEED_CONFIG_WIFI_NO), null)
					.create();
			mNetConfigDialog.show();
		}
	}
}
