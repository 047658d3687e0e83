package cn.seldanix.base;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class HttpServerHelper {
	private NanoHttpServer mHttpServer;
	private int mPort;
	private Handler mMainThreadHandler;
	private boolean mServerActive = false;
	private File mRootDir;

	private static final String TAG = "HttpServerHelper";

	/** Serves the files under root_dir, and nothing outside it. */
	public HttpServerHelper(File root_dir) {
		mRootDir = root_dir;
		mMainThreadHandler = new Handler();
		startHttpServer();
	}

	public void startHttpServer() {
		if (mServerActive) {
			Log.w(TAG, "Already started");
			return;
		}

		mServerActive = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int port = getValidPort();
				mMainThreadHandler.post(new Runnable() {						
					public void run() {
						if (mServerActive && mHttpServer == null) {
							mPort = port;
							try {
								Log.i(TAG, "Setup service with port=" + mPort);

								mHttpServer = new NanoHttpServer(mPort, mRootDir);
							} catch (IOException e) {
								mServerActive = false;
								e.printStackTrace();
							}
						}
					}
				});

			}
		}).start();
	}

	public void stopHttpServer() {
		if (!mServerActive) {
			Log.w(TAG, "No started");
			return;
		}

		mServerActive = false;
		if (mHttpServer != null) {
			Log.i(TAG, "Service closed");
			mHttpServer.stop();
			mHttpServer = null;
		}
	}

	public int getPort() {
		if (mHttpServer != null) {
			return mPort;
		} else {
			return -1;
		}
	}

	private int getValidPort() {

		int http_server_port_base = 9850;
		int sum_usable_port = 50;
		int port_end = -1;

		for (int i = 0; i < sum_usable_port; i++) {
			if (isLoclePortUsing(http_server_port_base + i) == false) {
				port_end = i;
				break;
			}
		}
		return (http_server_port_base + port_end);
	}

	private static boolean isLoclePortUsing(int port) {
		boolean flag = false;
		try {
			InetAddress theAddress = InetAddress.getByName("127.0.0.1");
			Socket socket = new Socket(theAddress, port);// 建立一个Socket连接
			flag = true;
			if (socket.isConnected())
				socket.close(); // 关闭连接
		} catch (Exception e) {
		}
		return flag;
	}

}
