package de.velravik.android.api.view;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Called on the map view's render thread for the surface's life cycle and for each frame.
 */
public interface IRenderer {

	public void onSurfaceCreated(GL10 gl, EGLConfig config);

	/**
	 * Called again whenever the surface size changes; width and height are in pixels.
	 */
	public void onSurfaceChanged(GL10 gl, int width, int height);

	public void onDrawFrame(GL10 gl);

	public void onSurfaceDestroyed(GL10 gl);
}
