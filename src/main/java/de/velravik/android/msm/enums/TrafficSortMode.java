package de.velravik.android.msm.enums;

/**
 * Application specific setting for the sort mode of traffic events like TMC.
 */
public enum TrafficSortMode {
	/** Alphabetical sorting of the traffic events. */
	ALPHA(0),
	/** Sorting the traffic events by distance. */
	DISTANCE(1);

	/**
	 * Integer code passed to and from the map API.
	 */
	private final int i;
	TrafficSortMode(int i) { this.i = i; }
	public int getIntVal(){return this.i;}
	/**
	 * Returns null for any code other than 0 or 1, so callers must check.
	 */
	public static TrafficSortMode getByInt(int e) {
		for (TrafficSortMode t: TrafficSortMode.values())
			if (e == t.getIntVal())
			return t;
		return null;
	}
}
