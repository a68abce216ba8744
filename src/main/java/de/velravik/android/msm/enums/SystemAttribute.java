package de.velravik.android.msm.enums;

/**
 * Attributes for accessing system or API information. Every enum has an integer value.
 */
public enum SystemAttribute {
    /** Get/Set manufacturer of the map. */
    MAP_PROVIDER(0),
    /** Get release date of the map. */
    MAP_RELEASE(1),
    /** Get the name of the truck data. */
    TRUCK_DATA(2),
    /** Get the version of the map. */
	MAP_VERSION(3),
	/** Get the availability of the country specific geocoding. */
	COUNTRY_SPECIFIC_GEOCODING_AVAILABLE(4),
	/** Get the current version of the API.*/
	API_VERSION(7),
	/** Get the path to the api resources.*/
	API_RESOURCE_PATH(8),
	/** Get the path to the application.*/
	API_APPLICATION_PATH(9),
	/** Get the path to the application user data.*/
	API_OS_USER_DATA_PATH(10),
	/** Get the path to temporary data.*/
	API_TEMP_PATH(11),
    /** Get the mappackage. */
	MAP_COUNTRY_GROUP(12),
	/** Get the path to the language resources.*/
	API_LANGUAGE_PATH(13);
	
	/**
	 * The integer is the value exchanged with the native map API; codes 5 and 6 are unused here,
	 * so values are not contiguous.
	 */
	private final int i;
	SystemAttribute(int i) { this.i = i; }
	public int getIntVal(){return this.i;}
	/**
	 * Linear search over all constants; returns null for any code with no constant, such as 5 or
	 * 6, so callers must check.
	 */
	public static SystemAttribute getByInt(int e) {
		for (SystemAttribute t: SystemAttribute.values())
			if (e == t.getIntVal())
			return t;
		return null;
	}

}
