package de.velravik.android.api.extension;

import android.view.MotionEvent;

/**
 * Receives the touch gestures of the map view; tap and long press positions are frame
 * coordinates.
 */
public interface MapviewGestureListener {

	public void onMapTouchEvent(MotionEvent event);

	/**
	 * x and y are frame coordinates, not internal or WGS84 positions.
	 */
	public void onMapLongPressEvent(float x, float y);

	public void onMapSingleTapEvent(float x, float y);
}
