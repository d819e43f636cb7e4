package com.fenvovo.nightsky;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * GL surface that forwards touch input to native code on the GL thread. The most recently
 * constructed surface is the one getInstance returns.
 */
public class ApplicationGLSurface extends GLSurfaceView {

    // instance of the Application GL Surface
    private static ApplicationGLSurface instance;
    public static ApplicationGLSurface getInstance() {
        return instance;
    }

    // create gl surface
    public ApplicationGLSurface(Context context) {
        super(context);
        // This is published before the GL context is configured. Callers such as
        // AsyncTextureLoader rely on it being non-null.
        instance = this;
        // use OpenGL ES 2.0 context
        setEGLContextClientVersion(2);
        // attempt to request focus and enable focusable interactive mode
        requestFocus();
        setFocusableInTouchMode(true);
    }

    // handle onKeyDown events
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // execute super method
        return super.onKeyDown(keyCode, event);
    }

    // handle onKeyUp events
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // execute super method
        return super.onKeyUp(keyCode, event);
    }

    // handle touch events
    // touch phases passed to native code: 0 - began, 1 - moved, 2 - ended, 3 - cancelled
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // get pointers properties
        int pointerNumber = event.getPointerCount();
        // These arrays hold every pointer. Move and cancel events send all of them, while down and
        // up events are cut to a single entry.
        int[] ids = new int[pointerNumber];
        int[] phases = new int[pointerNumber];
        float[] xs = new float[pointerNumber];
        float[] ys = new float[pointerNumber];
        for(int i = 0; i < pointerNumber; i++) {
            ids[i] = event.getPointerId(i);
            xs[i] = event.getX(i);
            ys[i] = event.getY(i);
        }

        // check action type
        switch(event.getAction()&MotionEvent.ACTION_MASK) {
            // handle ACTION DOWN
            case MotionEvent.ACTION_DOWN:{
                // keep only the first pointer
                float x = xs[0]; float y = ys[0];
                // For the primary down or up event, the first pointer is the only one touching the
                // screen.
                ids = new int[1]; phases = new int[1]; xs = new float[1]; ys = new float[1];
                ids[0] = event.getPointerId(0);
                phases[0] = 0;
                xs[0] = x; ys[0] = y;
            } break;
            // handle ACTION UP
            case MotionEvent.ACTION_UP: {
                // keep only the first pointer
                float x = xs[0]; float y = ys[0];
                ids = new int[1]; phases = new int[1]; xs = new float[1]; ys = new float[1];
                ids[0] = event.getPointerId(0);
                phases[0] = 2;
                xs[0] = x; ys[0] = y;
            } break;
            // handle ACTION POINTER DOWN
            case MotionEvent.ACTION_POINTER_DOWN: {
                // change array size to contain only a single value
                ids = new int[1]; phases = new int[1]; xs = new float[1]; ys = new float[1];
                // get event index
                int index = event.getAction()>>MotionEvent.ACTION_POINTER_ID_SHIFT;
                // update arrays values with the data from the acting pointer
                ids[0] = event.getPointerId(index);
                // A secondary finger uses the same began and ended codes as the primary one, so
                // native code tells pointers apart by id only.
                phases[0] = 0;
                // The index taken from the action bits is a pointer index rather than an id. It is
                // used to read that finger's coordinates.
                xs[0] = event.getX(index);
                ys[0] = event.getY(index);
            } break;
            // handle ACTION POINTER UP
            case MotionEvent.ACTION_POINTER_UP: {
                // change array size to contain only a single value
                ids = new int[1]; phases = new int[1]; xs = new float[1]; ys = new float[1];
                // get event index
                int index = event.getAction()>>MotionEvent.ACTION_POINTER_ID_SHIFT;
                // update arrays values with the data from the acting pointer
                ids[0] = event.getPointerId(index);
                phases[0] = 2;
                xs[0] = event.getX(index);
                ys[0] = event.getY(index);
            } break;
            // handle ACTION_MOVE
            case MotionEvent.ACTION_MOVE: {
                // mark all pointers as moved
                for(int i = 0; i < pointerNumber; i++) phases[i] = 1;
            } break;
            // handle ACTION_CANCEL
            case MotionEvent.ACTION_CANCEL: {
                // mark all pointers as cancelled
                for(int i = 0; i < pointerNumber; i++) phases[i] = 3;
            } break;
        }

        // emit event to the gl thread
        final int[] resultIDs = ids;
        // Effectively-final copies are made so the runnable can capture the arrays. Each event
        // uses fresh arrays, so queued events never share data.
        final int[] resultPhases = phases;
        final float[] resultXs = xs;
        final float[] resultYs = ys;
        // The native handler runs later on the renderer thread, not on the UI thread that received
        // the event.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // call method to handle touches in the C/C++ side
                jniHandleTouches(resultIDs, resultPhases, resultXs, resultYs);
            }
        });
        // return true to indicate that event has been handled
        return true;
    }

    // jni helpers
    private static native void jniHandleTouches(int[] ids, int[] phases, float[] xs, float[] ys);
}
