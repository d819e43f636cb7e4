package com.fenvovo.nightsky;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Live picture of the back camera behind the sky for augmented reality. The camera is opened when
 * the surface is created and released when it is destroyed; rotation is the display orientation
 * in degrees (MainActivity.getScreenRotation). On a device without a usable camera the view stays
 * empty.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	private Camera camera = null;
	private int rotation;

	public CameraPreview(Activity activity, int rotation)
	{
		super(activity);
		this.rotation = rotation;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		try
		{
			// Returns null when there is no back-facing camera, throws when it can't be connected.
			camera = Camera.open();
		}
		catch (RuntimeException e)
		{
			Log.e("CameraPreview", "Unable to open camera: " + e.getMessage());
			camera = null;
		}
		// Nothing was opened, so there is nothing to release; surfaceDestroyed skips a null camera
		// too.
		if (camera == null)
		{
			return;
		}

		try
		{
			camera.setPreviewDisplay(holder);
		}
		catch (IOException e)
		{
			Log.e("CameraPreview", "Unable to set preview display: " + e.getMessage());
			// Released here, or the camera stays held by this process and no other app can open
			// it.
			camera.release();
			camera = null;
			return;
		}
		// Valid values are 0, 90, 180 and 270; it is set before startPreview.
		camera.setDisplayOrientation(rotation);
		camera.startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		if (camera != null)
		{
			// Stopped before release, the reverse of surfaceCreated's order.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
