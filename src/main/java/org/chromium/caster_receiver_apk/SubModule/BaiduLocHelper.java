/*
 * Passes location results from BaiduLoc to JavaScript callbacks in the content view. The
 * constructor waits for a network connection, then gets the BaiduLoc instance and starts locating
 * with JsCallback. addJSListener registers a JavaScript function name. Each result is posted to
 * the main thread, every registered function is called once with the message, and the list is then
 * cleared. setContentViewProxy must be called before a result arrives, because the callback
 * evaluates script through mContentViewProxy.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.os.Handler;
import android.os.Looper;

import cn.seldanix.baidulocation.BaiduLoc;
import cn.seldanix.process_utils.NetConnectionHelper;

import java.util.ArrayList;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.QCastContentViewProxy;
import org.json.JSONObject;

public class BaiduLocHelper {
    private static final String TAG = "BaiduLocHelper";

    private static TvMainActivity mTvMainActivity = null;
    private QCastContentViewProxy mContentViewProxy;

    /**
     * JavaScript function names waiting for the next location result. Duplicates are never stored,
     * and the list is emptied after each delivery.
     */
    private ArrayList<String> mJsListeners = new ArrayList<String>();
    private BaiduLoc mBaiduLoc = null;
    private Handler mMainThreadHandler;
    private BaiduLoc.BaiduLocCallBack mJsCallback;

    public BaiduLocHelper(TvMainActivity main_activity) {
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mJsCallback = new JsCallback();
        mTvMainActivity = main_activity;

        //联网成功后再获取定位实例并启动定位
        NetConnectionHelper.callWhenNetworkConnected(new Runnable(){
            @Override
            public void run() {
                mBaiduLoc = BaiduLoc.getInstance(mTvMainActivity.getActualActivity());
                mBaiduLoc.startLocating_Java(mJsCallback);
            }}, true);
    }

    public void setContentViewProxy(QCastContentViewProxy content_view) {
        mContentViewProxy = content_view;
    }

    /**
     * Adding "onLoc" twice keeps a single entry, so that function is called only once per result.
     */
    public void addJSListener(String listener) {
        for (int i = 0; i < mJsListeners.size(); i++) {
            if (mJsListeners.get(i).equals(listener))
                return;
        }
        mJsListeners.add(listener);

        // A size of 1 means the list was empty before this call, so locating restarts only for the
        // first waiter after a delivery. While mBaiduLoc is still null (no network yet), the start
        // in the constructor's callback serves the waiters.
        if (mBaiduLoc != null && mJsListeners.size() == 1) {
            mBaiduLoc.startLocating_Java(mJsCallback);
        }
    }

    class JsCallback implements BaiduLoc.BaiduLocCallBack {
        @Override
        public void BaiduLocMessage(final String baiduLocMessage) {
            //切换到主线程回调所有JS监听者，回调后清空监听列表
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < mJsListeners.size(); i++) {
                        // For listener "cb" and message abc, this evaluates cb("abc").
                        // JSONObject.quote escapes quotes and backslashes so the message stays one
                        // string literal.
                        mContentViewProxy.evaluateJavaScript(mJsListeners.get(i) + "(" + JSONObject.quote(baiduLocMessage) + ")");
                    }
                    mJsListeners.clear();
                }
            });
        }
    }
}
