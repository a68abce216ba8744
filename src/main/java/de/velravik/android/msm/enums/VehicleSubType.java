package de.velravik.android.msm.enums;

/** 
 * Special vehicle markings allow a sub classification certain vehicle types.
 */
public enum VehicleSubType {
	/**
	 * No sub classification.
	 */
	EMPTY(0),
	/**
	 * Vehicle marked for forest tracks.
	 */
	FOREST_TRACK(1);

	private final int i;
	VehicleSubType(int i) { this.i = i; }
	public int getIntVal(){return this.i;}
	public static VehicleSubType getByInt(int e) {
		// Returns null for any code other than 0 or 1.
		for (VehicleSubType t: VehicleSubType.values()) if (e == t.getIntVal()) return t;
		return null;
	}
}
