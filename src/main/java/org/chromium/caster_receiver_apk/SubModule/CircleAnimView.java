/*
 * Controls a loading spinner overlay with a network-speed label, using views from the activity
 * layout. The spinner is shown either at given margins or centred on screen, and its size and text
 * are scaled from a 1280-pixel-wide baseline. While the video-buffering flag is set, hide calls
 * are ignored and NetSpeed updates are written into the label on the main thread. If the spinner
 * has no measured height yet, centring hides the outer frame and retries after 100 ms through
 * mFixCircleCenterPostion.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.seldanix.process_utils.ImageResourceManager;
import cn.seldanix.process_utils.SystemInfo;
import cn.tvapp88888888.ximalayafm.R;

import com.seldanix.h5runtime.tools.NetSpeed;

import java.text.DecimalFormat;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * 全屏转圈的图标View
 */
public class CircleAnimView {
    private static final String TAG = "CircleAnimView";
    private TvMainActivity mTvMainActivity=null;
    private FrameLayout mCirleAnimView = null;
    private FrameLayout mCirleAnimViewpv = null;
    /**
     * True from a completed show until a hide that is not blocked by buffering. Later shows only
     * reposition the spinner and do not reload the animation.
     */
    private boolean mIsCircleAnimationVisible = false;
    private TextView mTvspeed = null;
    private boolean mIsVideoBuffering = false;

    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public CircleAnimView(TvMainActivity activity){
        mTvMainActivity = activity;
        mCirleAnimView = (FrameLayout) mTvMainActivity.findViewById(R.id.loading_circle);
        mCirleAnimViewpv = (FrameLayout) mTvMainActivity.findViewById(R.id.loading_circle_anim_view);
        mTvspeed= (TextView)mTvMainActivity.findViewById(R.id.loading_circle_percent);
        hideCircleAnimView();

        NetSpeed net_speed = NetSpeed.getInstance();
        net_speed.setOnNetSpeedRefreshListener(mOnNetSpeedRefreshListener);
    }

