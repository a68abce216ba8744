package de.velravik.android.msm.enums;

/**
 * Indicates the type of traffic event.
 */
public enum TrafficEventType {
	/** The event is new. */
	NEW(1),
	/** The event is changed. */
	CHANGE(2),
	/** The event is deleted. */
	DELETE(3);


	/**
	 * Numbering starts at 1, so 0 has no constant.
	 */
	private final int i;
	TrafficEventType(int i) { this.i = i; }
	public int getIntVal(){return this.i;}
	/**
	 * Returns null for 0 or any other unmatched code.
	 */
	public static TrafficEventType getByInt(int e) {
		for (TrafficEventType t: TrafficEventType.values())
			if (e == t.getIntVal())
			return t;
		return null;
	}
}
