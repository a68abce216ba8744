// Stand-in for the vendor map engine's (MSM) licence check; see README.md.
package de.velravik.android.msm;

import de.velravik.android.msm.enums.ApiError;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The licence stays in force. No licence is installed here and none can be obtained (there is no
 * licence server), so every check and every online request ends in the refusal.
 */
public class Licence {

	private static final List<TaskListener> listeners = new CopyOnWriteArrayList<TaskListener>();

	public static ApiError checkLicence() {
		return ApiError.INVALID_LICENCE;
	}

	/**
	 * @return the result of the last check: always the refusal.
	 */
	public static ApiError getLastError() {
		return ApiError.INVALID_LICENCE;
	}

	public static void registerTaskListener(TaskListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Asks for a licence online. The task finishes (on the main looper) with INVALID_LICENCE.
	 */
	public static BaseTask requireLicenceOnline() {
		BaseTask task = new BaseTask();
		task.finish(ApiError.INVALID_LICENCE, listeners);
		return task;
	}
}
