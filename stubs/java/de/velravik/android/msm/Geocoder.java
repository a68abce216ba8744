// Stand-in for the vendor map engine's (MSM) Geocoder; see README.md.
package de.velravik.android.msm;

import de.velravik.android.api.Position;
import de.velravik.android.msm.enums.ApiError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Address search on the address entries of the map data (all in Germany). Every registered
 * listener is told about every geocoder task.
 */
public class Geocoder {

	private static final List<TaskListener> listeners = new CopyOnWriteArrayList<TaskListener>();
	private static final Set<String> GERMANY = new HashSet<String>(Arrays.asList("", "deu", "de", "ger"));

	public static void registerTaskListener(TaskListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * The address entries holding every word of the expression (case and punctuation ignored),
	 * best match first: the one with the fewest fields that no word matched.
	 */
	public static Task<Iterable<Waypoint>> listAddressExpression(String expression, String country) {
		Task<Iterable<Waypoint>> task = new Task<Iterable<Waypoint>>();
		MapData data = Api.data();
		if (data == null) {
			task.finish(ApiError.WRONG_PATH, Collections.<Waypoint>emptyList(), listeners);
		} else {
			List<Waypoint> found = search(data, expression, country);
			task.finish(ApiError.OK, (Iterable<Waypoint>) found, listeners);
		}
		return task;
	}

	/**
	 * The count street addresses nearest to the position (internal coordinates), nearest first.
	 */
	public static Task<Iterable<Waypoint>> getNearestAddressByCount(Position position, int count) {
		Task<Iterable<Waypoint>> task = new Task<Iterable<Waypoint>>();
		MapData data = Api.data();
		if (data == null || position == null) {
			task.finish(data == null ? ApiError.WRONG_PATH : ApiError.OK,
					Collections.<Waypoint>emptyList(), listeners);
		} else {
			List<Waypoint> found = nearest(data, position, count);
			task.finish(ApiError.OK, (Iterable<Waypoint>) found, listeners);
		}
		return task;
	}

	static List<Waypoint> search(MapData data, String expression, String country) {
		List<Waypoint> result = new ArrayList<Waypoint>();
		List<String> query = words(expression);
		if (query.isEmpty() || !GERMANY.contains(country == null ? "" : country.trim().toLowerCase(Locale.ROOT))) {
			return result;
		}
		final List<Integer> unmatchedCounts = new ArrayList<Integer>();
		List<Waypoint> matches = new ArrayList<Waypoint>();
		for (Waypoint entry : data.addresses) {
			String[] fields = { entry.getCity(), entry.getDistrict(), entry.getZIP(), entry.getStreet(),
					entry.getHouseNo() };
			Set<String> all = new HashSet<String>();
			int unmatched = 0;
			for (String field : fields) {
				List<String> fieldWords = words(field);
				all.addAll(fieldWords);
				if (!fieldWords.isEmpty() && Collections.disjoint(fieldWords, query)) {
					unmatched++;
				}
			}
			if (all.containsAll(query)) {
				matches.add(entry);
				unmatchedCounts.add(unmatched);
			}
		}
		for (Waypoint match : MapData.sortedByKeys(matches, unmatchedCounts)) {
			result.add(match.copy());
		}
		return result;
	}

	static List<Waypoint> nearest(MapData data, Position position, int count) {
		final double x = position.getXCoord();
		final double y = position.getYCoord();
		List<Waypoint> streets = new ArrayList<Waypoint>();
		for (Waypoint entry : data.addresses) {
			if (!entry.getStreet().isEmpty()) {
				streets.add(entry);
			}
		}
		final List<Double> distances = new ArrayList<Double>();
		for (Waypoint entry : streets) {
			Position p = entry.getPosition();
			distances.add(Math.hypot(p.getXCoord() - x, p.getYCoord() - y));
		}
		List<Waypoint> result = new ArrayList<Waypoint>();
		for (Waypoint street : MapData.sortedByKeys(streets, distances)) {
			if (result.size() < count) {
				result.add(street.copy());
			}
		}
		return result;
	}

	/** Lower-case words, umlauts and sharp s spelled out, punctuation dropped. */
	private static List<String> words(String text) {
		List<String> words = new ArrayList<String>();
		if (text == null) {
			return words;
		}
		String normal = text.toLowerCase(Locale.GERMAN).replace("ä", "ae").replace("ö", "oe")
				.replace("ü", "ue").replace("ß", "ss");
		for (String word : normal.split("[^\\p{L}\\p{N}]+")) {
			if (!word.isEmpty()) {
				words.add(word);
			}
		}
		return words;
	}
}
