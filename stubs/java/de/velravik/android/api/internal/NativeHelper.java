// Stand-in for the vendor map SDK's NativeHelper (the bridge to the native engine); see README.md.
package de.velravik.android.api.internal;

import de.velravik.android.api.extension.ApiListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * System paths, the crash dump writer (a text dump of all threads' stacks stands in for a
 * Breakpad minidump), the API listeners and the compass heading.
 */
public class NativeHelper {

	private static String appPath = null;
	private static String userDataPath = null;
	private static String tempPath = null;
	private static String dumpPath = null;
	private static boolean dumpsEnabled = false;
	private static int dumpCount = 0;
	private static double compassAzimuth = 0.0;
	private static double compassAccuracy = 0.0;
	private static final List<ApiListener> apiListeners = new CopyOnWriteArrayList<ApiListener>();

	public static synchronized void setSystemPaths(String app, String userData, String temp) {
		appPath = app;
		userDataPath = userData;
		tempPath = temp;
	}

	/**
	 * Switches crash dumps into path on or off.
	 */
	public static synchronized void enableBreakpad(String path, boolean on) {
		dumpPath = path;
		dumpsEnabled = on;
	}

	/**
	 * Writes a dump of all threads now (when dumps are on).
	 */
	public static void writeBreakpadDump() {
		writeDump();
	}

	public static void addApiListener(ApiListener listener) {
		if (listener != null && !apiListeners.contains(listener)) {
			apiListeners.add(listener);
		}
	}

	public static void removeApiListener(ApiListener listener) {
		apiListeners.remove(listener);
	}

	public static synchronized void compassUpdate(double azimuth, double accuracy) {
		compassAzimuth = azimuth;
		compassAccuracy = accuracy;
	}

	/** Hands the engine the app's traffic attribute callback; the stand-in shows no traffic. */
	public static void setTrafficAttributeFunction() {
	}

	private static void writeDump() {
		File file;
		synchronized (NativeHelper.class) {
			if (!dumpsEnabled || dumpPath == null) {
				return;
			}
			dumpCount++;
			file = new File(dumpPath, "crashdump_" + System.currentTimeMillis() + "_" + dumpCount + ".txt");
		}
		StringBuilder text = new StringBuilder();
		text.append("Thread dump (stands in for a Breakpad minidump)\n");
		text.append("time: ").append(new Date()).append('\n');
		text.append("app path: ").append(appPath).append('\n');
		text.append("written on request\n\n");
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			Thread t = entry.getKey();
			text.append('"').append(t.getName()).append("\" id=").append(t.getId())
					.append(" state=").append(t.getState()).append(t.isDaemon() ? " daemon" : "").append('\n');
			for (StackTraceElement frame : entry.getValue()) {
				text.append("    at ").append(frame).append('\n');
			}
			text.append('\n');
		}
		file.getParentFile().mkdirs();
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			out.write(text.toString());
		} catch (IOException e) {
			Log.e("NativeHelper", "crash dump not written: " + e);
		}
	}
}
