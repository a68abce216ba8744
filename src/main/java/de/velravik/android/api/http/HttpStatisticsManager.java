package de.velravik.android.api.http;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps per-URL counts of the HTTP requests the app makes: requests, failures, header and body
 * bytes and the time to connect and send.
 */
public class HttpStatisticsManager {

	private static class UrlStatistics {
		int requests;
		int failures;
		long headerBytes;
		long bytes;
		long connectionReadDelay;
	}

	/**
	 * A plain HashMap, so every access must go through the synchronized static methods, which all
	 * lock the class.
	 */
	private static final Map<String, UrlStatistics> statistics = new HashMap<String, UrlStatistics>();

	/**
	 * Makes the entry on first use, so every counter starts at zero. The caller must already hold
	 * the class lock.
	 */
	private static UrlStatistics get(String url) {
		UrlStatistics stats = statistics.get(url);
		if (stats == null) {
			stats = new UrlStatistics();
			statistics.put(url, stats);
		}
		return stats;
	}

	public static synchronized void logRequestStart(String url) {
		get(url).requests++;
	}

	/**
	 * Counts failures only; logRequestStart has already counted the request itself.
	 */
	public static synchronized void logRequest(String url, boolean success) {
		if (!success) {
			get(url).failures++;
		}
	}

	public static synchronized void logHeaderBytes(String url, int bytes) {
		get(url).headerBytes += bytes;
	}

	public static synchronized void logConnectionReadDelay(String url, long millis) {
		get(url).connectionReadDelay += millis;
	}

	public static synchronized void logBytes(String url, int bytes) {
		get(url).bytes += bytes;
	}
}
