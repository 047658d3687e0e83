/*
 * Drives an on-screen mouse pointer over a web content view: move() shifts the pointer by relative
 * deltas and forwards mouse-move events to the gesture receiver, while click() taps at the pointer
 * position through the hub's TouchDispatcher. When the pointer is hidden, the next move or click
 * shows it and starts a watcher thread that hides it after five seconds without movement. A token
 * counter makes older watchers exit, so only the newest one can post the hide. Movement past the
 * screen edges is clamped for the pointer, and the overflow is sent to the page as scrolling
 * between a begin and an end scroll call.
 */
package com.seldanix.h5runtime.input_module;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import cn.seldanix.process_utils.SystemInfo;

import com.seldanix.h5runtime.ModuleHub;

import org.chromium.content.browser.QCastContentViewProxy;
import org.chromium.content.browser.QCastCustomGuestureReceiver;

public class RuntimeMouse {
	
    private static final String TAG="RuntimeMouse";


    /**
     * Bound to the main looper, so the hide task posted by the watcher thread runs offTheMouse on
     * the main thread.
     */
    Handler mMainThreadHandler=new Handler(Looper.getMainLooper());
    private boolean mIsMouseOn=false;
    /**
     * Bumped on every show and hide; a watcher compares it with the value it captured and stops
     * once they differ.
     */
    private volatile int mMouseCheckingThreadToken=0;
    /**
     * Written by moves on the caller's thread and read by the watcher thread, hence volatile.
     */
    private volatile long mMouseActiveTime;

    private MousePointerView mMousePointerView;

    private ModuleHub mModuleHub;

    private QCastCustomGuestureReceiver mContentViewController;

    private boolean mIsScrolling=false;

    /**
     * Anchor point for scrollBy, fixed when a scroll run begins and reused for every later
     * overflowing move in that run.
     */
    private float mScrollX;

    private float mScrollY;

    private QCastContentViewProxy mContentViewProxy;



    public RuntimeMouse(Context ctx,ModuleHub hub) {
        mModuleHub=hub;
        mMousePointerView=new MousePointerView(ctx,mModuleHub);
    }

    public void offMouse() {
        if(mIsMouseOn)
            offTheMouse();
    }

    /**
     * mouseOn only refreshes the activity time when it first shows the pointer, so clicks on a
     * visible pointer do not postpone hiding.
     */
    public void click() {
        mouseOn();

        int pointer_x=mMousePointerView.getPointerX();
        int pointer_y=mMousePointerView.getPointerY();

        //Show click animation
        mMousePointerView.startTouchPointAnimation(pointer_x,pointer_y);

        TouchDispatcher touch_dispatcher=mModuleHub.quickGet(TouchDispatcher.class);
        touch_dispatcher.tapOnPosition(pointer_x,pointer_y);
    }

    public void move(int movement_x,int movement_y) {
        mouseOn();
        moveMouseInUiThread(movement_x,movement_y,System.currentTimeMillis(),false);
    }


