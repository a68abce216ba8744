// Stand-in for the vendor map engine's (MSM) Gps settings; see README.md.
package de.velravik.android.msm;

/**
 * Keeps the location processing mode (LocationProcessingMode flags combined with OR).
 */
public class Gps {

	private static volatile int locationProcessingMode = 0;

	public static void setLocationProcessingMode(int mode) {
		locationProcessingMode = mode;
		Logging.d("location processing mode " + mode);
	}
}
