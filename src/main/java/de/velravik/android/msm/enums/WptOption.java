package de.velravik.android.msm.enums;

/**
 * Options for feedback of the phare text engine as a result of a process on a waypoint.
 */
public enum WptOption {
	/**
	 * Integer code passed to and from the text engine.
	 */
	DONT_STORE_IN_HISTORY(0),
	IS_REACHED(1),
	IS_IGNORED(2),
	DONT_IGNORE(3),
	GPS_POSITION(4);
	
	private final int i;
	WptOption(int i) { this.i = i; }
	public int getIntVal(){return this.i;}
	/**
	 * Returns null for any code outside 0 to 4.
	 */
	public static WptOption getByInt(int e) {
		for (WptOption t: WptOption.values())
			if (e == t.getIntVal())
			return t;
		return null;
	}
}
