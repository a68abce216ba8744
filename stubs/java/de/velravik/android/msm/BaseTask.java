// Stand-in for the vendor map engine's (MSM) BaseTask; see README.md.
package de.velravik.android.msm;

import android.os.Handler;
import android.os.Looper;

import de.velravik.android.msm.enums.ApiError;

import java.util.List;

/**
 * An engine job. Its outcome is handed to the listeners on the main looper, so a task always
 * finishes after the call that started it has returned.
 */
public class BaseTask {

	private ApiError returnValue = null;
	private double progress = 0.0;

	BaseTask() {
	}

	/**
	 * @return the outcome, or null while the task is still running.
	 */
	public synchronized ApiError getReturnValue() {
		return returnValue;
	}

	/**
	 * @return 0.0 while running, 1.0 once finished.
	 */
	public synchronized double getProgress() {
		return progress;
	}

	/**
	 * Posts the end of the task to the main looper: there the outcome is set and each listener
	 * gets taskProgress and then taskFinished.
	 */
	void finish(final ApiError error, final List<TaskListener> listeners) {
		Logging.d("task " + getClass().getSimpleName() + " finishes with " + error);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				synchronized (BaseTask.this) {
					returnValue = error;
					progress = 1.0;
				}
				for (TaskListener listener : listeners) {
					listener.taskProgress(BaseTask.this);
				}
				for (TaskListener listener : listeners) {
					listener.taskFinished(BaseTask.this);
				}
			}
		});
	}
}
