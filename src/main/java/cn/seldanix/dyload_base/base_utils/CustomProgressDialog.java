/*
 * Wraps a horizontal ProgressDialog so it can be driven from any thread: every method posts its
 * work to a Handler on the main looper, where the dialog is created, changed and dismissed. Posts
 * run in call order, so calling create before show, setMessage or setProgress is enough. Before
 * create or after remove, those calls do nothing because of the null checks.
 */
package cn.seldanix.dyload_base.base_utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class CustomProgressDialog {
	Context mContext = null;
	Handler mMainHandler = null;
	private ProgressDialog mProgressDialog = null;
	
	/**
	 * An inner class whose fields are package-private, so only code in this package can fill them
	 * in; whichButton takes the DialogInterface button constants.
	 */
	public class Button {
		int whichButton;
		CharSequence text;
		DialogInterface.OnClickListener listener;
	}
	
	public CustomProgressDialog(Context context) {
		mContext = context;
		mMainHandler = new Handler(Looper.getMainLooper());
	}
	
	public void create(final Button[] buttons) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				//创建ProgressDialog对象
				mProgressDialog = new ProgressDialog(mContext);
				// The dialog ignores the back key and outside touches, so it stays up until remove
				// or a button closes it.
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			 // 设置ProgressDialog 是否可以按退回按键取消
				mProgressDialog.setCancelable(false);
			 // 设置ProgressDialog 的一个button
				if (buttons != null) {
					for (Button button : buttons) {
						mProgressDialog.setButton(button.whichButton, button.text, button.listener);
					}
				}
			 // 设置点击屏幕Dialog不消失
				mProgressDialog.setCanceledOnTouchOutside(false);
			}
		});
	}
	
	public void remove() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Clearing the field turns later calls into no-ops until create builds a new
				// dialog.
				if (mProgressDialog != null) {
					mProgressDialog.hide();
					mProgressDialog.cancel();
					mProgressDialog = null;
				}
			}
		});
	}
	
	public void show() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null)
					mProgressDialog.show();
			}
		});
	}
	
	public void hide() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null)
					mProgressDialog.hide();
			}
		});
	}
	
	public void setMessage(final String message) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null)
					mProgressDialog.setMessage(message);
			}
		});
	}
	
	public void setProgress(final int progress) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Progress is measured against the dialog's maximum, which is left at the
				// ProgressDialog default of 100.
				if (mProgressDialog != null)
					mProgressDialog.setProgress(progress);
			}
		});
	}
}
