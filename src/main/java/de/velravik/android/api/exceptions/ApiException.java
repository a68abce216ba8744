package de.velravik.android.api.exceptions;

/**
 * An exception caught in the map engine and handed to ApiListener.onApiNativeException.
 */
public class ApiException extends Exception {

	/**
	 * The message is all this exception carries; it is built with no cause.
	 */
	public ApiException(String message) {
		super(message);
	}
}
