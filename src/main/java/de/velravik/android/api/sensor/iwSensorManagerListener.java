package de.velravik.android.api.sensor;

/**
 * Called once per sensor event for each registered listener.
 */
public interface iwSensorManagerListener {

	/**
	 * @param azimuth the compass heading in degrees, 0 to 360, clockwise from north.
	 * @param accuracy the sensor's accuracy (SensorManager.SENSOR_STATUS_*).
	 */
	public void compassChange(double azimuth, double accuracy);
}
