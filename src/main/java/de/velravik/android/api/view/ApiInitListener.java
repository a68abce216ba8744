package de.velravik.android.api.view;

import de.velravik.android.msm.enums.ApiError;

/**
 * The MapView and Api initialization is asynchronous, Api::init is called from
 * MapView surface creation thread. The ApiInitListener gets called from this thread
 * and simply calls the implementer of this interface from the gl renderer thread
 * and allows to get notified about an initialization result (ApiError.OK is expected)
 * This ApiInitListener interface is also used as a notification interface for the application
 * when the MapView is created (which means the OpenGL ES thread is running) and MapView
 * related Api calls are possible.
 */
public interface ApiInitListener {

	/**
	* The MapView surface is created, OpenGL ES thread is running, call Api::init or
	* any other mapview related calls after this event to make sure the opengles thread can 
	* handle the related events.
	*/
	public void onMapviewCreated();

	/**
	 * Informs the application about the api initialization result.
	 * ApiError.OK is expected, all other errors should be handled appropriately.
	 * @param errorCode {@link ApiError} ApiError code
	 * @param errorMessage {@link String} Error code as text
	 */

	public void onApiInitFinished(ApiError errorCode, final String errorMessage);
}
