package de.velravik.mietpreisapp.http;

import android.util.Log;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds statistics URLs from the current and the searched WGS84 position and sends them without
 * waiting; the response or error is only written to the debug log.
 */
public class LogSearchRequests{
	private static final String TAG = "LogSearchRequests";
	
	private static final String LOG_URL = "https://stats.mietpreis.example/Mietpreis-Atlas/Store.jsp";
	/**
	 * System property that points the statistics requests at another server; LOG_URL without it.
	 */
	public static final String LOG_URL_PROPERTY = "mietpreisapp.statsUrl";
	
	private static final String PARAM_DEVICE_ID = "deviceId";
	private static final String PARAM_LOC_LAT = "locationLatitude";
	private static final String PARAM_LOC_LON = "locationLongitude";
	private static final String PARAM_SEARCH_LAT = "searchLatitude";
	private static final String PARAM_SEARCH_LON = "searchLongitude";
	private static final String PARAM_SEARCH_TEXT = "searchPhrase";
	/**
	 * Sendet die Auswahl an die Statistik-Laufzeit
	 * @param locationWgs Die WGS84-Position der aktuellen Location
	 * @param searchPosWgs Die WGS84-Position auf die gezoomt/gescrollt wurde
	 */
	public static void logSelect(Position locationWgs, Position searchPosWgs){
		// Map selections send only the position parameters, with no search phrase.
		StringBuffer url = createPositionLogUrl(locationWgs, searchPosWgs);
		postLog(url.toString());
	}
	
	/**
	 * Sendet die Auswahl per Textsuche an die Statistik-Laufzeit
	 * @param locationWgs Die WGS84-Position der aktuellen Location
	 * @param searchPosWgs Die WGS84-Position die gesucht wurde
	 */
	public static void logTextSearch(Position locationWgs, Position searchPosWgs, String searchString){
		StringBuffer url = createPositionLogUrl(locationWgs, searchPosWgs);
		String phrase = searchString;
		try {
			if (phrase != null) {
				// Only the phrase is URL-encoded; the device id and coordinates are appended as
				// they are. A null phrase is appended as the text "null".
				phrase = URLEncoder.encode(phrase, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 ist immer vorhanden; Suchtext bleibt dann unveraendert
		}
		// The phrase must come after createPositionLogUrl, which has already opened the query
		// string with '?', so it is joined with '&'.
		url.append("&").append(PARAM_SEARCH_TEXT).append("=").append(phrase);
		postLog(url.toString());
	}
	
	private static StringBuffer createPositionLogUrl(Position locationWgs, Position searchPosWgs){
		// Parameter order is deviceId, location lat/lon, then search lat/lon. Both positions must
		// be non-null or building the URL throws.
		StringBuffer url = new StringBuffer(System.getProperty(LOG_URL_PROPERTY, LOG_URL));
		url.append("?").append(PARAM_DEVICE_ID).append("=").append(ApiHelper.Instance().getDeviceId());
		url.append("&").append(PARAM_LOC_LAT).append("=").append(locationWgs.getLatitude());
		url.append("&").append(PARAM_LOC_LON).append("=").append(locationWgs.getLongitude());
		url.append("&").append(PARAM_SEARCH_LAT).append("=").append(searchPosWgs.getLatitude());
		url.append("&").append(PARAM_SEARCH_LON).append("=").append(searchPosWgs.getLongitude());
		return url;
	}
	
	private static void postLog(String urlStr){
		DownloadTask dt = new DownloadTask(new DownloadListener() {
			
			@Override
			public void downloadStarted() {
				
			}
			
			@Override
			public void downloadProgress(long currentBytes, long maxBytes) {
				
			}
			
			@Override
			public void downloadFinished(String httpResponse, Object userData) {
				Log.d(TAG, "finished: " + httpResponse);
			}
			
			@Override
			public void downloadError(int errorCode, Object userData) {
				Log.d(TAG, "error:" + errorCode);
			}
		});
		Log.d(TAG, urlStr);
		// All values travel in the query string, so the body argument is null.
		dt.sendPost(null, urlStr, null);
	}
	
}