    public void showCircleAnimView() {
        Log.i(TAG, "zyl: showCircleAnimView");
        // Passing false for change_position keeps whatever margins the frame already has.
        showCircleAnimView(0,0,false,1);
    }
    public void showCenterCircleAnimaView(){
        SystemInfo.ScreenInfo screen_info = SystemInfo.getScreenInfo();
        if (screen_info == null){
            Log.w(TAG, "showCenterCircleAnimaView(): screen info NOT ready");
        }
        else {
            // On a 1920x1080 screen with a 150x150 view, x = 960 - 75 = 885 and y = 540 - 75 =
            // 465.
            int y =(screen_info.ScreenHeight / 2 - mCirleAnimView.getHeight() / 2);
            int x =(screen_info.ScreenWidth / 2 - mCirleAnimView.getWidth() / 2);
            Log.d(TAG,"wmr:set postion:x= "+x+" y= "+y+"getHeight()/2= "+mCirleAnimView.getHeight()+" getWidth() / 2="+mCirleAnimView.getWidth()/2);
            showCircleAnimView(x,y,true,1);
            // A height of 0 means the view has not been measured, so the centre just computed is
            // off. The frame stays invisible until the retry recomputes the position with real
            // sizes and shows it again.
            if(mCirleAnimView.getHeight()==0)
            {
                mCirleAnimViewpv.setVisibility(View.INVISIBLE);
                mMainThreadHandler.postDelayed(mFixCircleCenterPostion, 100);
            }
        }
    }
    private Runnable mFixCircleCenterPostion = new Runnable(){
        @Override
        public void run()
        {
            mCirleAnimViewpv.setVisibility(View.VISIBLE);
            showCenterCircleAnimaView();
        }
    };
    public void showCircleAnimView(int x,int y,boolean change_position,int type) {
        // Cancels a pending centring retry so it cannot move a spinner that was just placed
        // explicitly or shown elsewhere.
        mMainThreadHandler.removeCallbacks(mFixCircleCenterPostion);
        Log.i(TAG, "zyl: showCircleAnimView x="+x+" y="+y);
        // The position is applied before the visibility check, so an already visible spinner can
        // still be moved.
        if(change_position)
        {
            setViewPosition(mCirleAnimViewpv,x,y);
        }
        if (mIsCircleAnimationVisible) {
            return;
        }
        SystemInfo.ScreenInfo screen_info = SystemInfo.getScreenInfo();
        if (screen_info.isReady == false) {
            Log.w(TAG, "showCircleAnimView(): screen info NOT ready");
            return;
        }

        //loading动画大小为150px * 150px
        int circle_px = 150;
        if ((screen_info.ScreenWidth / screen_info.DpiScale) < 1280) {
        }

        ViewGroup.LayoutParams outter_lp = mCirleAnimViewpv.getLayoutParams();
        // The outer frame is a square scaled from 150 px at 1280 width. A 1920-wide screen gives
        // 1920 * 150 / 1280 = 225 px.
        outter_lp.width = screen_info.ScreenWidth * circle_px / 1280;
        outter_lp.height = outter_lp.width;
        mCirleAnimViewpv.setLayoutParams(outter_lp);

        // For width 1920 and SpScale 2: 1920 * 24 / 1280 / 2 = 18, and the + 0.5 rounds before
        // truncation, giving 18 sp.
        mTvspeed.setTextSize((int) (screen_info.ScreenWidth * 24f / 1280 / screen_info.SpScale + 0.5f)); // 以1280宽度下的24为基准缩放字体大小

        ImageResourceManager.getInstance().loadAnimationImage(mCirleAnimView, R.drawable.new_tab_loading_anim, true);
        // The casts rely on the loaded animation being the first child, an ImageView holding an
        // AnimationDrawable.
        ImageView anim_view = (ImageView)mCirleAnimView.getChildAt(0);

        AnimationDrawable loading_anim_drawable = (AnimationDrawable)anim_view.getDrawable();
        loading_anim_drawable.start();

        // 直接设置为可见
        mCirleAnimViewpv.setVisibility(View.VISIBLE);
        mIsCircleAnimationVisible = true;
    }
    public void hideCircleAnimView() {
        Log.i(TAG, "zyl:hideCircleAnimView");
        // While buffering is flagged, the whole hide is skipped, including the state reset and the
        // image unload.
        if (mIsVideoBuffering == false) {
            mMainThreadHandler.removeCallbacks(mFixCircleCenterPostion);
            mIsCircleAnimationVisible = false;

            ImageResourceManager.getInstance().unloadAnimationImage(mCirleAnimView);

            setTextForCircleAnim("");
        }
    }

    /**
     * Set to true to keep the spinner up and show the speed label during video buffering. Hide
     * calls are ignored until it is set back to false.
     */
    public void setVideoBufferingCircleStatus(boolean keep_show_for_video_buffering) {
        mIsVideoBuffering = keep_show_for_video_buffering;
    }

    public boolean isVisible() {
        return mIsCircleAnimationVisible;
    }

    private NetSpeed.OnNetSpeedRefreshListener mOnNetSpeedRefreshListener = new NetSpeed.OnNetSpeedRefreshListener() {
        @Override
        public void OnNetSpeedRefresh(final float speed) {
            final String net_speed_string;
            DecimalFormat df_M = new DecimalFormat("###0.0");
            DecimalFormat df_K = new DecimalFormat("###0");
            // Values under 1024 are shown in K/s: 512 gives "512K/s". Larger values are divided by
            // 1024: 2048 gives "2.0M/s".
            if (speed < 1024) {
                net_speed_string = df_K.format(speed) + "K/s";
            } else {
                net_speed_string = df_M.format(speed / 1024) + "M/s";
            }

            if (mIsVideoBuffering) {
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the flag may have changed between posting and
                        // running.
                        if (mIsVideoBuffering) {
                            setTextForCircleAnim(net_speed_string);
                        }
                    }
                });
            }
        }
    };

    private void setTextForCircleAnim(String text) {
        Log.d(TAG, "wmr:kb/m/s=" + text);
        mTvspeed.setText(text);
    }

    /**
     * The parent must supply MarginLayoutParams. x and y become the left and top margins.
     */
    private void setViewPosition(ViewGroup view,int x,int y) {
        ViewGroup.MarginLayoutParams viewlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        viewlp.setMargins(x, y, 0, 0);
        view.setLayoutParams(viewlp);
    }
}
