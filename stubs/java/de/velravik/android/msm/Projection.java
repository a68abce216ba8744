// Stand-in for the vendor map engine's (MSM) Projection; see README.md.
package de.velravik.android.msm;

import de.velravik.android.api.Position;

/**
 * Spherical Mercator (radius 6378137 m) between WGS84 positions (x = longitude, y = latitude, in
 * degrees) and the engine's internal coordinates (metres, y growing north).
 */
public class Projection {

	static final double RADIUS = 6378137.0;
	private static final double MAX_LATITUDE = 85.0511287798;

	public static Position WGS84ToInternalCoordinates(Position wgs84) {
		if (wgs84 == null) {
			return null;
		}
		double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, wgs84.getLatitude()));
		double x = RADIUS * Math.toRadians(wgs84.getLongitude());
		double y = RADIUS * Math.log(Math.tan(Math.PI / 4.0 + Math.toRadians(lat) / 2.0));
		return new Position(x, y);
	}

	public static Position internalCoordinatesToWGS84(Position internal) {
		if (internal == null) {
			return null;
		}
		double lon = Math.toDegrees(internal.getXCoord() / RADIUS);
		double lat = Math.toDegrees(2.0 * Math.atan(Math.exp(internal.getYCoord() / RADIUS)) - Math.PI / 2.0);
		return new Position(lon, lat);
	}
}
