package de.velravik.android.api.extension;

/**
 * A job with API calls, run on the map view's render thread (ApiHelper.queueApiCall).
 */
public class ApiTask implements Runnable {

	private final Runnable apiCall;
	private ApiTaskListener listener = null;

	public ApiTask(Runnable apiCall) {
		this.apiCall = apiCall;
	}

	public ApiTaskListener getListener() {
		return listener;
	}

	/**
	 * Runs the wrapped call directly, on whatever thread calls run.
	 */
	@Override
	public void run() {
		apiCall.run();
	}
}
