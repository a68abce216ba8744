/*
 * Behaves like the GPS location manager and also appends each fix it receives to logPath. For
 * example, a fix at time 1000 with latitude 51.0, longitude 10.0 and accuracy 4 gives the line
 * "1000;51.0000000;10.0000000;4.0;0.0;0.0".
 */
package de.velravik.android.api.location;

import android.content.Context;
import android.location.Location;

import de.velravik.android.api.internal.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * Like {@link iwLocationManagerGPS}, and appends each fix as a line
 * "time;latitude;longitude;accuracy;speed;bearing" to the log file.
 */
public class iwLocationManagerLog extends iwLocationManagerGPS {

	private final String logPath;
	private final LocationLogMode logMode;

	public iwLocationManagerLog(Context context, String logPath, LocationLogMode logMode) {
		super(context);
		this.logPath = logPath;
		this.logMode = logMode;
	}

	@Override
	public void onLocationChanged(Location location) {
		// The parent stores the fix first, so the current position is updated even when the write
		// below fails.
		super.onLocationChanged(location);
		// Opens the file in append mode for each fix; try-with-resources closes it again, on
		// failure as well.
		try (FileWriter writer = new FileWriter(logPath, true)) {
			// Locale.US keeps the decimal point a dot on every device, so the semicolons stay the
			// only separators.
			writer.write(String.format(Locale.US, "%d;%.7f;%.7f;%.1f;%.1f;%.1f%n", location.getTime(),
					location.getLatitude(), location.getLongitude(), location.getAccuracy(),
					location.getSpeed(), location.getBearing()));
		} catch (IOException e) {
			// A failed write is only logged; the fix is still kept.
			Log.e("iwLocationManagerLog", "cannot write " + logPath + " (" + logMode + ")");
		}
	}
}
