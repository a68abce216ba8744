/*
 * Turns Android touch input into map-engine gesture calls. onTouch feeds every MotionEvent to a
 * GestureDetector and a ScaleGestureDetector, which call back into this class. Each engine call is
 * wrapped in an ApiTask and handed to ApiHelper.queueApiCall, so the Gesture methods run when that
 * queue runs the task, not inside the touch callback. Coordinates sent to the engine have
 * statusBarHeight subtracted from Y. An optional MapviewGestureListener also receives touch,
 * single-tap and long-press events.
 */
package de.velravik.android.api.view;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiTask;
import de.velravik.android.api.extension.MapviewGestureListener;
import de.velravik.android.msm.Gesture;

public class GestureController implements GestureDetector.OnGestureListener,
		ScaleGestureDetector.OnScaleGestureListener {

	private final String TAG = "GestureController";

	/**
	 * Subtracted from every view-relative Y sent to Gesture or to onMapLongPressEvent; for
	 * example, a touch at y=300 with a height of 50 reaches the engine as y=250.
	 */
	private int statusBarHeight = 0; // to calculate the correct mapengine
										// coordinates
	private int locationInWindowTop = 0;
	/**
	 * Both window offsets are used only for the single-tap listener callback, where they are
	 * subtracted from raw screen coordinates.
	 */
	private int locationInWindowLeft = 0;

	/**
	 * Null disables all listener callbacks; each use checks for null first.
	 */
	private MapviewGestureListener gestureListener = null;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;

	/**
	 * The simple constructor for creating a GestureController instance with the
	 * initial status bar height and relative location to be able to calculate
	 * the correct mapengine coordinate (not included in android gesture
	 * coordinates)
	 * 
	 * @param context
	 * @param statusBarHeight
	 * @param locationInWindowTop
	 * @param locationInWindowLeft
	 */
	public GestureController(Context context, int statusBarHeight,
			int locationInWindowTop, int locationInWindowLeft) {
		this.statusBarHeight = statusBarHeight;
		this.locationInWindowLeft = locationInWindowLeft;
		this.locationInWindowTop = locationInWindowTop;
		// Both detectors call back into this object, so the gesture methods below run only when
		// onTouch forwards events to them.
		gestureDetector = new GestureDetector(context, this);
		scaleDetector = new ScaleGestureDetector(context, this);
	}

	/**
	 * Setter for location when it changes e.g. call it after
	 * savedInstanceState
	 * 
	 * @param left
	 * @param top
	 */
	public void setWindowLocation(int left, int top) {
		this.locationInWindowLeft = left;
		this.locationInWindowTop = top;
	}

	/**
	 * The notification listener to be able get some touch gesture events from
	 * the MapViewer (onTouch is handled internally)
	 * 
	 * @param listener
	 */
	public void setMapviewGestureListener(MapviewGestureListener listener) {
		this.gestureListener = listener;
	}

	/**
	 * Forward onTouch event to detectors
	 * 
	 * @param e
	 */
	public void onTouch(final MotionEvent e) {
		Log.d(TAG, "onTouch");
		// GestureDetector has no callback for a lifted finger, so an ACTION_UP, or an
		// ACTION_CANCEL with no pointers left, ends the single-touch move here, before the
		// detectors see the event.
		if (e.getAction() == MotionEvent.ACTION_UP
				|| (e.getAction() == MotionEvent.ACTION_CANCEL && e
						.getPointerCount() == 0)) {
			this.onUp(e);
		}
		// The detectors' return values are ignored, so the listener gets every event whatever the
		// detectors did with it.
		gestureDetector.onTouchEvent(e);
		scaleDetector.onTouchEvent(e);

		if (gestureListener != null)
			gestureListener.onMapTouchEvent(e);
	}

	/**
	 * Not a detector callback; it is reached only from onTouch, which ignores the returned value.
	 */
	public boolean onUp(final MotionEvent e) {
		Log.d(TAG, "onUp");
		ApiHelper.queueApiCall(new ApiTask(new Runnable() {

			@Override
			public void run() {
				// Any exception from the engine call is swallowed inside the task, so it is not
				// passed to the queue that runs it.
				try {
					Gesture.singleTouchMoveGestureEnded(new Position(e.getX(),
							e.getY() - statusBarHeight));
				} catch (Exception ex) {
					// do nothing
				}

			}

		}));
		return false;

	}

	@Override
	public boolean onDown(final MotionEvent e) {
		Log.d(TAG, "onDown");
		ApiHelper.queueApiCall(new ApiTask(new Runnable() {

			@Override
			public void run() {
				try {
					Gesture.singleTouchMoveGestureStarted(new Position(e
							.getX(), e.getY() - statusBarHeight));
				} catch (Exception ex) {
					// do nothing
				}

			}

		}));
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(final MotionEvent e) {
		Log.d(TAG, "onSingleTapUp");
		// The engine gets view coordinates corrected for the status bar, while the listener below
		// gets screen coordinates; for example, rawX 420 with locationInWindowLeft 20 becomes
		// x=400.
		ApiHelper.queueApiCall(new ApiTask(new Runnable() {

			@Override
			public void run() {
				try {
					Gesture.singleTapGesture(new Position(e.getX(), e.getY()
							- statusBarHeight));
				} catch (Exception ex) {
					//do nothing
				}
			}

		}));
		try {
			if (gestureListener != null) {
				gestureListener.onMapSingleTapEvent(e.getRawX()
						- locationInWindowLeft, e.getRawY()
						- locationInWindowTop);
			}
		} catch (Exception ex) {
			// Do nothing
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, final MotionEvent e2,
			final float distanceX, final float distanceY) {
		Log.d(TAG, "onScroll " + e2.toString());
		ApiHelper.queueApiCall(new ApiTask(new Runnable() {

			@Override
			public void run() {
				try {
					// GestureDetector reports distance as previous minus current position, so
					// negating it gives the finger's own movement; a finger moving 15 px right
					// arrives as distanceX -15 and is sent as +15.
					Gesture.singleTouchMoveGesture(new Position(-distanceX,
							-distanceY),
							new Position(e2.getX(), e2.getY() - statusBarHeight));
				} catch (Exception e) {
					//do nothing
				}

			}

		}));
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		Log.d(TAG, "onLongPress");
		try {
			if (gestureListener != null) {
				// A long press is reported only to the listener, not to the engine, using the same
				// status-bar-corrected view coordinates as the engine calls.
				gestureListener.onMapLongPressEvent(e.getX(), e.getY()
						- statusBarHeight);
			}
		} catch (Exception ex) {
			// Do nothing
		}

	}

	@Override
	public boolean onFling(final MotionEvent e1, MotionEvent e2,
			final float velocityX, final float velocityY) {
		Log.d(TAG, "onFling");
		ApiHelper.queueApiCall(new ApiTask(new Runnable() {

			@Override
			public void run() {
				try {
					// The fling restarts a single-touch move at its starting point e1 before the
					// flick is sent, and the velocities are passed unchanged in pixels per second.
					Gesture.singleTouchMoveGestureStarted(new Position(e1
							.getX(), e1.getY() - statusBarHeight));
					Gesture.flickGesture(new Position(e1.getX(), e1.getY()
							- statusBarHeight), new Position(velocityX,
							velocityY));
				} catch (Exception e) {
					//do nothing
				}

			}

		}));
		return false;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		Log.d(TAG, "onScale");
		// These values are copied into final locals now, because the task runs later and the
		// detector's state can change before then.
		final double focusX = detector.getFocusX();
		final double focusY = detector.getFocusY();
		final double previousSpan = detector.getPreviousSpan();
		final double currentSpan = detector.getCurrentSpan();
		ApiHelper.queueApiCall(new ApiTask(new Runnable() {
			@Override
			public void run() {
				try {
					// The scale is the ratio of the current to the previous finger span; for
					// example, 220/200 = 1.1 means the fingers moved 10% apart in this step. Only
					// the focus position carries real coordinates.
					Gesture.pinchGesture(
							new Position(0, 0),
							new Position(focusX, focusY),
							new Position(0, 0),
							currentSpan / previousSpan);
				} catch (Exception e) {
					// Do nothing
				}
			}
		}));
		return false;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		Log.d(TAG, "onScaleBegin");
		ApiHelper.queueApiCall(new ApiTask(new Runnable() {
			@Override
			public void run() {
				try {
					Gesture.pinchGestureStarted(
							new Position(0, 0),
							new Position(0, 0));
				} catch (Exception e) {
					// Do nothing
				}
			}
		}));
		// Returning true tells ScaleGestureDetector to go on reporting onScale and onScaleEnd for
		// this pinch.
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		Log.d(TAG, "onScaleEnd");
		ApiHelper.queueApiCall(new ApiTask(new Runnable() {
			@Override
			public void run() {
				try {
					Gesture.pinchGestureEnded(
							new Position(0, 0), 
							new Position(0, 0));
				} catch (Exception e) {
					// Do nothing
				}
			}
		}));
	}

}
