package de.velravik.android.api.location;

import de.velravik.android.api.Position;

/**
 * The location source of the API.
 */
public interface iwLocationManager {

	/**
	 * Starts delivering fixes; until the first one arrives, getCurrentWGS84Position returns null.
	 */
	public void enableLocationUpdates();

	public void disableLocationUpdates();

	/**
	 * Stops the updates and releases the location source.
	 */
	public void uninit();

	/**
	 * @return the last fix as a WGS84 position (longitude in x, latitude in y), or null without a fix.
	 */
	public Position getCurrentWGS84Position();
}
