package de.velravik.android.msm.enums;

/**
 * Application specific setting for handling with traffic events like TMC.
 */
public enum TrafficMode {
	/** The default mode of the Traffic Manager. Traffic events are ignored. */
	DISABLE(0),
	/** The mode uses the default functionality of the Traffic Manager. */
	AUTO_REROUTING(1),
	/** In this mode the Traffic Manager no more performed a reroute. 
	* Nevertheless the Traffic Manager returns traffic events which concerned the active route. */
	MANUAL_REROUTING(2);

	/**
	 * Integer code passed to and from the map API; DISABLE is 0.
	 */
	private final int i;
	TrafficMode(int i) { this.i = i; }
	public int getIntVal(){return this.i;}
	/**
	 * Linear search over the three constants; an unknown code yields null rather than an
	 * exception, so check the result.
	 */
	public static TrafficMode getByInt(int e) {
		for (TrafficMode t: TrafficMode.values())
			if (e == t.getIntVal())
			return t;
		return null;
	}
}
