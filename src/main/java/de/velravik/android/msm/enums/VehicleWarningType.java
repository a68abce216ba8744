package de.velravik.android.msm.enums;

/**
 * Warning types for creating a route warning message.
 */
public enum VehicleWarningType {
	/** Don't show a warning. */
	NOTHING(0),
	/** Show a car warning. */
	CAR(1),
	/** Show a truck warning. */
	TRUCK(2),
	/** Show a bus warning. */
	BUS(3),
	/** Show a taxi warning. */
	TAXI(4),
	/** Show a warning of driving in wrong direction. */
	HIGHWAY_WRONG_DIRECTION(0x32),
	/** Show a truck width warning. */
	TRUCK_WIDTH(0x64),
	/** Show a truck height warning. */
	TRUCK_HEIGHT(0x65),
	/** Show a truck length warning. */
	TRUCK_LENGTH(0x66),
	/** Show a truck weight warning. */
	TRUCK_WEIGHT(0x67),
	/** Show truck axle weight warning. */
	TRUCK_AXLE_WEIGHT(0x68),
	/** Show a general hazardous materials warning. */
	TRUCK_GENERAL_HAZARDOUS_MATERIAL(0x85),
	/** Show an explosive materials warning. */
	TRUCK_EXPLOSIVE_MATERIAL(0x86),
	/** Show a harmful to water warning. */
	TRUCK_HARMFUL_TO_WATER(0x87),
	/** Show a hazard warning for all classes. */
	TRUCK_HAZARDOUS_ALL_CLASSES(0x88);

	/**
	 * Codes are grouped: 0 to 4 vehicle kinds, 0x32 wrong direction, 0x64 to 0x68 truck
	 * dimensions, 0x85 to 0x88 hazardous goods.
	 */
	private final int i;
	VehicleWarningType(int i) { this.i = i; }
	public int getIntVal(){return this.i;}
	/**
	 * Linear search; returns null for any code in the gaps between groups, e.g. 5 or 0x69, so
	 * callers must check.
	 */
	public static VehicleWarningType getByInt(int e) {
		for (VehicleWarningType t: VehicleWarningType.values())
			if (e == t.getIntVal())
			return t;
		return null;
	}
}
