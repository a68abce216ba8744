package de.velravik.android.msm.enums;

/**
 * Gooods which may be forbidden depending on the bAllowExplosiveLoads flag.
 */
public enum VehicleLoadType {
	/** Agriculture load. */
	AGRICULTURE_LOAD(1),
	/** Livestock load. */
	LIVESTOCK_LOAD(2),
	/** Buliding load. */
	BUILDING_LOAD(4),
	/** Sanitary waste. */
	SANITARY_WASTE(8),
	/** Dead load. */
	DEAD_LOAD(16),
	/** Commodity load. */
	COMMODITY_LOAD(32),
	/** General hazardous load. */
	GENERAL_HAZARDOUS_LOAD(64),
	/** Explosive load. */
	EXPLOSIVE_LOAD(128),
	/** Harmful to water. */
	HARMFUL_TO_WATER(256);

	/**
	 * Each value is a single bit, so several load types can be ORed into one mask, e.g. 64 | 128 =
	 * 192.
	 */
	private final int i;
	VehicleLoadType(int i) { this.i = i; }
	public int getIntVal(){return this.i;}
	/**
	 * Matches a single bit only; a combined mask such as 192 returns null.
	 */
	public static VehicleLoadType getByInt(int e) {
		for (VehicleLoadType t: VehicleLoadType.values())
			if (e == t.getIntVal())
			return t;
		return null;
	}
}
