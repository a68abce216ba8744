package de.velravik.android.msm.enums;

/**
 * What the API does with a location fix. The values are bit flags and may be combined with OR.
 */
public enum LocationProcessingMode {
	/** Keeps the map centred on the current position. */
	CENTER_MAP(1),
	/** Shows the vehicle icon at the current position. */
	CAR_ICON(2);

	private final int i;
	LocationProcessingMode(int i) { this.i = i; }
	public int getIntVal(){return this.i;}
	/**
	 * Returns null for any code that is not a single flag.
	 */
	public static LocationProcessingMode getByInt(int e) {
		// Matches single flags only: a combined value such as 3 (CENTER_MAP | CAR_ICON) gives
		// null.
		for (LocationProcessingMode t: LocationProcessingMode.values())
			if (e == t.getIntVal())
			return t;
		return null;
	}
}
