/*
 * Abstract TV main activity for an H5 runtime that builds its page from named helper objects, each
 * holding modules keyed by class name. onCreate registers a RuntimeListener on the runtime proxy,
 * and that listener drives startup in stages. preBrowserStart builds the root layout and base
 * helper, and onBrowserSoLoaded runs the subclass's initialHelpers. onBrowserStarting,
 * onBrowserReady and onHomepageReady then notify each helper in mMoudleHelperListInOrder, in list
 * order. The Android lifecycle callbacks start and stop the HTTP server module and record a status
 * string, and onStop may schedule a delayed exit. That exit is guarded by mTimeoutShutDownToken,
 * which onResume increments to cancel it.
 */
package org.chromium.caster_receiver_apk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.seldanix.LetvParser;
import cn.seldanix.base.HttpServerHelper;
import cn.seldanix.custom_dialog.CustomDialog;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_common.control_manager.ControlManagerProcessor;
import cn.seldanix.dyload_common.control_manager.SeldaNixCoreCtrlMgr;
import cn.seldanix.dyload_common.control_manager.SeldaNixDyLoadBooterCtrlMgr;
import cn.seldanix.dyload_common.control_manager.SeldaNixLauncherCtrlMgr;
import cn.seldanix.process_utils.LocalReleaseTvConfig;
import cn.seldanix.process_utils.SeldaNixPackageInfo;
import cn.seldanix.process_utils.SystemInfo;
import cn.tvapp88888888.ximalayafm.R;

import com.seldanix.h5runtime.H5Activity;
import com.seldanix.h5runtime.RuntimeProxy;
import com.seldanix.service_client.ReadXmlSettings;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.chromium.base.QCastSurfaceInterface;
import org.chromium.base.library_loader.LibraryLoader;
import org.chromium.caster_receiver_apk.SubModule.AdMasterHelper;
import org.chromium.caster_receiver_apk.SubModule.BootUpdateCenter;
import org.chromium.caster_receiver_apk.SubModule.LifecycleLogger;
import org.chromium.caster_receiver_apk.SubModule.QHomePageUpdater;
import org.chromium.content.browser.ChildProcessConnectionImpl;
import org.chromium.userlog.UserLog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 主页面activity
 */
public abstract class TvMainActivity extends H5Activity {
	private static final String TAG = "TvMainActivity";

	/**
	 * Main-looper handler shared with every ModulesHelper through main_thread_handler_; it runs
	 * the delayed exit runnables posted by prepareToExit.
	 */
	Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until preBrowserStart creates it, so getRootLayout returns null before the browser
	 * starts.
	 */
	FrameLayout mRootLayout = null;

	/**
	 * Generation counter for background exits. prepareToExit(false) increments it and captures the
	 * value, and its runnable exits only if the value is unchanged. Example: token 4 is captured,
	 * onResume raises it to 5 within 3000 ms, so the check 4 == 5 fails and nothing exits.
	 */
	int mTimeoutShutDownToken = 0;

	/**
	 * Read by finishAll. When mFrom is 0 it decides whether finish() is called at all; otherwise
	 * it decides whether command 4001 is posted after finish. Set by
	 * removeFromActivityStackWhenClose and by a manual prepareToExit.
	 */
	boolean mRemoveFromActivityStackWhenClose = false;

	/**
	 * Set by keepAliveWhenPaused (an APK install) and cleared in onResume: while set, onStop
	 * schedules no background exit.
	 */
	boolean mKeepAliveWhenPaused = false;

	/**
	 * Becomes true in setActiviyIsReadyToUse, called from onHomepageReady; nothing in this class
	 * sets it back to false.
	 */
	private boolean mIsActivityReadyToUse = false;
	/**
	 * Starts true so isActivityPaused reports paused until the first onResume.
	 */
	private boolean mActivityIsPaused = true;
	/**
	 * Set in onCreate. Used for the startup time log.
	 */
	private long mActivityStartTime;

	/**
	 * Last lifecycle stage reached: init, create, resume, pause, stop or destroy, as returned by
	 * getActivityStatus.
	 */
	private String mActivityStatus = "init";

	/**
	 * onHomepageReady removes any pending post of this runnable from mMainThreadHandler and resets
	 * it to null.
	 */
	private Runnable mReloadRunnable = null;
	
