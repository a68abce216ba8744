package de.velravik.android.msm.enums;

/**
 * Vehicle types for route calculation.
 */
public enum VehicleType {
	/** A (private) car. */
	CAR(0),
	/** A truck. */
	TRUCK(1),
	/** A bus. */
	BUS(2),
	/** A taxi. */
	TAXI(3),
	/** Pedestrian. */
	PEDESTRIAN(4),
	/** Bike. */
	BIKE(5),
	/** Motorbike. */
	MOTORBIKE(6);

	/**
	 * Integer code passed to the route calculation.
	 */
	private final int i;
	VehicleType(int i) { this.i = i; }
	public int getIntVal(){return this.i;}
	/**
	 * Returns null for any code outside 0 to 6.
	 */
	public static VehicleType getByInt(int e) {
		for (VehicleType t: VehicleType.values())
			if (e == t.getIntVal())
			return t;
		return null;
	}
}
