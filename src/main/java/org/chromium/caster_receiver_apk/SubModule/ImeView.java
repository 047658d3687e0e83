/*
 * Shows and hides a full-size input-hint overlay for ImeReceiverPin through a slide animation. The
 * constructor inflates the layout, adds it to the given parent and starts with the hint invisible.
 * The show animation loads the hint image and makes the view visible when it starts, then slides
 * it up from one own height below. The hide animation slides it down, and only when it ends makes
 * the view invisible and unloads the image, so the image is held only while the hint is on screen.
 * mIsShowing changes as soon as show or hide is called, so repeated calls are ignored.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.seldanix.process_utils.ImageResourceManager;
import cn.tvapp88888888.ximalayafm.R;

import com.seldanix.service_client.ImeReceiverPin;

import org.chromium.caster_receiver_apk.TvMainActivity;

public class ImeView implements ImeReceiverPin.ImeViewControl {
    private static final String TAG = "ImeHintView";

    private TvMainActivity mActivity = null;

    private LinearLayout mImeHintView = null;
    /**
     * Flips when the animation starts, not when it ends, so a hide requested during the show slide
     * starts at once.
     */
    private boolean mIsShowing = false;
    private TranslateAnimation mShowAnimation = null;
    private TranslateAnimation mHideAnimation = null;

    public ImeView(TvMainActivity activity, FrameLayout parent_view) {
        mActivity = activity;

        // 提示布局铺满父容器
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        // Inflated with no parent, then added to parent_view with MATCH_PARENT in both directions.
        final FrameLayout bg_view = (FrameLayout)FrameLayout.inflate(activity, R.layout.ime_input_hint, null);
        parent_view.addView(bg_view, params);
        mImeHintView = (LinearLayout) bg_view.findViewById(R.id.ime_input_hint);
        // The hint stays invisible until the show animation starts.
        mImeHintView.setVisibility(View.INVISIBLE);

        initShowHideAnimation();
    }

    @Override
    public void showView() {
        if (mIsShowing) {
            Log.i(TAG, "showView(): already show");
        } else {
            Log.i(TAG, "showView()");
            mIsShowing = true;
            mImeHintView.startAnimation(mShowAnimation);
        }
    }

    @Override
    public void hideView() {
        if (!mIsShowing) {
            Log.i(TAG, "hideView(): already hide");
        } else {
            Log.i(TAG, "hideView()");
            mIsShowing = false;
            mImeHintView.startAnimation(mHideAnimation);
        }
    }

    @Override
    public boolean isShowing() {
        return mIsShowing;
    }

    private void initShowHideAnimation() {
        // Y moves from 1.0 to 0.0 of the view's own height, so the hint slides up into place over
        // 250 ms.
        mShowAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        mShowAnimation.setDuration(250);
        mShowAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                FrameLayout hint_image_frame = (FrameLayout)mImeHintView.findViewById(R.id.ime_input_hint_image);
                ImageResourceManager.getInstance().loadImage(hint_image_frame, R.drawable.ime_input_on_phone);
                // Set here because the view starts out invisible. Without this, the slide would
                // run unseen.
                mImeHintView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        // The mirror of the show motion: Y goes from 0.0 down to 1.0 of the view's own height.
        mHideAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        mHideAnimation.setDuration(250);
        mHideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs only after the slide ends, so the hint does not disappear before moving
                // out. The unload pairs with the load in the show animation.
                mImeHintView.setVisibility(View.INVISIBLE);
                FrameLayout hint_image_frame = (FrameLayout)mImeHintView.findViewById(R.id.ime_input_hint_image);
                ImageResourceManager.getInstance().unloadImage(hint_image_frame);
            }
        });
    }
}
