package de.velravik.android.msm.enums;

/**
 * Enum for the traffic layer.
 */
public enum TrafficLayer {
	/** The traffic layer style none. */
	NONE(0),
	/** The traffic layer style points. */
	POINTS(1),
	/** The traffic layer style lines. */
	LINES(2),
	/** The traffic layer style points and lines. */
	POINTS_AND_LINES(3);

	/**
	 * Values follow declaration order, so POINTS_AND_LINES (3) equals POINTS (1) OR LINES (2).
	 */
	private final int i;
	TrafficLayer(int i) { this.i = i; }
	public int getIntVal(){return this.i;}
	/**
	 * Returns null for any code outside 0 to 3.
	 */
	public static TrafficLayer getByInt(int e) {
		for (TrafficLayer t: TrafficLayer.values())
			if (e == t.getIntVal())
			return t;
		return null;
	}
}
