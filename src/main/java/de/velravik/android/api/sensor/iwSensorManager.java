/*
 * Turns rotation vector sensor events into a compass heading in degrees and passes it, with the
 * last reported accuracy, to every listener. The constructor registers at UI rate if the device
 * has the sensor. uninit unregisters and clears the listeners. The accuracy stays
 * SENSOR_STATUS_UNRELIABLE until onAccuracyChanged reports a value.
 */
package de.velravik.android.api.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Compass heading from Android's rotation vector sensor, handed to its listeners.
 */
public class iwSensorManager implements SensorEventListener {

	private SensorManager sensorManager;
	/**
	 * A copy-on-write list lets listeners be added or cleared while onSensorChanged is looping
	 * over them; the loop sees a snapshot.
	 */
	private final List<iwSensorManagerListener> listeners = new CopyOnWriteArrayList<iwSensorManagerListener>();
	private int accuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;

	public iwSensorManager(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Without the service or the sensor nothing is registered, and no headings are ever sent.
		Sensor rotation = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		if (rotation != null) {
			sensorManager.registerListener(this, rotation, SensorManager.SENSOR_DELAY_UI);
		}
	}

	public void addListener(iwSensorManagerListener listener) {
		listeners.add(listener);
	}

	/**
	 * Stops the sensor and drops the listeners.
	 */
	public void uninit() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
			sensorManager = null;
		}
		listeners.clear();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] rotationMatrix = new float[9];
		float[] orientation = new float[3];
		// Vector to 3x3 rotation matrix to orientation angles; orientation[0] is the azimuth in
		// radians, from -π to π.
		SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
		SensorManager.getOrientation(rotationMatrix, orientation);
		// Maps -180 to 180 degrees onto 0 to 360: -90 becomes (-90 + 360) % 360 = 270, while 90
		// stays 90.
		double azimuth = (Math.toDegrees(orientation[0]) + 360.0) % 360.0;
		for (iwSensorManagerListener listener : listeners) {
			listener.compassChange(azimuth, accuracy);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Kept for the headings that follow; it isn't sent on its own.
		this.accuracy = accuracy;
	}
}