	/**
	 * 具体主页面逻辑由helpers维护
	 */
	public HashMap<String, ModulesHelper> mModulesHelperMap = new HashMap<String, ModulesHelper>();
	/**
	 * Helpers receive stage callbacks only if they are in this list, and in its order. The name
	 * map is separate, so preBrowserStart looks BaseHelper up by name and then appends it
	 * explicitly as the first entry.
	 */
	public ArrayList<ModulesHelper> mMoudleHelperListInOrder = new ArrayList<ModulesHelper>();

	/**
	 * quickGet cache keyed by class name. Only hits are stored, so a lookup that found nothing
	 * searches all helpers again on the next call.
	 */
	private HashMap<String, Object> mModuleQuickGetMap = new HashMap<String, Object>();

	/**
	 * 主页面runtime状态模式监听器
	 */
	private RuntimeProxy.RuntimeListener mRuntimeListener = new RuntimeProxy.RuntimeListener() {
		// Forwards to the helper registered under the name BrowserHelper, cast to BrowserHelper.
		@Override
		public void onAllTabCrashed() {
			((BrowserHelper) mModulesHelperMap.get("BrowserHelper")).onAllTabCrashed();
		}

		@Override
		public void onTabSwitchTo(String tab_name) {
			// Delegates to onBrowserTabSwitchEvent, a no-op unless a subclass overrides it.
			onBrowserTabSwitchEvent(tab_name);
		}

		/**
		 * 页面生命周期:libchromeview.so 将要加载之前。
		 * 所以这时候初始化一个rootLayout填充到decorview中
		 */
		@Override
		public void preBrowserStart() {
			// When mFrom is nonzero, the dex and content library paths from the intent go to the
			// child-process service and the library loader before the library loads. A missing dex
			// path is only logged, and both calls still run with null.
			if (mFrom != 0) {
				Intent intent = that.getIntent();

				String apkpath = intent.getStringExtra("extra.dex.path");
				if (apkpath == null) {
					Log.e(TAG, "get extra data [extra.dex.path] from Intent failed.");
				}

				String content_lib_path = null;
				// Only an Error is caught here; if one is thrown, content_lib_path stays null and
				// is passed on as null.
				try {
					content_lib_path = intent.getStringExtra("extra.content.solib.path");
				} catch (Error e) {
					Log.e(TAG, "get extra data [extra.content.solib.path] from Intent failed.");
				}
				ChildProcessConnectionImpl.usePluginProxyService(apkpath, content_lib_path);
				LibraryLoader.setContentShellLibraryPath(content_lib_path);
			}
			
			// The root layout wraps the inflated main_activity layout, both at match-parent size;
			// it must be set as content before the content_view_container lookup below can find
			// the browser container.
			mRootLayout = new RootFrameLayout(that);
			FrameLayout main_activity_layout = (FrameLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.main_activity, null);
			mRootLayout.addView(main_activity_layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			setContentView(mRootLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

			// Abstract hook; the next line fetches BaseHelper by name from mModulesHelperMap, so
			// the subclass must register it there under that name.
			initBaseHelper();
			mMoudleHelperListInOrder.add(getHelper("BaseHelper"));

			// Runs after the layout is set and BaseHelper is listed, and before the browser
			// container and disk cache size are handed to the runtime proxy.
			doPreBrowserStart();
			getRuntimeProxy().setBrowserContainer((FrameLayout) findViewById(R.id.content_view_container));
			getRuntimeProxy().setMaxDiskCacheSize(LocalReleaseTvConfig.getConfig(getActualActivity()).mMaxDiskCacheSize);
		}
		
		/**
		 * 当libchromeview 装载完毕，执行初始化各功能helper
		 */
		@Override
		public void onBrowserSoLoaded() {
			DyLoadConstantsDup.appendTimeStampToArray("TvMainActivity::onLibraryLoaded()", 0);

			// Custom dialogs are placed in the custom_dialog_layer view; this is set before
			// initialHelpers runs.
			CustomDialog.setContainer((ViewGroup) findViewById(cn.seldanix.base.R.id.custom_dialog_layer));

			// Abstract hook where the subclass builds the remaining helpers; those it appends to
			// mMoudleHelperListInOrder follow BaseHelper in every later stage callback.
			initialHelpers();
		}

		/**
		 * 页面生命周期: libchromeview.so加载完毕之后，按顺序通知各helper浏览器正在启动
		 */
		@Override
		public void onBrowserStarting() {
			for (int i = 0; i < mMoudleHelperListInOrder.size(); i++) {
				Log.i(TAG, "onCreate(): onBrowserStarting class=" + mMoudleHelperListInOrder.get(i));
				mMoudleHelperListInOrder.get(i).onBrowserStarting();
			}
			getRuntimeProxy().resetHomepageRetry(3000, 3); // 设置首页加载失败的重试间隔和次数
		}

		/*
		 * 页面生命周期: browser完成，通知各helper并设置首页地址
		 */
		@Override
		public void onBrowserReady() {

			RuntimeProxy runtime_proxy = getRuntimeProxy();

			DyLoadConstantsDup.appendTimeStampToArray("TvMainActivity::finishInitialization()", 0);
			Log.i("StartUpTimeStamp", "TvMainActivity::finishInitialization() timestamp(msec) " + SystemClock.elapsedRealtime());

			// With a local homepage configured, this blocks for up to 500 ms waiting on the
			// QHomePageUpdater boot update, so the homepage URL read below may already be
			// refreshed.
			if (LocalReleaseTvConfig.getConfig(getActualActivity()).mUseLocalHomePage) {
				Log.i(TAG, "finishInitialization(): wait for homepage updating for 500ms");
				BootUpdateCenter.getCenter(getActualActivity()).waitUpdateDone(QHomePageUpdater.BOOT_UPDATE_ID, 500L);
			}
 
			// Helpers are notified before the homepage URL is set.
			for (int i = 0; i < mMoudleHelperListInOrder.size(); i++) { 
				Log.i(TAG, "finishInitialization(): onBrowserReady class=" + mMoudleHelperListInOrder.get(i));
				mMoudleHelperListInOrder.get(i).onBrowserReady();
			}

			// 如果Intent指定了首页，则用指定的，没有的情况下用默认的
			runtime_proxy.setHomepageUrl(getModule("BrowserHelper", QHomePageUpdater.class).getUrl());
			// getStringExtra returns null for an absent extra, which keeps the default URL from
			// BrowserHelper's QHomePageUpdater; an Error is only logged.
			try {
				String homepage = that.getIntent().getStringExtra("extra.homepage.url");
				if (homepage != null) {
					runtime_proxy.setHomepageUrl(homepage);
				}
			} catch (Error e) {
				Log.e(TAG, "Your launcher is too old");
			}

			Log.i(TAG, "finishInitialization(): done");
			// Elapsed seconds since onCreate. Example: a start of 10000 ms and a current time of
			// 12500 ms log 2.5.
			Log.i(TAG, "********************** TvMainActivity execute time(sec): " + ((float) SystemClock.elapsedRealtime() - mActivityStartTime) / 1000);
		}

		/*
		 * 页面生命周期: 首页准备完毕，关闭闪屏并通知各helper
		 */
		@Override
		public void onHomepageReady() {
			DyLoadConstantsDup.appendTimeStampToArray("TvMainActivity::onHomepageReady()", 0);
			// Startup timestamps are sent before the splash is closed and the helpers are
			// notified.
			sendStartupTimeStampInfo();
			Log.i(TAG, "zyl: onHomepageReady");
			if (mReloadRunnable != null) {
				mMainThreadHandler.removeCallbacks(mReloadRunnable);
				mReloadRunnable = null;
			}

			// Marks the activity usable and posts the splash-close command before the helpers'
			// onHomepageReady calls.
			setActiviyIsReadyToUse();

			for (int i = 0; i < mMoudleHelperListInOrder.size(); i++) {
				mMoudleHelperListInOrder.get(i).onHomepageReady();
			}

			// Focus goes to the dialog layer only after every helper has handled onHomepageReady.
			CustomDialog.requestFocus();
		}

		/*
		 * 页面返回到根页面时，显示退出对话框
		 */
		@Override
		public void onBackingOnRoot() {
			((UiHelper) mModulesHelperMap.get("UiHelper")).showExitDialog();
		}

		/*
		 * 记录新标签页加载的用户日志
		 */
		@Override
		public void onLogNewTabLoading(String url, String title, long elapsed_time, String status) {
			UserLog.packUserLogMessage(UserLog.USER_ACTION_START_NEW_TAB, elapsed_time, url, title, status, true);
		}

		/*
		 * 页面下载请求交给UtilsHelper处理
		 */
		@Override
		public void onDownload(String download_url, String origin_download_url, String suggest_name, String mime_type, long total_size_bytes) {
			((UtilsHelper) mModulesHelperMap.get("UtilsHelper")).onDownload(download_url, origin_download_url, suggest_name, mime_type, total_size_bytes);
		}
	};

	/**
	 * ModulesHelpers: 用来管理具体业务的模块的组合, <br>
	 * 各Moudle通过mainActivity的 getHelper(String helper_name) 和getModule(String
	 * helper_name,Class <T> module_clazz)获取
	 */

	public static class ModulesHelper {
		/**
		 * Modules are keyed by fully qualified class name; putting another module under the same
		 * key replaces the earlier one.
		 */
		private HashMap<String, Object> modules_list_ = new HashMap<String, Object>();

		protected TvMainActivity tv_main_activity_ = null;
		protected Handler main_thread_handler_ = null;

		public ModulesHelper(TvMainActivity main_activity) {
			tv_main_activity_ = main_activity;
			main_thread_handler_ = tv_main_activity_.mMainThreadHandler;
		}

		public void onBrowserStarting() {
		}

		public void onBrowserReady() {
		}

		public void onHomepageReady() {
		}

		/**
		 * The key is the object's runtime class, so getModule finds it only by that exact class,
		 * not by an interface or superclass; the two-argument form registers under a chosen type.
		 */
		protected void putModule(Object module) {
			String module_name = module.getClass().getName();
			Log.i(TAG, "putModule(): Object name=" + module_name);
			modules_list_.put(module_name, module);
		}

		protected <T> void putModule(Class<T> module_name_clazz, Object module) {
			String module_name = module_name_clazz.getName();
			Log.i(TAG, "putModule(): Object name=" + module_name);
			modules_list_.put(module_name, module);
		}

		/**
		 * 按类名获取已放入的module，没有则返回null
		 */
		@SuppressWarnings("unchecked")
		public <T> T getModule(Class<T> module_clazz) {
			// Returns null when nothing is stored under the class name. The cast is unchecked, so
			// a module stored under a type it does not implement fails at the caller's assignment.
			return !modules_list_.containsKey(module_clazz.getName()) ? null : (T) modules_list_.get(module_clazz.getName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mActivityStatus = "create";

		mActivityStartTime = SystemClock.elapsedRealtime();
		Log.i("StartUpTimeStamp", "TvMainActivity::onCreate() refactored timestamp(msec) " + mActivityStartTime);
		DyLoadConstantsDup.appendTimeStampToArray("TvMainActivity::onCreate()", 0);

		// send prompt infos to launcher,start counting
		ControlManagerProcessor ctrlmgr_processor = SeldaNixLauncherCtrlMgr.getProcessor();
		if (ctrlmgr_processor != null) {
			JSONObject splashscreen_status = new JSONObject();
			String[] stringArray = that.getResources().getStringArray(R.array.splashscreen_status_launching_logicmodule);
			try {
				splashscreen_status.put("prompt_list", ControlManagerProcessor.convArrayToJSONArray(stringArray));
				splashscreen_status.put("estimated_time", 10.);
				splashscreen_status.put("spare_msec_range", ControlManagerProcessor.convArrayToJSONArray(new Integer[] { 5000, 10000 }));
				ctrlmgr_processor.postCommand(4004, splashscreen_status);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Package info requests made through SeldaNixPackageInfo are answered by this activity's
		// getPackageInfo.
		SeldaNixPackageInfo.setSelfPackageInfo(new SeldaNixPackageInfo.SelfPackageInfo() {
			public PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
				return TvMainActivity.this.getPackageInfo(context);
			}
		});

		mSkipLaunchBrowser = false;

		AdMasterHelper.init(this);

		// Added before super.onCreate, so runtime callbacks fired during that call already reach
		// the listener.
		getRuntimeProxy().addListener(mRuntimeListener);

		super.onCreate(savedInstanceState);

		SeldaNixCoreCtrlMgr.setProcessor(new SeldaNixCoreCtrlMgrProcessor());

		try {
			// The version code is stored as a decimal string; any exception is only printed.
			int vercode = getPackageInfo(that).versionCode;
			DyLoadConstantsDup.setSeldaNixCoreVerCode(that, Integer.toString(vercode));
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.e(TAG, "onCreate(): seldanix-core token ================================================== 20151117");
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume");

		mActivityStatus = "resume";

		super.onResume();

		// The HTTP server starts on every resume when the UtilsHelper helper holds an
		// HttpServerHelper. UtilsHelper must be registered; a missing module logs an error with a
		// stack trace and is skipped.
		HttpServerHelper http_server = getModule("UtilsHelper", HttpServerHelper.class);
		if (null != http_server) {
			http_server.startHttpServer();
		}
		LifecycleLogger.onResume(this);
		MobclickAgent.onResume(that);

		mActivityIsPaused = false;
		// Keep-alive lasts only until this resume, so the next onStop may schedule a background
		// exit again.
		mKeepAliveWhenPaused = false;

		// Invalidates any background exit already scheduled by prepareToExit(false).
		++mTimeoutShutDownToken;

		if (!mSkipLaunchBrowser) {
		} else {
		}
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause");

		mActivityStatus = "pause";

		mActivityIsPaused = true;

		if (!mSkipLaunchBrowser) {
			super.onPause();
			LifecycleLogger.onPause(this);
			MobclickAgent.onPause(that);
		} else {
			super.onPause();
			LifecycleLogger.onPause(this);
			MobclickAgent.onPause(that);
		}

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    Log.i(TAG, "onSaveInstanceState");
	    super.onSaveInstanceState(outState);
	}
	

	@Override
	public void onStop() {
		Log.i(TAG, "onStop");

		mActivityStatus = "stop";
		
		LifecycleLogger.onStop(this);

		// With the browser launched, the order is: stop the HTTP server, call super.onStop, post
		// the splash close, then schedule a background exit unless keep-alive is set or
		// exitInBackground says no.
		if (!mSkipLaunchBrowser) {
			HttpServerHelper http_server = getModule("UtilsHelper", HttpServerHelper.class);
			if (null != http_server) {
				http_server.stopHttpServer();
			}
			super.onStop();
			
			closeSplashScreen();
			if (!mKeepAliveWhenPaused && exitInBackground()) {
				prepareToExit(false);
			}
		} else {
			super.onStop();
		}

	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");

		mActivityStatus = "destroy";
		
		// LifecycleLogger receives onStop again here, as in onStop.
		LifecycleLogger.onStop(this);
		AdMasterHelper.terminateSDK();
		super.onDestroy();

		// Kills the activity's own process after super.onDestroy, so every static and helper state
		// is lost with it.
		android.os.Process.killProcess(android.os.Process.myPid());

	}

	public FrameLayout getRootLayout() {
		return mRootLayout;
	}

	/**
	 * One-shot: onResume clears the flag, so it covers only the next stop.
	 */
	public void keepAliveWhenPaused() {
		mKeepAliveWhenPaused = true;
	}

	public void removeFromActivityStackWhenClose() {
		mRemoveFromActivityStackWhenClose = true;
	}

	public ModulesHelper getHelper(String helper_name) {
		return mModulesHelperMap.get(helper_name);
	}

	/**
	 * helper_name must be registered in mModulesHelperMap. A missing module returns null and logs
	 * an error with a stack trace; hasModule checks without logging.
	 */
	public <T> T getModule(String helper_name, Class<T> module_clazz) {
		T obj = getHelper(helper_name).getModule(module_clazz);
		if (null == obj) {
			Log.e(TAG, "getModule(): no contains helper=" + helper_name + " module name=" + module_clazz.getName(),new Throwable());
		}
		return obj;
	}

	/**
	 * 快速已知Interface或对象，从已初始化完成的所有helper中获取module，速度慢于getModule，但适合快速理解场景使用，避免过长代码。
	 * 
	 * @param clazz
	 *            已知Interface或Class
	 * @return 对应module 或者null
	 */
	@SuppressWarnings("unchecked")
	public <T> T quickGet(Class<T> clazz) {
		// First use searches helpers in list order and caches the first hit. Example: if two
		// helpers both hold a Foo, the earlier one is returned from then on, even if a module is
		// later replaced. Helpers only in the map are never searched.
		if (!mModuleQuickGetMap.containsKey(clazz.getName())) {
			Object module;
			for (int i = 0; i < mMoudleHelperListInOrder.size(); i++) {
				module = mMoudleHelperListInOrder.get(i).getModule(clazz);
				if (module != null) {
					mModuleQuickGetMap.put(clazz.getName(), module);
					return (T) module;
				}
			}
			Log.e(TAG, "quickGet(): no contains module name=" + clazz.getName(),new Throwable());
			return null;
		} else {
			return (T) mModuleQuickGetMap.get(clazz.getName());
		}
	}

	public boolean hasModule(String helper_name, Class<?> module_clazz) {
		ModulesHelper helper = getHelper(helper_name);
		// Null-tolerant check for an unregistered helper or module; it logs nothing.
		return null != helper && null != helper.getModule(module_clazz);
	}

	public void setActiviyIsReadyToUse() {
		mIsActivityReadyToUse = true;
		closeSplashScreen();
	}

	public boolean isActivityReadyToUse() {
		return mIsActivityReadyToUse;
	}

	public boolean isActivityPaused() {
		return mActivityIsPaused;
	}

	public String getActivityStatus() {
		return mActivityStatus;
	}

	public void prepareToExit() {
		prepareToExit(true);
	}

	/**
	 * false schedules an exit 3000 ms later guarded by mTimeoutShutDownToken, without finishing
	 * the activity. Both paths post the splash-close command.
	 */
	public void prepareToExit(boolean manual_exit) {
		Log.i(TAG, "prepareToExit manual_exit = " + manual_exit);
		if (manual_exit) {
			String content_id = ReadXmlSettings.getContentId(getActualActivity());
			Log.i(TAG, "prepareToExit(): send end log contentId=" + content_id);
			// A manual exit always marks the activity for removal, finishes at once, and calls
			// exitSeldaNix 1500 ms later with no token check.
			mRemoveFromActivityStackWhenClose = true;
			finishAll();
			mMainThreadHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					exitSeldaNix();
				}
			}, 1500);
		} else {
			++mTimeoutShutDownToken;
			final int timeout_token = mTimeoutShutDownToken;
			mMainThreadHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (timeout_token == mTimeoutShutDownToken) {
						String content_id = ReadXmlSettings.getContentId(getActualActivity());
						Log.i(TAG, "prepareToExit(): send end log contentId=" + content_id);
						exitSeldaNix();
					}
				}
			}, 3000);
		}
		closeSplashScreen();
		// The exception is created only to print the current call stack; it is not thrown.
		new Exception("TvMainActivity::prepareToExit("+manual_exit+")").printStackTrace();
	}

