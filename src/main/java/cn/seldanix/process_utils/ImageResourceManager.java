package cn.seldanix.process_utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.WeakHashMap;

/**
 * Puts an image into a FrameLayout as its only child, an ImageView, and takes it out again.
 * Bitmaps decoded here are recycled on unload; main thread only.
 */
public class ImageResourceManager {
	private static final String TAG = "ImageResourceManager";

	private static ImageResourceManager sInstance = null;

	/** the bitmap decoded here for each container that shows one */
	private final WeakHashMap<FrameLayout, Bitmap> mBitmaps = new WeakHashMap<FrameLayout, Bitmap>();

	private ImageResourceManager() {
	}

	public static synchronized ImageResourceManager getInstance() {
		if (sInstance == null) {
			sInstance = new ImageResourceManager();
		}
		return sInstance;
	}

	/**
	 * A bitmap resource is decoded into a bitmap of its own (so it can be freed); any other
	 * drawable (e.g. XML) is taken from the resources.
	 */
	public void loadImage(FrameLayout container, int drawableResId) {
		unloadImage(container);
		Bitmap bitmap = BitmapFactory.decodeResource(container.getResources(), drawableResId);
		if (bitmap != null) {
			showBitmap(container, bitmap);
		} else {
			ImageView view = addImageView(container, ImageView.ScaleType.FIT_XY);
			view.setImageDrawable(container.getResources().getDrawable(drawableResId));
		}
	}

	public void loadImageFromFile(FrameLayout container, String filePath) {
		unloadImage(container);
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		if (bitmap == null) {
			Log.e(TAG, "loadImageFromFile(): can't decode " + filePath);
			return;
		}
		showBitmap(container, bitmap);
	}

	public void unloadImage(FrameLayout container) {
		for (int i = 0; i < container.getChildCount(); i++) {
			if (container.getChildAt(i) instanceof ImageView) {
				((ImageView) container.getChildAt(i)).setImageDrawable(null);
			}
		}
		container.removeAllViews();
		Bitmap bitmap = mBitmaps.remove(container);
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * Afterwards child 0 of container is an ImageView showing the AnimationDrawable of
	 * animResId; start says whether to start it at once.
	 */
	public void loadAnimationImage(FrameLayout container, int animResId, boolean start) {
		unloadAnimationImage(container);
		ImageView view = addImageView(container, ImageView.ScaleType.FIT_CENTER);
		view.setImageResource(animResId);
		Drawable drawable = view.getDrawable();
		if (start && drawable instanceof AnimationDrawable) {
			((AnimationDrawable) drawable).start();
		}
	}

	public void unloadAnimationImage(FrameLayout container) {
		for (int i = 0; i < container.getChildCount(); i++) {
			if (container.getChildAt(i) instanceof ImageView) {
				Drawable drawable = ((ImageView) container.getChildAt(i)).getDrawable();
				if (drawable instanceof AnimationDrawable) {
					((AnimationDrawable) drawable).stop();
				}
			}
		}
		unloadImage(container);
	}

	private void showBitmap(FrameLayout container, Bitmap bitmap) {
		ImageView view = addImageView(container, ImageView.ScaleType.FIT_XY);
		view.setImageBitmap(bitmap);
		mBitmaps.put(container, bitmap);
	}

	private ImageView addImageView(FrameLayout container, ImageView.ScaleType scale_type) {
		ImageView view = new ImageView(container.getContext());
		view.setScaleType(scale_type);
		container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return view;
	}
}
