package de.velravik.android.api.extension;

/**
 * Told whether an {@link ApiTask} could be run on the map view thread.
 */
public interface ApiTaskListener {

	/**
	 * success is false when the task could not be run on that thread.
	 */
	public void finished(boolean success);
}
