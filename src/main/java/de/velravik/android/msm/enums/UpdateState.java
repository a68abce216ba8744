package de.velravik.android.msm.enums;

/**
 * Possible states/types of map updates.
 */
public enum UpdateState {

	/** No update active. */
	NO_UPDATE(0),
	/** No mandatory update active. */
	REGULAR_UPDATE(1),
	/** Map will not work without update. */
	MANDATORY_UPDATE(2);

	/**
	 * Codes rise with urgency: 0 none, 2 mandatory.
	 */
	private final int i;
	UpdateState(int i) { this.i = i; }
	public int getIntVal(){return this.i;}
	/**
	 * Returns null for any code outside 0 to 2.
	 */
	public static UpdateState getByInt(int e) {
		for (UpdateState t: UpdateState.values())
			if (e == t.getIntVal())
			return t;
		return null;
	}

}
