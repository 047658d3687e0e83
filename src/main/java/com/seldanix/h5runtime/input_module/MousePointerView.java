/*
 * Draws a 32-pixel arrow on BrowserMainViewDelegate's over layer and moves it by translating the
 * view, so that the arrow's tip sits on a screen position. The constructor adds the view to the
 * layer, hidden. showing() places it and makes it visible, and moveTo updates the position even
 * while the view is hidden. startTouchPointAnimation moves the pointer and plays a short scale-up
 * pulse from 70% around the tip.
 */
package com.seldanix.h5runtime.input_module;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.widget.FrameLayout;

import cn.seldanix.process_utils.SystemInfo;

import com.seldanix.h5runtime.BrowserMainViewDelegate;
import com.seldanix.h5runtime.ModuleHub;

/**
 * The on-screen mouse pointer, an arrow drawn on the browser's top layer. Its position is in screen
 * pixels; it starts at the middle of the screen, hidden.
 */
public class MousePointerView extends View {
    /**
     * This is both the view's width and height; the arrow path is built inside that box.
     */
    private static final int POINTER_SIZE_PX = 32;
    private static final long CLICK_ANIM_MS = 100;

    private int mPointerX;
    private int mPointerY;
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mArrow = new Path();

    public MousePointerView(Context ctx, ModuleHub hub) {
        super(ctx);
        SystemInfo.ScreenInfo screen_info = SystemInfo.getScreenInfo();
        // For example, a 1920x1080 screen starts the pointer at (960, 540).
        mPointerX = screen_info.ScreenWidth / 2;
        mPointerY = screen_info.ScreenHeight / 2;

        mFillPaint.setColor(Color.WHITE);
        mStrokePaint.setColor(Color.BLACK);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(2);
        float s = POINTER_SIZE_PX;
        // The tip is at (1, 1), inset so the 2-pixel stroke is not clipped at the view's edge. For
        // example, the tail's lowest point is (0.55*32, 32-1) = (17.6, 31).
        mArrow.moveTo(1, 1);
        mArrow.lineTo(1, s * 0.85f);
        mArrow.lineTo(s * 0.3f, s * 0.62f);
        mArrow.lineTo(s * 0.55f, s - 1);
        mArrow.lineTo(s * 0.68f, s * 0.92f);
        mArrow.lineTo(s * 0.45f, s * 0.56f);
        mArrow.lineTo(s * 0.75f, s * 0.56f);
        mArrow.close();

        setVisibility(View.GONE);
        // BrowserMainViewDelegate must be in the hub when the pointer is built; once attached,
        // place() can read the layer's screen position.
        FrameLayout layer = hub.quickGet(BrowserMainViewDelegate.class).getOverLayer();
        layer.addView(this, new FrameLayout.LayoutParams(POINTER_SIZE_PX, POINTER_SIZE_PX));
    }

    public int getPointerX() {
        return mPointerX;
    }

    public int getPointerY() {
        return mPointerY;
    }

    public void showing() {
        place();
        setVisibility(View.VISIBLE);
    }

    public void hiding() {
        setVisibility(View.GONE);
    }

    public void moveTo(int x, int y) {
        mPointerX = x;
        mPointerY = y;
        // Translation is set even when the view is GONE, so a hidden pointer already stands at the
        // right spot when it is shown.
        place();
    }

    /** A short press of the arrow where the click lands. */
    public void startTouchPointAnimation(int x, int y) {
        moveTo(x, y);
        // Cancelling a running pulse makes a quick second click restart from 0.7 instead of
        // finishing the old one.
        animate().cancel();
        setScaleX(0.7f);
        setScaleY(0.7f);
        animate().scaleX(1f).scaleY(1f).setDuration(CLICK_ANIM_MS).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(mArrow, mFillPaint);
        canvas.drawPath(mArrow, mStrokePaint);
    }

    // the arrow's tip is at the pointer; the layer may not start at the screen's corner
    private void place() {
        // For example, if the layer is at (0, 40) on screen and the pointer is at (960, 540), the
        // translation is (960, 500).
        int[] location = new int[2];
        ((View) getParent()).getLocationOnScreen(location);
        // The pivot at the top-left corner is the arrow's tip, so the click pulse scales toward
        // the tip and the tip stays on the click point.
        setPivotX(0);
        setPivotY(0);
        setTranslationX(mPointerX - location[0]);
        setTranslationY(mPointerY - location[1]);
    }
}
