package de.velravik.android.msm.enums;

/**
 * Orientation of the map frame.
 */
public enum Orientation {
	PORTRAIT(0),
	LANDSCAPE_LEFT(1);

	private final int i;
	Orientation(int i) { this.i = i; }
	public int getIntVal(){return this.i;}
	/**
	 * Returns null for any code outside 0 to 1.
	 */
	public static Orientation getByInt(int e) {
		// Codes other than 0 and 1 give null, not PORTRAIT.
		for (Orientation t: Orientation.values())
			if (e == t.getIntVal())
			return t;
		return null;
	}
}
