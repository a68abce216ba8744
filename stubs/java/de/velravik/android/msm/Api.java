// Stand-in for the vendor map engine's (MSM) Api entry point; see README.md.
package de.velravik.android.msm;

import de.velravik.android.msm.enums.ApiError;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the map data (see MapData for the format) and keeps it until uninitialize.
 */
public class Api {

	private static volatile MapData data = null;
	private static volatile String dataPath = null;
	private static volatile String lastErrorDescription = "";
	private static final Map<String, String> serverValues = new ConcurrentHashMap<String, String>();

	/**
	 * Loads the map data in dataPath. WRONG_PATH (see getLastErrorDescription) when the data or
	 * the resource folder is not there or the data cannot be read. On success the map is centred
	 * on the middle of the data, with a viewing distance at which all of it is seen.
	 */
	public static synchronized ApiError init(String dataPath, String resourcePath, String mapservicexml) {
		Api.dataPath = dataPath;
		if (dataPath == null || !new File(dataPath).isDirectory()) {
			return fail("map data folder not found: " + dataPath);
		}
		if (resourcePath == null || !new File(resourcePath).isDirectory()) {
			return fail("resource folder not found: " + resourcePath);
		}
		MapData loaded;
		try {
			loaded = MapData.load(new File(dataPath));
		} catch (IOException e) {
			return fail("map data not readable: " + e.getMessage());
		}
		data = loaded;
		lastErrorDescription = "";
		double[] b = loaded.bounds;
		Mapviewer.showExtent(b[0], b[1], b[2], b[3]);
		Logging.d("init: " + loaded.layers.size() + " layers, " + loaded.addresses.size()
				+ " addresses from " + dataPath);
		return ApiError.OK;
	}

	private static ApiError fail(String description) {
		data = null;
		lastErrorDescription = description;
		Logging.d("init failed: " + description);
		return ApiError.WRONG_PATH;
	}

	/**
	 * @return why the last init failed, "" after a successful one.
	 */
	public static String getLastErrorDescription() {
		return lastErrorDescription;
	}

	public static void setServerValue(String key, String value) {
		if (key != null) {
			serverValues.put(key, value == null ? "" : value);
		}
	}

	public static synchronized void uninitialize() {
		data = null;
		Logging.d("uninitialized");
	}

	/** The loaded data, null when not initialized. */
	static MapData data() {
		return data;
	}

	/** The data folder given to the last init. */
	static String dataPath() {
		return dataPath;
	}

	/**
	 * Reads the data folder again (after a data set was installed) and keeps the map view as it
	 * is. Nothing to do when not initialized.
	 */
	static synchronized ApiError reload() {
		if (data == null) {
			return ApiError.OK;
		}
		try {
			data = MapData.load(new File(dataPath));
			return ApiError.OK;
		} catch (IOException e) {
			lastErrorDescription = "map data not readable: " + e.getMessage();
			return ApiError.WRONG_PATH;
		}
	}
}
