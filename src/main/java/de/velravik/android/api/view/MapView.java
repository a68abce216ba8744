/*
 * Hosts the map's GL view and drives its redraws from a shared timer that asks for a frame only
 * when the static dirty flag is set and rendering is not paused. Surface callbacks record the GL
 * thread from a queued task, notify the MapViewListener and schedule the timer again; onPause
 * cancels the timer and onResume recreates it. Touch events reach the GestureController only while
 * touch is active and the API reports it is initialized. The frame rate, dirty flag, timer and
 * GL-thread reference are static, so all instances share them.
 */
package de.velravik.android.api.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.MapviewGestureListener;
import de.velravik.android.api.internal.Log;
import de.velravik.android.msm.Gesture;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Computes the mapview's size/parameters and listens for touchevents.
 */
public class MapView extends IWGLViewHolder implements View.OnTouchListener {

	/**
	 * subscribes this interface to get notifications when the glSurface was
	 * created or destroyed.
	 */
	public interface MapViewListener {
		/**
		 * Called from afterSurfaceCreated, before the render timer is scheduled.
		 */
		void onGLSurfaceCreated();

		/**
		 * Called from surfaceDestroyedImpl, just before the recorded GL thread is cleared.
		 */
		void onGLSurfaceDestroyed();
	}

	/**
	 * Zero or less means unset; scheduleRenderTimer then stores DEFAULT_FPS, giving a period of
	 * 1000 / 40 = 25 ms.
	 */
	private static int maxFps = 0;
	/**
	 * Starts true, so the first timer tick after scheduling requests a frame; renderIfDirty reads
	 * it but never clears it.
	 */
	private static boolean isDirty = true;
	private static TimerTask renderTimerTask;
	private static Timer renderTimer;
	private MapEngineGLRenderer renderer;
	private boolean isPause = false;
	private boolean isTouchActive = true;
	private MapViewListener mapViewListener;
	/**
	 * Written by a task queued on the GL thread and cleared when the surface is destroyed;
	 * isValidThread compares callers against it.
	 */
	private static Thread curGLThread = null;
	private static boolean isGLThreadActive = false;

	private GestureController gestureController = null;

	public MapView(Context context, ApiInitListener initListener,
			MapviewGestureListener gestureListener, String dataPath,
			String resourcePath, String mapservicexml,
			boolean reinit, boolean statusBarVisible) {
		super(context);

		Log.i("MapView", "constructor");
		setPreserveEGLContextOnPause(true);
		renderer = new MapEngineGLRenderer(this, initListener, dataPath,
				resourcePath, mapservicexml, reinit);

		setRenderer(renderer);
		// Frames come only from requestRender, which the timer and onResume call.
		setRenderMode(RenderMode.RENDERMODE_WHEN_DIRTY);

		// Passes the static value, so a rate set earlier by another instance is kept.
		setMaxFPS(maxFps);

		setOnTouchListener(this);

		// determine statusbarsize => offset needs to be set in gesturecontroller
		int statusBarSize = 0;

		// 25 dp converted to pixels and rounded up: density 1.5 gives 37.5, which becomes 38.
		if (statusBarVisible) {
			// 25dp scaled by the display density
			statusBarSize = (int) Math.ceil(25
					* context.getResources().getDisplayMetrics().density);
		}

		gestureController = new GestureController(context, statusBarSize, 0, 0);
		gestureController.setMapviewGestureListener(gestureListener);
	}

	/**
	 * Runs on the timer's thread.
	 */
	public void renderIfDirty() {
		if (!isPause) {
			if (isDirty) {
				requestRender();
			}
		}
	}

	private final int DEFAULT_FPS = 40;

	/**
	 * Drops any pending task and schedules a new one, so repeated surface or resume events never
	 * leave two tasks running.
	 */
	private synchronized void scheduleRenderTimer() {
		if (renderTimerTask != null) {
			renderTimerTask.cancel();
			renderTimerTask = null;
		}

		// create timer task on demand
		if (renderTimerTask == null) {
			renderTimerTask = new TimerTask() {
				@Override
				public void run() {
					renderIfDirty();
				}
			}

			;
		}

		// init timer only once
		if (renderTimer == null) {
			// cancelRenderTimer nulls the field because a cancelled Timer cannot take new tasks,
			// so a fresh one is made here.
			renderTimer = new Timer();
		}

		// init with DEFAULT_FPS if illegal/no value was set
		if (maxFps <= 0) {
			maxFps = DEFAULT_FPS;
		}

		// Integer division: 40 fps gives 25 ms, 30 fps gives 33 ms; the first run is immediate.
		renderTimer.schedule(renderTimerTask, 0, 1000 / maxFps);
	}

	public static void setDirty(boolean val) {
		isDirty = val;
	}