	public void finishAll() {
		Log.i(TAG, "finishAll() mRemoveFromActivityStackWhenClose = " + mRemoveFromActivityStackWhenClose);
		// When mFrom is 0, finish runs only if removal was requested. Otherwise finish always
		// runs, and command 4001 is posted if removal was requested and a launcher processor
		// exists.
		if (mFrom == 0) {
			if (mRemoveFromActivityStackWhenClose) {
				finish();
			}
		} else {
			finish();
			if (mRemoveFromActivityStackWhenClose) {
				ControlManagerProcessor ctrlmgr_processor = SeldaNixLauncherCtrlMgr.getProcessor();
				if (ctrlmgr_processor != null) {
					ctrlmgr_processor.postCommand(4001, null);
				}
			}
		}
	}

	/**
	 * Stops the HTTP server module and closes the LetvParser instance returned by get(null), if
	 * any; it does not finish the activity.
	 */
	protected void exitSeldaNix() {
		Log.i(TAG, "exitSeldaNix");

		HttpServerHelper http_server = getModule("UtilsHelper", HttpServerHelper.class);
		if (null != http_server) {
			http_server.stopHttpServer();
		}
		LetvParser letvparser = LetvParser.get(null);
		if (null != letvparser) {
			letvparser.close();
		}
	}

