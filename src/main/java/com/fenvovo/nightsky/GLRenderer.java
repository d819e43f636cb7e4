/*
 * Forwards GLSurfaceView callbacks from the GL thread to native code. Frames are drawn only after
 * activate() is called, but MainActivity is told after every frame either way. The static instance
 * holds the most recently constructed renderer.
 */
package com.fenvovo.nightsky;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer{

	private boolean isActive = false;
	private static GLRenderer instance = null;
	
	public GLRenderer() {
		instance = this;
	}
	
	public static GLRenderer getInstance() {
		return instance;
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		jniStartApplication();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		jniReshape(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Until activate() runs, frames are skipped while the surface and reshape calls still
		// reach native code.
		if (isActive)
			jniDisplay();
		MainActivity.getInstance().postRender();
	}
	
	public void activate() {
		isActive = true;
	}
	
	private static native void jniStartApplication();
    private static native void jniReshape(int width, int height);
    private static native void jniDisplay();
}
