package de.velravik.android.api.view;

/**
 * When the render thread draws: here only on request (requestRender).
 */
public enum RenderMode {
	/**
	 * Frames are drawn only after requestRender.
	 */
	RENDERMODE_WHEN_DIRTY
}
