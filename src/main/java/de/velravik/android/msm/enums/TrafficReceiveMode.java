package de.velravik.android.msm.enums;

/**
 * Application specific setting for receiving traffic events like TMC.
 */
public enum TrafficReceiveMode {
	/** Receiving no TMC events. */
	NO_TMC(0),
	/** Receiving normal TMC events. */
	NORMAL_TMC(1),
	/** Receiving encrypted TMC events. */
	ENCRYPTED_TMC(2);

	/**
	 * Integer code passed to and from the map API.
	 */
	private final int i;
	TrafficReceiveMode(int i) { this.i = i; }
	public int getIntVal(){return this.i;}
	/**
	 * Returns null for any code other than 0, 1 or 2; callers must handle that.
	 */
	public static TrafficReceiveMode getByInt(int e) {
		for (TrafficReceiveMode t: TrafficReceiveMode.values())
			if (e == t.getIntVal())
			return t;
		return null;
	}
}
