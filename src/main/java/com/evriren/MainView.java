/*
 * A GLES 2 surface view whose renderer records the view's EGL context when the surface is made and
 * passes size changes to the engine. Each frame it calls AMTRoot.process, unless the activity has
 * no root yet or frames are being skipped. Game start and touch input are queued onto the GL
 * thread with queueEvent. A pair of synchronized methods lets another thread make current a
 * pbuffer context that shares objects with the view's context, and later destroy it. Only one such
 * context exists at a time.
 */
package com.evriren;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

/**
 * The game's surface. Its GL thread is the game thread: queueEvent runs there, and the renderer
 * drives AMTRoot.process once the game is initialised.
 */
public class MainView extends GLSurfaceView {

    private final AMTActivity mActivity;
    /**
     * Set from another thread and counted down on the GL thread. After setFramesToSkip(3), the
     * next three frames that reach the check return without processing.
     */
    private volatile int mFramesToSkip = 0;
    /**
     * Written on the GL thread in onSurfaceCreated and read by createSharedGLContext on other
     * threads.
     */
    private volatile EGLContext mViewContext = null;

    // The pbuffer context made by createSharedGLContext for a loading thread.
    private EGLDisplay mSharedDisplay = null;
    private EGLContext mSharedContext = null;
    private EGLSurface mSharedSurface = null;

    public MainView(AMTActivity activity) {
        super(activity);
        mActivity = activity;
        // GLSurfaceView needs the client version before setRenderer.
        setEGLContextClientVersion(2);
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config) {
                // onSurfaceCreated runs again whenever the context is recreated, so this always
                // holds the current one.
                mViewContext = EGL14.eglGetCurrentContext();
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                AMTRoot.onSurfaceChanged(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                // While there is no root, the skip counter is not consumed either.
                if (mActivity.mRoot == null)
                    return;
                if (mFramesToSkip > 0) {
                    --mFramesToSkip;
                    return;
                }
                AMTRoot.process();
            }
        });
    }

    public void setFramesToSkip(int frames) {
        mFramesToSkip = frames;
    }

    public void onGameReadyToStart() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Runs on the GL thread, where the view's context is current.
                mActivity.gameInit();
            }
        });
    }

    /**
     * Sends every pointer of the event to the engine, with the masked action as event type.
     */
    public boolean dumpEvent(MotionEvent event) {
        // Coordinates are copied now because the MotionEvent is recycled once dispatch returns,
        // before the queued runnable runs.
        final int count = event.getPointerCount();
        final float[] x = new float[count];
        final float[] y = new float[count];
        for (int i = 0; i < count; ++i) {
            x[i] = event.getX(i);
            y[i] = event.getY(i);
        }
        // The masked action drops the pointer-index bits, so a second finger going down arrives as
        // plain ACTION_POINTER_DOWN.
        final int type = event.getActionMasked();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                AMTRoot.onInputEvent(x, count, y, count, type);
            }
        });
        // Always true, so every event passed in counts as consumed.
        return true;
    }

    /**
     * Makes current, on the calling thread, a pbuffer context that shares the view's context.
     */
    public synchronized boolean createSharedGLContext() {
        // Fails before the view's context exists, and while a shared context is already held.
        if (mViewContext == null || mViewContext == EGL14.EGL_NO_CONTEXT || mSharedContext != null)
            return false;

        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(display, version, 0, version, 1))
            return false;

        int[] configAttribs = { EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for one config that renders ES 2 and supports pbuffer surfaces.
        if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0)
            return false;

        int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
        // Passing the view's context as share context makes textures and buffers made on this
        // thread usable by the renderer.
        EGLContext context = EGL14.eglCreateContext(display, configs[0], mViewContext, contextAttribs, 0);
        if (context == null || context == EGL14.EGL_NO_CONTEXT)
            return false;

        // The 1×1 pbuffer exists only so the context can be made current; nothing is drawn to it.
        int[] surfaceAttribs = { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE };
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttribs, 0);
        // On failure the surface and context made here are destroyed and the fields stay null, so
        // a later call can try again.
        if (surface == null || surface == EGL14.EGL_NO_SURFACE || !EGL14.eglMakeCurrent(display, surface, surface, context)) {
            if (surface != null && surface != EGL14.EGL_NO_SURFACE)
                EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            return false;
        }

        mSharedDisplay = display;
        mSharedContext = context;
        mSharedSurface = surface;
        return true;
    }

    /**
     * Drops, on the calling thread, the context made by createSharedGLContext.
     */
    public synchronized boolean relesaeSharedGLContext() {
        if (mSharedContext == null)
            return false;

        // The context is released from the calling thread before both objects are destroyed.
        EGL14.eglMakeCurrent(mSharedDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(mSharedDisplay, mSharedSurface);
        EGL14.eglDestroyContext(mSharedDisplay, mSharedContext);
        // Clearing the fields lets createSharedGLContext succeed again.
        mSharedDisplay = null;
        mSharedContext = null;
        mSharedSurface = null;
        return true;
    }
}
