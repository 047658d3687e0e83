/*
 * Shows one dialog at a time inside a single app-supplied container view rather than in a separate
 * window. A Builder collects text and listeners in Params, inflates a layout chosen by screen
 * width in dp, and applies those values to a new CustomDialog. show() adds that dialog's view to
 * the shared static container and focuses a button. A button click, or a BACK key release on a
 * button, goes through dismiss(), which calls the dismiss listener, empties and hides the
 * container and clears the dialog's view. setContainer must run before any dialog is built or
 * shown, since several methods synchronize on the container.
 */
package cn.seldanix.custom_dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class CustomDialog implements DialogInterface {
	private final static String TAG = CustomDialog.class.getSimpleName();
	/**
	 * Shared by every instance, so only one dialog can occupy it; it is also the lock for dialog
	 * state, which is why it must be set before any use.
	 */
	private static ViewGroup mDialogContainer = null;
	private View mDialogView = null;
	private DialogInterface.OnDismissListener mOnDismissListener = null;
	/**
	 * Button that last lost focus, pulled back into focus by mKeepFocusRunnable; cleared when a
	 * button gains focus or the dialog is dismissed.
	 */
	private Button mKeepFocusButton = null;
	private Runnable mKeepFocusRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Checked under the container lock because dismiss() clears the field under the same
			// lock, so a runnable that fires after dismissal does nothing.
			synchronized (mDialogContainer) {
				if(mKeepFocusButton != null) {
					mKeepFocusButton.requestFocus();
				    Log.i(TAG, "Focus CustomDialog");					
				}
			}
		}
		
	};
	/**
	 * Runs the focus runnable on the UI thread, where views may be touched.
	 */
	Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Holds the builder's values until create(View) applies them to a dialog.
	 */
	private static class Params {
		CharSequence title_;
		CharSequence message_;
		CharSequence positive_btn_txt_;
		CharSequence negative_btn_txt_;
		DialogInterface.OnClickListener positive_btn_listener_;
		DialogInterface.OnClickListener negative_btn_listener_;
		DialogInterface.OnDismissListener on_dismiss_listener;
	}
	
	@SuppressLint("Assert")
	public static synchronized void setContainer(ViewGroup view) {
		// Asserts that only one container is installed and that it starts empty; making it
		// invisible keeps it hidden until show() adds a dialog.
		assert(mDialogContainer == null && view.getChildCount() == 0);
		mDialogContainer = view;
		mDialogContainer.setVisibility(View.INVISIBLE);
	}

	/**
	 * Moves focus into the container only while a dialog is in it.
	 */
	@SuppressLint("Assert")
	public static void requestFocus() {
		assert(mDialogContainer != null);
		if(mDialogContainer.getChildCount() != 0) {
			mDialogContainer.requestFocus();
		}
	}

	public void setView(View view) {
		synchronized (mDialogContainer) {
			mDialogView = view;
		}
	}
	
	public void setTitle(CharSequence title) {
		// Looks the child up in the current view, so setView must come first; a null title leaves
		// the view's visibility as the layout sets it.
		View view = mDialogView.findViewById(R.id.title);
		if (title != null) {
			view.setVisibility(View.VISIBLE);
			((TextView) view).setText(title);
		}
	}

	public void setMessage(CharSequence message) {
		View view = mDialogView.findViewById(R.id.message);
		if (message == null) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			((TextView) view).setText(message);
		}
	}
	
	public void setMessageView(View msgview) {
		// Replaces whatever the content group holds with msgview, sized to its own content.
		ViewGroup view = (ViewGroup)mDialogView.findViewById(R.id.content);
		view.removeAllViews();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		view.addView(msgview, params);
	}
	
	public void setButton(final int which_btn, CharSequence text,
			final DialogInterface.OnClickListener listener) {
		Button button = getButton(which_btn);
		
		// A null text hides this button and the divider between the two buttons, leaving the other
		// button alone.
		if (text == null) {
			button.setVisibility(View.GONE);
			View mid = mDialogView.findViewById(R.id.button_middle);
			mid.setVisibility(View.GONE);
		} else {
			button.setText(text);
			button.setVisibility(View.VISIBLE);
			// The divider shows only when both buttons are visible; e.g. when the builder sets the
			// positive and then the negative text, the divider appears on the second call.
			if(getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE && getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE) {
				View mid = mDialogView.findViewById(R.id.button_middle);
				mid.setVisibility(View.VISIBLE);
			}
			// Every touch event is consumed, so the button's default touch handling does not run;
			// a release triggers the click.
			button.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Log.i(TAG, "Button.onTouch() which:" + which_btn + " action:" + event.getAction());
					if (event.getAction() == MotionEvent.ACTION_UP) {
						v.performClick();
					}
					return true;
				}});
			button.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					Log.i(TAG, "Button onKey() which:" + which_btn + " keyCode:" + keyCode + " action:" + event.getAction());
					boolean ret = false;
					// Other keys return false so the button's normal key handling still runs.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
						dismiss();
						ret = true;
					}
					return ret;
				}});
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				   Log.i(TAG, "Button.onClick() which:" + which_btn);
				   onButtonClick(which_btn, listener);
				}
			});
			button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					Log.d(TAG, "Dialog Button Focus Change. which="+which_btn+" hasfocus="+hasFocus);
					// On losing focus the button is remembered and focus is pulled back after 500
					// ms; either button gaining focus cancels the pending pull, so moving between
					// the two buttons keeps focus inside the dialog.
					if(!hasFocus) {
						mKeepFocusButton = (Button)v;
						mMainHandler.postDelayed(mKeepFocusRunnable, 500);
					} else {
						mKeepFocusButton = null;
						mMainHandler.removeCallbacks(mKeepFocusRunnable);
					}
				}
				
			});
		}
	}

	/**
	 * Maps the two DialogInterface constants to the layout's button ids; any other value, such as
	 * BUTTON_NEUTRAL, gives null.
	 */
	public Button getButton(int which_btn) {
		int btn_resid = -1;
		switch(which_btn) {
		case DialogInterface.BUTTON_POSITIVE:
			btn_resid = R.id.dialog_positiveButton;
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			btn_resid = R.id.dialog_negativeButton;
			break;
		default:
			return null;
		}
		return (Button)mDialogView.findViewById(btn_resid);
	}
	
	public void show() {
		assert(mDialogContainer != null);
		synchronized(mDialogContainer) {
			if(mDialogView == null) {
				Log.e(TAG, "CustomDialog can't show, it is view is empty.");
			}
			else {
				View dialog_view = null;
				// The container holds at most one child, the dialog currently shown.
				if(mDialogContainer.getChildCount() != 0) {
					dialog_view = mDialogContainer.getChildAt(0);
				}
				if(dialog_view != null && dialog_view != mDialogView) {
					Log.e(TAG, "another CustomDialog is showing");
				} else {
					// The same dialog is already present and was only hidden by hide(), so it is
					// made visible again rather than added twice.
					if(dialog_view == mDialogView) {
						mDialogView.setVisibility(View.VISIBLE);
					}
					else {
						ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT, 
								ViewGroup.LayoutParams.WRAP_CONTENT,
								Gravity.CENTER);
						mDialogContainer.addView(mDialogView, params);
						mDialogContainer.setVisibility(View.VISIBLE);
						// Focus goes to the positive button, or to the negative one when the
						// positive is not visible, so key navigation starts on a button.
						Button focus_btn = this.getButton(DialogInterface.BUTTON_POSITIVE);
						if(focus_btn == null || focus_btn.getVisibility() != View.VISIBLE) {
						   focus_btn = this.getButton(DialogInterface.BUTTON_NEGATIVE);
						}
						if(focus_btn != null && focus_btn.getVisibility() == View.VISIBLE) {
						       focus_btn.clearFocus();
						       focus_btn.requestFocus();
						}
						Log.i(TAG, "show CustomDialog");
					}
				}
				
			}
		}
	}
	
	/**
	 * Hides only the dialog view; the container stays visible and the view stays attached, so
	 * show() can restore it.
	 */
	public void hide() {
		if(mDialogView != null) {
			mDialogView.setVisibility(View.INVISIBLE);
		}
	}
	
	public void dismiss() {
		synchronized (mDialogContainer) {
			// Only the dialog that occupies the container is dismissed, and only once.
			if (mDialogView == null || mDialogContainer.indexOfChild(mDialogView) < 0) {
				return;
			}
			if(mOnDismissListener != null) {
				mOnDismissListener.onDismiss(this);
			}
			// Emptying the container frees it for the next dialog, and nulling mDialogView makes
			// later dismiss calls return early and a later show() on this instance only log an
			// error.
			mDialogContainer.removeAllViews();					
			mDialogContainer.setVisibility(View.INVISIBLE);
			mDialogView = null;
			mKeepFocusButton = null;
			Log.i(TAG, "dismiss CustomDialog");
		}
	}

	@Override
	public void cancel() {
		dismiss();
	}
	
	/**
	 * Protected so dialogs come from Builder or a subclass; the assert requires setContainer to
	 * have run.
	 */
	protected CustomDialog() {
		assert(mDialogContainer != null);
	}
	
	protected void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		mOnDismissListener = listener;
	}

	private void onButtonClick(int which, DialogInterface.OnClickListener listener) {
		Log.i(TAG, "onButtonClick which:" + which + " listener:" + listener);
		// Dismisses on every click, even when no listener was given, and before the listener, so
		// that the listener can show a follow-up dialog.
		dismiss();
		if(listener != null) {
		    listener.onClick(this, which);
		}
	}
	
	/**
	 * The setters only record values; no view is touched until create.
	 */
	public static class Builder {
		private final Params param_;
		private final Context context_;
		
		public Builder(Context context) {
			context_ = context;
			param_ = new Params();
		}
		
		public Builder setTitle(CharSequence title) {
			param_.title_ = title;
			return this;
		}
		
		public Builder setMessage(CharSequence message) {
			param_.message_ = message;
			return this;
		}
		
		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			param_.positive_btn_txt_ = text;
			param_.positive_btn_listener_ = listener;
			
			return this;
		}
		
		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			param_.negative_btn_txt_ = text;
			param_.negative_btn_listener_ = listener;
			
			return this;
		}
		
		public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
			param_.on_dismiss_listener = listener;
			return this;
		}
		
		@SuppressLint("InflateParams")
		public CustomDialog create() {
			final int resid = getDialogViewResId();
			return create(resid);
		}
		
		public CustomDialog create(int resid) {
			LayoutInflater inflater = (LayoutInflater)context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so show() supplies the layout params when it adds the
			// view to the container.
			View layout = inflater.inflate(resid, null);
			
			return create(layout);
		}
		
		public CustomDialog create(View layout) {
		    // setView must run before the other setters, which look up child views in it.
		    CustomDialog dialog = new CustomDialog();
		    dialog.setView(layout);
			dialog.setTitle(param_.title_);
			dialog.setMessage(param_.message_);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, param_.positive_btn_txt_, param_.positive_btn_listener_);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, param_.negative_btn_txt_, param_.negative_btn_listener_);
			dialog.setOnDismissListener(param_.on_dismiss_listener);
					
			return dialog;
		}
		protected Context getContext() {
			return context_;
		}
		
		/**
		 * Returns the screen width in dp, pixels divided by density; e.g. 1920 px wide at density
		 * 1.5 gives 1280.
		 */
		protected float getDpiScale() {
			WindowManager winmgr = (WindowManager)context_.getSystemService(Context.WINDOW_SERVICE);
			Display display = winmgr.getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			return dm.widthPixels / dm.density;
		}
		
		/**
		 * Example: a width of 1920 dp picks custom_dialog_1080p, 1280 dp picks custom_dialog, and
		 * 960 dp picks custom_dialog_960.
		 */
		protected int getDialogViewResId() {
			float dpi_scale = getDpiScale();
			final int resid;
			if(dpi_scale > 1900) {//1080p
				resid = R.layout.custom_dialog_1080p;
			} else if(dpi_scale < 1000) {//960p
				resid = R.layout.custom_dialog_960;
			} else {//720p 
				resid = R.layout.custom_dialog;
			}
			return resid;
		}
	}
    

}
