package de.velravik.android.api;

/**
 * A position on the map: internal coordinates, frame (screen) coordinates, or a WGS84 position,
 * which holds the longitude in x and the latitude in y.
 */
public class Position {

	/**
	 * x holds the longitude and y the latitude when the position is WGS84; frame and internal
	 * coordinates use the same two fields.
	 */
	private double x;
	private double y;

	public Position(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getXCoord() {
		return x;
	}

	public double getYCoord() {
		return y;
	}

	public void setXCoord(double x) {
		this.x = x;
	}

	public void setYCoord(double y) {
		this.y = y;
	}

	/**
	 * The latitude of a WGS84 position (its y).
	 */
	public double getLatitude() {
		return y;
	}

	/**
	 * The longitude of a WGS84 position (its x).
	 */
	public double getLongitude() {
		return x;
	}
}