	private static String getUrlFromIntent(Intent intent) {
		// Returns the intent's data string, or null when the intent is null.
		return (intent != null) ? intent.getDataString() : null;
	}

	public boolean exitInBackground() {
		// Returns false in VR mode. Otherwise it starts from the intent extra (default true) and
		// turns false when the foreground task's top activity belongs to this package and the
		// device is not skyworth.
		if (QCastSurfaceInterface.isVR()) {
			return false;
		} else {
			Intent intent = that.getIntent();
			boolean exit_inbg_flag = true;

			try {
				// Only an Error is caught; the default of true is then kept.
				exit_inbg_flag = intent.getBooleanExtra("extra.seldanix.sdk.exit_in_background", true);
			} catch (Error e) {
				Log.e(TAG, "Your launcher is too old");
			}

			// 当前应用在栈顶时不退出（skyworth设备除外）
			String pkgname = that.getApplicationContext().getPackageName();
			ActivityManager am = (ActivityManager) that.getSystemService(Context.ACTIVITY_SERVICE);
			// Asks for at most one task, the one in the foreground.
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			if (taskInfo != null) {
				// The device name is lowercased with the default locale before the check, so a
				// name like Skyworth TV matches and keeps the flag.
				if (taskInfo.get(0).topActivity.getPackageName().equals(pkgname) && !SystemInfo.getSystemDeviceName().toLowerCase(Locale.getDefault()).contains("skyworth")) {
					exit_inbg_flag = false;
					Log.i(TAG, "No exit for top activity");
				}
			}
			return exit_inbg_flag;
		}
	}