	public void uninitApiAndRenderer() {
		Log.i("MapView", "uninit");
		cancelRenderTimer();
		renderer.uninit();
	}

	public void setMapViewListener(MapViewListener listener) {
		mapViewListener = listener;
	}

	public static boolean isGLThreadAlive() {
		return curGLThread == null ? false : curGLThread.isAlive();
	}

	@Override
	protected void surfaceChangedImpl(int width, int height) {
		Log.i("MapView", "surfaceChanged " + width + " " + height);
		// The timer is rescheduled on every size change, and the window position is handed to the
		// gesture controller along with it.
		scheduleRenderTimer();

		int[] locationInWindow = new int[2];
		getLocationInWindow(locationInWindow);
		gestureController.setWindowLocation(locationInWindow[0],
				locationInWindow[1]);
	}

	@Override
	public IWGLView createView(Context context) {
		return new IWGLTextureView(context);
	}

	@Override
	protected void beforeSurfaceCreated() {
		isGLThreadActive = true;
		// The task runs later on the GL thread, so the check below may still see the previous
		// thread or null.
		queueEvent(new Runnable() {
			@Override
			public void run() {
				curGLThread = Thread.currentThread();
			}
		});

		if (curGLThread != null) {
			Log.i("MapView", "surfaceCreated  thread alive "
					+ curGLThread.isAlive());
		}

	}

	@Override
	protected void afterSurfaceCreated() {
		if (mapViewListener != null) {
			mapViewListener.onGLSurfaceCreated();
		}

		scheduleRenderTimer();
	}

	@Override
	protected void surfaceDestroyedImpl() {
		Log.i("MapView", "surfaceDestroyed");
		if (mapViewListener != null) {
			mapViewListener.onGLSurfaceDestroyed();
		}

		curGLThread = null;
	}

	@Override
	public void onPause() {
		Log.i("MapView", "onPause");
		// Cleared before the superclass pauses, so SwitchableMapView skips asking for a screenshot
		// during the pause.
		isGLThreadActive = false;

		super.onPause();
		renderer.resetFirstFrame();
		cancelRenderTimer();
	}

	private synchronized void cancelRenderTimer() {
		if (renderTimer != null) {
			renderTimer.cancel();
			renderTimer = null;
		}
	}

	@Override
	public void onResume() {
		Log.i("MapView", "onResume");
		// Set before the timer restarts so callers see the thread as active again.
		isGLThreadActive = true;

		// may be null after pause
		scheduleRenderTimer();
		// Forces one frame even if the dirty flag is false.
		requestRender();

		super.onResume();
	}

	public static boolean isGlThreadActive() {
		return isGLThreadActive;
	}

	/**
	 * True on the recorded GL thread; with no recorded thread it follows API initialization; a
	 * recorded thread that has died also yields true, while a live one makes any other caller
	 * invalid.
	 */
	public static boolean isValidThread() {
		boolean isValid = true;
		if (Thread.currentThread() != curGLThread) {
			if (curGLThread == null) {
				isValid = isApiInitialized();
			} else if (curGLThread.isAlive()) {
				isValid = false;
			}
		}

		return isValid;
	}

	/**
	 * Sets the frame rate used by the render timer; values <= 0 fall back to
	 * the default.
	 * 
	 * @param fps
	 *            maximum frames per second
	 */
	public void setMaxFPS(int fps) {
		Log.i("MapView", "setMaxFPS " + fps);
		// Only stored; it takes effect the next time scheduleRenderTimer runs on surface creation,
		// surface change or resume.
		maxFps = fps;
	}

	@Override
	public boolean isPauseRendering() {
		return isPause;
	}

	@Override
	public void pauseRendering(boolean doPause) {
		isPause = doPause;
		renderer.pauseRendering(doPause);
	}

	public void resetAPIGestureListeners() {
		// Sends end events at origin positions to close any pinch or single-touch move still in
		// progress.
		Gesture.pinchGestureEnded(new Position(0., 0.), new Position(0., 0.));
		Gesture.singleTouchMoveGestureEnded(new Position(0., 0.));
	}

	public void activateAPIGestureListeners(boolean activate) {
		isTouchActive = activate;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (isTouchActive && isApiInitialized()) {
			gestureController.onTouch(event);
			// Consuming the event only when forwarded lets other listeners handle it otherwise.
			return true;
		}
		return false;
	}

	public void setMapviewGestureListener(MapviewGestureListener listener) {
		gestureController.setMapviewGestureListener(listener);
	}

	public static boolean isApiInitialized() {
		return MapEngineGLRenderer.isApiInitialized();
	}

	/**
	 * Drops the gesture, init and surface listeners so this view no longer calls them.
	 */
	public void reset() {
		setMapviewGestureListener(null);
		renderer.setApiInitListener(null);
		mapViewListener = null;
	}
}
