package de.velravik.android.api.view;

import android.view.View;

/**
 * The map view: a view with its own render thread, which runs queued events and draws frames.
 */
public interface IGLMapView {

	/**
	 * The event runs later on the render thread, not on the caller's thread.
	 */
	public void queueEvent(Runnable event);

	public View getView();

	public void onPause();

	public void onResume();

	/**
	 * Asks for a picture of the next frames; the listener gets it from the render thread.
	 * @return false if no screenshot can be taken.
	 */
	public boolean getScreenshot(IScreenTaken listener, int renderDelay);

	public boolean isPauseRendering();

	/**
	 * While rendering is paused, a size change is taken up on resume.
	 */
	public void pauseRendering(boolean doPause);
}
