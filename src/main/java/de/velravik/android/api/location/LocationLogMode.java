package de.velravik.android.api.location;

/**
 * How the received locations are logged by {@link iwLocationManagerLog}.
 */
public enum LocationLogMode {
	/** Each fix the app receives is appended to the log file. */
	APP
}
