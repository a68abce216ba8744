/*
 * Gets GPS fixes from Android's LocationManager and keeps only the newest one, which
 * getCurrentWGS84Position turns into a Position with the longitude in x and the latitude in y. The
 * fixes arrive on the main looper, while readers may be on other threads, so the volatile lastFix
 * is the state the two sides share. Nothing arrives until enableLocationUpdates has run. After
 * uninit the manager is null, so enabling and disabling no longer do anything.
 */
package de.velravik.android.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import de.velravik.android.api.Position;
import de.velravik.android.api.internal.Log;

/**
 * Location fixes from Android's LocationManager (GPS provider).
 */
public class iwLocationManagerGPS implements iwLocationManager, LocationListener {

	/**
	 * Minimum time between updates in milliseconds; the minimum distance passed next to it is 0,
	 * so only time limits how often fixes come.
	 */
	private static final long MIN_TIME_MS = 1000;

	private LocationManager locationManager;
	/**
	 * Volatile so that a fix written by the main looper's callback is seen by a thread that reads
	 * the position.
	 */
	private volatile Location lastFix = null;

	public iwLocationManagerGPS(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public void enableLocationUpdates() {
		// The system service may be missing, or uninit has already dropped it; then updates stay
		// off.
		if (locationManager == null) {
			return;
		}
		try {
			// With the main looper the callbacks run on the UI thread, so the main looper must be
			// running for any fix to reach lastFix.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, 0, this, Looper.getMainLooper());
		} catch (SecurityException e) {
			// no location permission: updates stay off
			Log.e("iwLocationManagerGPS", "no location permission");
		}
	}

	@Override
	public void disableLocationUpdates() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	@Override
	public void uninit() {
		disableLocationUpdates();
		locationManager = null;
		lastFix = null;
	}

	@Override
	public Position getCurrentWGS84Position() {
		// Reads the volatile field once, so the null check and the conversion use the same fix
		// even if a newer one lands in between.
		Location fix = lastFix;
		return fix == null ? null : new Position(fix.getLongitude(), fix.getLatitude());
	}

	@Override
	public void onLocationChanged(Location location) {
		// Each fix replaces the one before.
		lastFix = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
