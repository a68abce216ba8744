// Stand-in for the vendor map engine's (MSM) Logging switch; see README.md.
package de.velravik.android.msm;

/**
 * The stand-in engine's own log output, off until enableDebugLogging is called.
 */
public class Logging {

	private static volatile boolean debug = false;

	public static void enableDebugLogging() {
		debug = true;
	}

	static void d(String message) {
		if (debug) {
			android.util.Log.d("msm", message);
		}
	}
}
