/*
 * Turns each orientation reading into a 3x3 rotation matrix and passes it to native code through
 * jniUpdateDeviceRotation. The constructor registers either the rotation vector sensor alone or,
 * where it is missing, the accelerometer and magnetic field sensors; onSensorChanged fills the
 * shared rotationMatrix from whichever kind of event arrives. On the fallback path nothing is sent
 * until at least one reading of each of the two sensors has come in.
 */
package com.fenvovo.nightsky;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Keeps the device's orientation sensors (rotation vector, or accelerometer and magnetic field
 * where there is no rotation vector) registered from construction until unregister(), and hands
 * each reading to the engine as the device's rotation matrix, which compass tracking follows.
 */
public class SensorsManager implements SensorEventListener
{
	private SensorManager sensorManager;
	/**
	 * Latest accelerometer and magnetic readings, kept between events; each stays null until its
	 * sensor first reports, which holds back every update on the fallback path.
	 */
	private float[] gravity = null;
	private float[] geomagnetic = null;
	/**
	 * Written in place by every reading, so each native call receives this same array.
	 */
	private float[] rotationMatrix = new float[9];

	public SensorsManager(Activity activity)
	{
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

		Sensor rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		// With a rotation vector sensor present, the other two are never registered, so the
		// fallback branch in onSensorChanged never runs.
		if (rotationVector != null)
		{
			sensorManager.registerListener(this, rotationVector, SensorManager.SENSOR_DELAY_GAME);
		}
		else
		{
			Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			Sensor magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			// Each sensor is registered only if present; with either missing, the fallback path
			// never has both readings and never sends a matrix.
			if (accelerometer != null)
			{
				sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
			}
			if (magneticField != null)
			{
				sensorManager.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_GAME);
			}
		}
	}

	public void unregister()
	{
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR)
		{
			SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
		}
		else
		{
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			{
				gravity = event.values.clone();
			}
			else
			{
				// Any event that is not from the accelerometer here comes from the magnetic field
				// sensor, the only other one registered on this path.
				geomagnetic = event.values.clone();
			}
			// The null argument skips the inclination matrix; when getRotationMatrix returns
			// false, the previous matrix stays with the engine.
			if (gravity == null || geomagnetic == null || !SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic))
			{
				return;
			}
		}
		jniUpdateDeviceRotation(rotationMatrix);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	private static native void jniUpdateDeviceRotation(float[] rotationMatrix);
}
