// Stand-in for the vendor map engine's (MSM) task listener interface; see README.md.
package de.velravik.android.msm;

/**
 * Told on the main thread about the tasks of the engine part it is registered with.
 */
public interface TaskListener {

	public void taskProgress(BaseTask task);

	public void taskFinished(BaseTask task);
}
