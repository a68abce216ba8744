// Stand-in for the vendor map engine's (MSM) Task<T>; see README.md.
package de.velravik.android.msm;

import de.velravik.android.msm.enums.ApiError;

import java.util.List;

/**
 * A task with a result.
 */
public class Task<T> extends BaseTask {

	private volatile T result = null;

	Task() {
	}

	/**
	 * @return the result, or null while the task is still running.
	 */
	public T getResult() {
		return result;
	}

	void finish(ApiError error, final T taskResult, List<TaskListener> listeners) {
		result = taskResult;
		finish(error, listeners);
	}
}
