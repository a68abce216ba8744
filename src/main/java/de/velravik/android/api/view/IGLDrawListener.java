package de.velravik.android.api.view;

/**
 * Runs on the render thread, so slow work here holds up the next frame.
 */
public interface IGLDrawListener {

	/**
	 * Called on the render thread after each drawn frame.
	 */
	public void onGLDraw();
}
