// Stand-in for the vendor map engine's (MSM) Gesture input; see README.md.
package de.velravik.android.msm;

import de.velravik.android.api.Position;

/**
 * Touch gestures in frame pixels: a move pans the map by the moved pixels, a pinch divides the
 * viewing distance it started with by its factor, a flick pans on in its direction.
 */
public class Gesture {

	/** How far a flick glides on: its velocity (pixels per second) times this. */
	private static final double FLICK_GLIDE_SECONDS = 0.25;

	/** The viewing distance when the current pinch started. */
	private static double pinchStartDistance = 0.0;

	public static void singleTouchMoveGestureStarted(Position pos) {
		// the map moves with the deltas of singleTouchMoveGesture
	}

	public static void singleTouchMoveGesture(Position delta, Position pos) {
		if (delta != null) {
			Mapviewer.panByPixels(delta.getXCoord(), delta.getYCoord());
		}
	}

	public static void singleTouchMoveGestureEnded(Position pos) {
		// nothing glides on after a move
	}

	public static void singleTapGesture(Position pos) {
		// a tap does not change the map view; the app reacts to taps itself
	}

	public static void flickGesture(Position pos, Position velocity) {
		if (velocity != null) {
			Mapviewer.panByPixels(velocity.getXCoord() * FLICK_GLIDE_SECONDS,
					velocity.getYCoord() * FLICK_GLIDE_SECONDS);
		}
	}

	public static synchronized void pinchGestureStarted(Position pos1, Position pos2) {
		pinchStartDistance = Mapviewer.getViewingDistance();
	}

	/**
	 * @param factor the span's growth since the pinch started
	 */
	public static synchronized void pinchGesture(Position pos1, Position focus, Position pos2, double factor) {
		if (factor > 0) {
			Mapviewer.setViewingDistance(pinchStartDistance / factor);
		}
	}

	public static void pinchGestureEnded(Position pos1, Position pos2) {
		// nothing glides on after a pinch
	}
}
