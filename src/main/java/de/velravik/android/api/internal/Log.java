package de.velravik.android.api.internal;

/**
 * The API's log: hands on to android.util.Log while LOG is on (BuildConfigAPI.setDebugAll).
 */
public class Log {

	/**
	 * Public and static, so this one switch covers every tag. It is off by default, so nothing is
	 * logged until it is set.
	 */
	public static boolean LOG = false;

	public static void d(String tag, String msg) {
		if (LOG) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (LOG) {
			android.util.Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (LOG) {
			android.util.Log.e(tag, msg);
		}
	}

	public static void v(String tag, String msg) {
		if (LOG) {
			android.util.Log.v(tag, msg);
		}
	}
}
