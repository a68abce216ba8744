package de.velravik.android.api.extension;

import de.velravik.android.api.exceptions.ApiException;
import de.velravik.android.msm.enums.ApiError;

/**
 * This listener extends {@link MapviewGestureListener} and should be used to receive 
 * callbacks why the API was uninitialized or why it couldn't be initialized.
 */
public interface ApiListener extends MapviewGestureListener {

	/**
	 * Will be called when the initialization of the API failed.
	 */
	public void onApiInitError(ApiError error, String text);

	/**
	 * Will be called when an native exception is caught.
	 */
	public void onApiNativeException(ApiException apiCrash); 

	/**
	 * Will be called when the map view has been created.
	 */
	public void onMapviewCreated();

	/**
	 * Will be called when the API was initialized successfully.
	 */
	public void onApiInitialized();

	/**
	 * Will be called when the API was uninitialized.
	 */
	public void onApiUninitialized();

	/**
	 * Will be called when the SDK license is not valid.
	 * @param apiReturnValue the error value see {@link ApiError}
	 */
	public void onApiLicenseError(ApiError apiReturnValue); 

	/**
	 * Will be called when the SDK license changed.
	 */
	public void onApiLicenseChanged(); 

}