	public void closeSplashScreen() {
		// Posts command 4003 only if a launcher processor is registered; callers may run this
		// several times, each posting again.
		ControlManagerProcessor ctrlmgr_processor = SeldaNixLauncherCtrlMgr.getProcessor();
		if (ctrlmgr_processor != null) {
			ctrlmgr_processor.postCommand(4003, null);
		}
	}

	/**
	 * Called from preBrowserStart after BaseHelper is listed and before the browser container is
	 * set.
	 */
	protected abstract void doPreBrowserStart();

	protected void onBrowserTabSwitchEvent(String new_tab_name) {
	}

	protected abstract void initBaseHelper();

	protected abstract void initialHelpers();

	@Override
	protected boolean isSeldaNixInternalProject() {
		return true;
	}

	private void sendStartupTimeStampInfo() {
		// Merges three sources in order: the launcher's query 1001, the booter's query 1501, then
		// this process's launch timestamps. A query contributes only when it returns 0. A
		// JSONException skips the rest of that source but keeps entries already appended.
		JSONArray all_timestamp_info = new JSONArray();
		try {
			ControlManagerProcessor ctrlmgr_processor = SeldaNixLauncherCtrlMgr.getProcessor();
			if (ctrlmgr_processor != null) {
				JSONObject result = new JSONObject();
				int ret = ctrlmgr_processor.postQuery(1001, result);
				if (ret == 0) {
					JSONArray launcher_timestamp_info = result.getJSONArray("retval");
					for (int i = 0; i < launcher_timestamp_info.length(); i++) {
						all_timestamp_info.put(launcher_timestamp_info.get(i));
					}
				}
			}
		} catch (JSONException e) {
		}
		try {
			ControlManagerProcessor ctrlmgr_processor = SeldaNixDyLoadBooterCtrlMgr.getProcessor();
			if (ctrlmgr_processor != null) {
				JSONObject result = new JSONObject();
				int ret = ctrlmgr_processor.postQuery(1501, result);
				if (ret == 0) {
					JSONArray booter_timestamp_info = result.getJSONArray("retval");
					for (int i = 0; i < booter_timestamp_info.length(); i++) {
						all_timestamp_info.put(booter_timestamp_info.get(i));
					}
				}
			}
		} catch (JSONException e) {
		}
		try {
			JSONArray qcastcore_timestamp_info = DyLoadConstantsDup.getLaunchTimeStamp();
			for (int i = 0; i < qcastcore_timestamp_info.length(); i++) {
				all_timestamp_info.put(qcastcore_timestamp_info.get(i));
			}
		} catch (JSONException e) {
		}
		String all_timestamp = all_timestamp_info.toString();
		Log.i(TAG, "sendStartupTimeStampInfo: " + all_timestamp);
		// The merged array is sent as one startup-timestamp user log with a zero time value.
		UserLog.packUserLogMessage(UserLog.USER_ACTION_STARTUP_TIMESTAMP, 0.0F, "", "", all_timestamp, true);
	}
}
