/*
 * Bridges the browser's surface handling to a renderer wrapper that is loaded by class name at
 * runtime and driven entirely through reflection. init tries each candidate class in turn and
 * keeps the first that can be constructed. It registers a dynamic proxy as that wrapper's
 * listener, creates the wrapper's frame layout and attaches it to the activity root. It then
 * installs a channel on QCastSurfaceInterface whose callbacks route through the singleton to
 * wrapper methods for textures, rectangles, key codes and recreate listeners. Every wrapper call
 * is skipped while mWrapper is null, and reflection failures are printed, not thrown.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.chromium.base.QCastSurfaceInterface;
import org.chromium.caster_receiver_apk.TvMainActivity;

public class OESRendererAdapterBak {
    private final static String TAG = OESRendererAdapterBak.class.getSimpleName();
    private static OESRendererAdapterBak mRendererAdapter = null;
    /**
     * Creates the shared instance on first use, taking the class lock only while the field is
     * still null.
     */
    public static OESRendererAdapterBak getInstance () {
        if (mRendererAdapter == null) {
            synchronized (OESRendererAdapterBak.class) {
                if (mRendererAdapter == null) {
                    mRendererAdapter = new OESRendererAdapterBak();
                }
            }
        }
        return mRendererAdapter;
    }

    private OESRendererAdapterBak() {

    }

    /**
     * Handed to QCastSurfaceInterface at the end of init. Each callback forwards to the singleton,
     * and the video texture is always reported as null.
     */
    private QCastSurfaceInterface.Channel mSeldaNixReplacedSurfaceListener = new QCastSurfaceInterface.Channel() {

        @Override
        public SurfaceTexture onGetBrowserSurfaceTexture() {
            return OESRendererAdapterBak.getInstance().getBrowserSurfaceTexture();
        }

        @Override
        public SurfaceTexture onGetVideoSurfaceTexture() {
            return null;
        }

        @Override
        public FrameLayout onGetViewLayout() {
            // Returns null until init has created the layout.
            return mFrameLayoutOES;
        }

        @Override
        public void setSurfaceTextureRect(SurfaceTexture surf_tex, Rect rect) {
            OESRendererAdapterBak.getInstance().setSurfaceTextureRect(surf_tex, rect);
        }

        @Override
        public int transcodeKeyEvent(int origcode) {
            return OESRendererAdapterBak.getInstance().transcodeKeyEvent(origcode);
        }

        @Override
        public void addRenderViewRecreateListener(Runnable callback) {
            OESRendererAdapterBak.getInstance().addRenderViewRecreateListener(callback);
        }

    };


    private Context mContext = null;
    /**
     * Instance of the first wrapper class that loaded; it stays null when every candidate fails.
     */
    private Object mWrapper = null;
    private FrameLayout mFrameLayoutOES = null;
    /**
     * Cached after the first successful lookup so later key events skip the reflective search.
     */
    private Method mTranscodeKeyEventMethod = null;

    /**
     * Tried in array order; the first class with a working public no-argument constructor is used
     * and the rest are ignored.
     */
    private final String[] mWrapperClassNames = {
            "com.seldanix.wrapper.LefantVRWrapper",
            "com.seldanix.oes_renderer.test.OESRendererWrapperImpl"
    };
    public void init(TvMainActivity main_activity) {
        // initVRWrapper returns true as soon as construction succeeds, so the loop stops at the
        // first usable wrapper.
        for (String wrapper_name : mWrapperClassNames) {
            boolean ret = initVRWrapper(main_activity, wrapper_name);
            if (ret) {
                break;
            }
        }

        // If no candidate could be constructed, the layout and the channel are never set up and
        // the adapter stays inert.
        if (mWrapper != null) {
            try {
                mContext = main_activity.getActualActivity();

                // The wrapper receives the activity through onCreate before any render setup is
                // done.
                onCreate(main_activity.getActualActivity());

                // getAccessibleMethod returns null when the method is missing; invoking null then
                // throws a NullPointerException, which the catch below handles by abandoning the
                // rest of init.
                Method wrapper_setGLRenderMode = getAccessibleMethod(mWrapper,
                        "setGLRenderMode", int.class);
                // Passes render mode 0 to the wrapper.
                wrapper_setGLRenderMode.invoke(mWrapper, 0x0);

                Method wrapper_lockScreenOrientation = getAccessibleMethod(mWrapper,
                        "lockScreenOrientation");
                wrapper_lockScreenOrientation.invoke(mWrapper);

                Method wrapper_createFrameLayoutOES = getAccessibleMethod(mWrapper,
                        "createFrameLayoutOES", Context.class);
                // The layout must exist before the channel is installed, because onGetViewLayout
                // returns this field.
                mFrameLayoutOES = (FrameLayout)
                        wrapper_createFrameLayoutOES.invoke(mWrapper, mContext);

                FrameLayout root_view = main_activity.getRootLayout();
                ViewGroup.LayoutParams layout_params =
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT);
                // The wrapper attaches its layout to the activity's root, filling it in both
                // directions.
                invokeToWrapper("setRootView",
                        new Class[]{ViewGroup.class, ViewGroup.LayoutParams.class},
                        new Object[]{root_view, layout_params});

                // The channel is installed last, so browser callbacks reach the wrapper only after
                // every earlier step succeeded.
                QCastSurfaceInterface.setChannel(mSeldaNixReplacedSurfaceListener);

                Log.i(TAG, "Initialize OESRendererWrapper-VR success");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false only when the class cannot be loaded or constructed. A failure while
     * registering the listener is printed, and the method still returns true, so the wrapper is
     * kept without a listener.
     */
    private boolean initVRWrapper(TvMainActivity main_activity, String class_name) {
        ClassLoader classLoader = main_activity.getClassLoader();
        Class<?> wrapper_class;
        Constructor<?> wrapper_constructor;
        try {
            wrapper_class = classLoader.loadClass(class_name);
            wrapper_constructor = wrapper_class.getConstructor();
            mWrapper = wrapper_constructor.newInstance();
        } catch (Exception e) {
            return false;
        }

        try {
            // Class.forName resolves the listener interface through this class's own loader, not
            // the activity loader used above.
            Class<?> wrapper_listener_class = Class.forName("com.seldanix.oes_renderer.OESRendererWrapper$Listener");
            // The proxy dispatches by method name. Names other than the three handled here get
            // null back.
            Object wrapper_listener = Proxy.newProxyInstance(wrapper_listener_class.getClassLoader(),
                    new Class[]{wrapper_listener_class}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            Object result = null;
                            String method_name = method.getName();
                            if (method_name.equals("onSurfaceCreated")) {
                                onRendererCreated(args);
                            } else if (method_name.equals("onGetBackgroundImage")) {
                                result = onGetBackgroundImage(args);
                            } else if (method_name.equals("onGetPanoramaRadius")) {
                                result = onGetPanoramaRadius(args);
                            }
                            return result;
                        }
                    });

            Method wrapper_setListener = getAccessibleMethod(mWrapper, "setListener",
                    wrapper_listener_class);
            wrapper_setListener.invoke(mWrapper, wrapper_listener);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Runs when the wrapper reports its surface was created. It hands the wrapper the layout and
     * its view texture, then reports where the layout sits on screen. It does nothing before the
     * layout exists.
     */
    private void onRendererCreated(Object[] args) {
        if (mFrameLayoutOES != null) {
            SurfaceTexture view_surf_tex = getViewSurfaceTexture();
            try {
                Method wrapper_setSurfaceTexture = getAccessibleMethod(mWrapper,
                        "setSurfaceTexture", View.class, SurfaceTexture.class);
                wrapper_setSurfaceTexture.invoke(mWrapper, mFrameLayoutOES, view_surf_tex);

                int[] pos = new int[2];
                mFrameLayoutOES.getLocationOnScreen(pos);
                // Rect's right and bottom receive the width and height: a layout at (100, 50)
                // sized 800x600 gives Rect(100, 50, 800, 600).
                setSurfaceTextureRect(view_surf_tex,
                        new Rect(pos[0],  pos[1], mFrameLayoutOES.getWidth(), mFrameLayoutOES.getHeight()));

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Decodes the bitmap from the app's assets; a missing or unreadable asset yields null.
     */
    private Bitmap onGetBackgroundImage(Object[] args) {
        Bitmap bitmap = null;
        try {
            InputStream is = mContext.getApplicationContext().getAssets().open("vr_background.jpg");
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Returns a fixed radius of 3.0 and ignores the arguments.
     */
    private float onGetPanoramaRadius(Object[] args) {
        return 3.0f;
    }

    /**
     * Returns null when there is no wrapper or the reflective call fails.
     */
    private SurfaceTexture getBrowserSurfaceTexture() {
        SurfaceTexture texture = null;

        if (mWrapper != null) {
            try {
                Method wrapper_getBrowserSurfaceTexture = getAccessibleMethod(mWrapper,
                        "getBrowserSurfaceTexture");
                texture = (SurfaceTexture) wrapper_getBrowserSurfaceTexture.invoke(mWrapper);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return texture;
    }

    private SurfaceTexture getViewSurfaceTexture() {
        SurfaceTexture texture = null;

        if (mWrapper != null) {
            try {
                Method wrapper_getViewSurfaceTexture = getAccessibleMethod(mWrapper,
                        "getViewSurfaceTexture");
                texture = (SurfaceTexture) wrapper_getViewSurfaceTexture.invoke(mWrapper);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return texture;
    }

    private void setSurfaceTextureRect(SurfaceTexture surf_tex, Rect rect) {
        if (mWrapper != null) {
            try {
                Method wrapper_setSurfaceTextureRect = getAccessibleMethod(mWrapper,
                        "setSurfaceTextureRect", SurfaceTexture.class, Rect.class);
                wrapper_setSurfaceTextureRect.invoke(mWrapper, surf_tex, rect);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 0 when there is no wrapper or the call fails, including when the wrapper returns
     * null and unboxing throws.
     */
    private int transcodeKeyEvent(int origcode) {
        int transcode = 0;
        if (mWrapper != null) {
            try {
                // If the lookup finds nothing, the cache stays null, so the next key event repeats
                // the search.
                if (mTranscodeKeyEventMethod == null) {
                    mTranscodeKeyEventMethod = getAccessibleMethod(mWrapper,
                            "transcodeKeyEvent", int.class);
                }
                transcode = (Integer) mTranscodeKeyEventMethod.invoke(mWrapper, origcode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return transcode;
    }

    private void addRenderViewRecreateListener(Runnable callback) {
        if (mWrapper != null) {
            try {
                Method wrap_func = getAccessibleMethod(mWrapper,
                        "addRenderViewRecreateListener", Runnable.class);
                wrap_func.invoke(mWrapper, callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Looks up a declared method on the object's class or any superclass and makes it accessible.
    private Method getAccessibleMethod(Object object, String name,
                                       Class<?>... parameterTypes) throws Exception{
        Method method = null;
        if (object != null) {
            Class<?> clazz = object.getClass();
            // When given a Class object, the search starts from that class rather than from
            // java.lang.Class, so static methods can be found too.
            if (object instanceof Class<?>) {
                clazz = (Class<?>) object;
            }

            // Walks from the class up through its superclasses. getDeclaredMethod also finds
            // non-public methods, which is why setAccessible is applied afterwards.
            for(;method == null && clazz != null; clazz = clazz.getSuperclass()) {
                try {
                    method = clazz.getDeclaredMethod(name, parameterTypes);
                } catch (NoSuchMethodException e) {}
            }

            if (method != null) {
                method.setAccessible(true);
            }
        }
        return method;
    }


    //***********************************************************************************************
    //**************************************** lifecycle ********************************************
    //***********************************************************************************************
    public void onCreate(Activity activity) {
        invokeToWrapper("onCreate", new Class[]{Activity.class}, new Object[]{activity});
    }
    public void onResume() {
        // Null types and arguments select and invoke a no-argument method.
        invokeToWrapper("onResume", null, null);
    }
    public void onPause() {
        invokeToWrapper("onPause", null,null);
    }

    /**
     * Generic reflective call used by the lifecycle forwards and setRootView. It returns null when
     * there is no wrapper, the method is missing, or the call throws.
     */
    private Object invokeToWrapper(String method_name, Class<?>[] arg_types, Object[] arg_vals) {
        Object result = null;
        if (mWrapper != null) {
            try {
                Method wrapper_Method = getAccessibleMethod(mWrapper, method_name, arg_types);
                result = wrapper_Method.invoke(mWrapper, arg_vals);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