    private void mouseOn() {
        if(!mIsMouseOn) {
            mIsMouseOn=true;
            mMousePointerView.showing();
            // Drops a hide task that a previous watcher posted but that has not run yet, so it
            // cannot hide the pointer just shown.
            mMainThreadHandler.removeCallbacks(mOffTheMouseTask);
            mMouseActiveTime=SystemClock.uptimeMillis();

            mMouseCheckingThreadToken++;
            final int check_thread_token=mMouseCheckingThreadToken;
            // Hides the pointer after 5 seconds of inactivity, unless a newer check thread took over
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while(true) {
                        long cur_time=SystemClock.uptimeMillis();
                        // Polls once a second, so the hide lands between five and about six
                        // seconds after the last move; e.g. last move at t=0 gives a post at the
                        // first check with t≥5000.
                        if(cur_time-mMouseActiveTime<5000) {
                            if(check_thread_token!=mMouseCheckingThreadToken) {
                                break;
                            }
                            SystemClock.sleep(1000);
                        }
                        else
                        {
                            // A watcher that timed out after a newer session started exits without
                            // posting.
                            if(check_thread_token==mMouseCheckingThreadToken)
                                mMainThreadHandler.post(mOffTheMouseTask);
                            break;
                        }
                    }
                }
            }).start();
        }
    }


    private void moveMouseInUiThread(int dx, int dy,  long tims_ms,boolean pointer_move_processed) {

        if(mIsMouseOn) {
            // The page's top offset separates the two coordinate systems: the pointer view uses
            // screen coordinates, the targets below use page coordinates with this offset removed.
            int top_bar_height_px=getContentViewProxy().coreGetWebPageBounds().top;

            mMouseActiveTime=SystemClock.uptimeMillis();
            int origin_x = mMousePointerView.getPointerX();
            int origin_y = mMousePointerView.getPointerY()-top_bar_height_px;

            int target_x = origin_x + dx;
            int target_y = origin_y + dy;


            // The unclamped targets are kept so that the part cut off by clamping can be turned
            // into scroll deltas.
            int org_target_x=target_x;
            int org_target_y=target_y;

            SystemInfo.ScreenInfo screen_info= SystemInfo.getScreenInfo();

            // x is kept in [0, ScreenWidth] and y in [-top, ScreenHeight-top]; e.g. width 1920,
            // pointer x 1900, dx 50 gives target 1950, clamped to 1920, with scroll_dx 30.
            if(target_x<0)
                target_x=0;
            if(target_x>screen_info.ScreenWidth)
                target_x=screen_info.ScreenWidth;
            if(target_y<-top_bar_height_px)
                target_y=-top_bar_height_px;
            if(target_y>screen_info.ScreenHeight-top_bar_height_px)
                target_y=screen_info.ScreenHeight-top_bar_height_px;

            // Movement beyond the screen edges is turned into page scrolling
            int scroll_dx=org_target_x-target_x;
            int scroll_dy=org_target_y-target_y;

            boolean is_need_scroll=true;

            if(scroll_dx==0 && scroll_dy==0)
                is_need_scroll=false;

            // A move that stays on screen ends any scroll run started by earlier overflowing
            // moves.
            if(is_need_scroll==false) {
                endScrollIfNecessary();
            }
            else {
                // beginScroll is sent once per run; the anchor is the pointer's x and the vertical
                // middle of the screen.
                if(!mIsScrolling) {
                    mIsScrolling=true;
                    mScrollX=origin_x;
                    mScrollY=screen_info.ScreenHeight/2;
                    if(contentViewController()!=null)
                        contentViewController().beginScroll();
                }
                if(contentViewController()!=null)
                    contentViewController().scrollBy(System.currentTimeMillis(),mScrollX,mScrollY,scroll_dx,scroll_dy);
            }


            // The delta is sent in two events at the same target, the last pixel on its own; e.g.
            // dx=5, dy=2 sends (4,2) then (1,0), and dx=0, dy=3 sends (0,2) then (0,1).
            if(dx!=0) {
                mouseMoveTo(tims_ms,target_x,target_y,dx-1,dy,pointer_move_processed);
                // Send the last pixel as a separate move
                mouseMoveTo(tims_ms,target_x,target_y,1,0,pointer_move_processed);
            }
            else {
                mouseMoveTo(tims_ms,target_x,target_y,dx,dy-1,pointer_move_processed);
                mouseMoveTo(tims_ms,target_x,target_y,0,1,pointer_move_processed);
            }
        }
    }

    private void mouseMoveTo(Long time_ms,int target_x,int target_y,int dx,int dy,boolean pointer_move_processed) {
        Log.i(TAG, "MouseMoveTo() tx="+target_x+" ty="+target_y+ " dx="+dx+" dy="+dy);

        // The pointer view gets screen coordinates, so the top offset is added back.
        if(!pointer_move_processed) {
            int top_bar_height_px = getContentViewProxy().coreGetWebPageBounds().top;
            mMousePointerView.moveTo(target_x, target_y + top_bar_height_px);
        }

        Log.i(TAG,"MouseMoveTo(): pointer finished");

        // The page receives the clamped page coordinates together with the partial delta.
        if(contentViewController()!=null)
            contentViewController().moveMouse(time_ms,target_x,target_y,dx,dy);

        Log.i(TAG, "MouseMoveTo(): done");
    }


    private void endScrollIfNecessary() {
        // mIsScrolling is cleared only when a receiver exists to get endScroll; without one, the
        // run stays open and the end is retried on the next on-screen move.
        if(mIsScrolling) {
            if(contentViewController()!=null) {
                contentViewController().endScroll(System.currentTimeMillis());
                mIsScrolling=false;
            }
        }
    }


    private void offTheMouse() {
        mIsMouseOn=false;
        // Bumping the token makes the running watcher exit on its next check.
        mMouseCheckingThreadToken++;
        mMousePointerView.hiding();

        // Cleared so that the next use looks up the receiver again from the current content view
        // core.
        mContentViewController=null;
    }


    /**
     * Returns null while no content view core exists; callers check for null before each use.
     */
    private QCastCustomGuestureReceiver contentViewController() {
        if(mContentViewController==null) {
            if(getContentViewProxy().getContentViewCore()!=null)
                mContentViewController =getContentViewProxy().getContentViewCore().getCustomGuestureReceiver();
        }
        return mContentViewController;
    }


    /**
     * Looked up from the hub once and kept for the object's lifetime.
     */
    private QCastContentViewProxy getContentViewProxy() {
        if(mContentViewProxy==null)
            mContentViewProxy=mModuleHub.quickGet(QCastContentViewProxy.class);
        return mContentViewProxy;
    }


    private Runnable mOffTheMouseTask =new Runnable() {
        @Override
        public void run() {
            offTheMouse();
        }
    };


}
