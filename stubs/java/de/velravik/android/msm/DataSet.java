// Stand-in for the vendor map engine's (MSM) DataSet (installed map data and its updates); see README.md.
package de.velravik.android.msm;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.msm.enums.ApiError;
import de.velravik.android.msm.enums.UpdateState;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One file of the map data folder. The folder "updates/" in the app path stands in for the
 * update server: a newer copy of the file there is an update. A copy is newer when both files
 * carry a line "#version N" and its N is higher, or else when it differs and was modified later.
 */
public class DataSet {

	private static final List<TaskListener> listeners = new CopyOnWriteArrayList<TaskListener>();
	private static final Map<String, DataSet> known = new HashMap<String, DataSet>();

	private final File installed;
	private UpdateState updateState = UpdateState.NO_UPDATE;
	private File loaded = null;

	private DataSet(File installed) {
		this.installed = installed;
	}

	/**
	 * @return the files of the map data folder given to Api.init (the same object for a file on
	 * every call, so states carry over).
	 */
	public static synchronized Iterable<DataSet> getAllDataSets() {
		List<DataSet> sets = new ArrayList<DataSet>();
		String dataPath = Api.dataPath();
		File[] files = dataPath == null ? null : new File(dataPath).listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isFile()) {
					DataSet set = known.get(file.getAbsolutePath());
					if (set == null) {
						set = new DataSet(file.getAbsoluteFile());
						known.put(file.getAbsolutePath(), set);
					}
					sets.add(set);
				}
			}
		}
		return sets;
	}

	public static void registerTaskListener(TaskListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Looks for a newer copy in the updates folder: REGULAR_UPDATE when there is one, else
	 * NO_UPDATE. The task reports this data set.
	 */
	public Task<DataSet> checkForUpdate() {
		Task<DataSet> task = new Task<DataSet>();
		File update = updateFile();
		ApiError error = ApiError.WRONG_PATH;
		if (update != null) {
			try {
				setUpdateState(isNewer(update, installed) ? UpdateState.REGULAR_UPDATE : UpdateState.NO_UPDATE);
				error = ApiError.OK;
			} catch (IOException e) {
				Logging.d("checkForUpdate " + installed.getName() + ": " + e);
			}
		}
		task.finish(error, this, listeners);
		return task;
	}

	public synchronized UpdateState getUpdateState() {
		return updateState;
	}

	/**
	 * Copies the newer copy from the updates folder into the temp path. WRONG_PATH when there is
	 * none or it cannot be copied.
	 */
	public Task<DataSet> loadUpdate() {
		Task<DataSet> task = new Task<DataSet>();
		ApiError error = ApiError.WRONG_PATH;
		File update = updateFile();
		String tempPath = ApiHelper.getTempPath();
		try {
			if (update != null && tempPath != null && isNewer(update, installed)) {
				File target = new File(tempPath, installed.getName());
				target.getParentFile().mkdirs();
				Files.copy(update.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				synchronized (this) {
					loaded = target;
				}
				error = ApiError.OK;
			}
		} catch (IOException e) {
			Logging.d("loadUpdate " + installed.getName() + ": " + e);
		}
		task.finish(error, this, listeners);
		return task;
	}

	/**
	 * Moves the copy loaded by loadUpdate into the map data folder and reads the data again.
	 * WRONG_PATH when no copy was loaded.
	 */
	public Task<DataSet> installUpdate() {
		Task<DataSet> task = new Task<DataSet>();
		ApiError error = ApiError.WRONG_PATH;
		File copy;
		synchronized (this) {
			copy = loaded;
		}
		if (copy != null && copy.isFile()) {
			try {
				Files.move(copy.toPath(), installed.toPath(), StandardCopyOption.REPLACE_EXISTING);
				synchronized (this) {
					loaded = null;
					updateState = UpdateState.NO_UPDATE;
				}
				error = Api.reload();
			} catch (IOException e) {
				Logging.d("installUpdate " + installed.getName() + ": " + e);
			}
		}
		task.finish(error, this, listeners);
		return task;
	}

	private synchronized void setUpdateState(UpdateState state) {
		updateState = state;
	}

	/** The file's copy in "<app path>/updates/", or null without an app path. */
	private File updateFile() {
		String appPath = ApiHelper.getApplicationPath();
		return appPath == null ? null : new File(new File(appPath, "updates"), installed.getName());
	}

	private static boolean isNewer(File update, File current) throws IOException {
		if (!update.isFile()) {
			return false;
		}
		if (!current.isFile()) {
			return true;
		}
		long updateVersion = version(update);
		long currentVersion = version(current);
		if (updateVersion >= 0 && currentVersion >= 0) {
			return updateVersion > currentVersion;
		}
		return update.lastModified() > current.lastModified()
				&& !Arrays.equals(Files.readAllBytes(update.toPath()), Files.readAllBytes(current.toPath()));
	}

	/** N of the first line "#version N" before the header, -1 without one. */
	private static long version(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String l = line.trim();
			if (l.startsWith("#version")) {
				try {
					return Long.parseLong(l.substring("#version".length()).trim());
				} catch (NumberFormatException e) {
					return -1;
				}
			}
			if (!l.isEmpty() && !l.startsWith("#")) {
				break;
			}
		}
		return -1;
	}
}
