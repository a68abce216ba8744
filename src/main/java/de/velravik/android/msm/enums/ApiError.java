package de.velravik.android.msm.enums;

/**
 * Return values of the map API.
 */
public enum ApiError {
	/** No error. */
	OK(0),
	/** A path or file the API needs is missing. */
	WRONG_PATH(1),
	/** No valid licence: the licence was refused. */
	INVALID_LICENCE(2);

	private final int i;
	/**
	 * The integer is the code the engine uses; getByInt maps it back.
	 */
	ApiError(int i) { this.i = i; }
	public int getIntVal(){return this.i;}
	/**
	 * Returns null for any unknown code.
	 */
	public static ApiError getByInt(int e) {
		// Unknown codes give null, so callers must check for it.
		for (ApiError t: ApiError.values())
			if (e == t.getIntVal())
			return t;
		return null;
	}
}
