// Stand-in for the vendor map engine's (MSM) Mapviewer; see README.md.
package de.velravik.android.msm;

import de.velravik.android.api.Position;
import de.velravik.android.msm.enums.ApiError;
import de.velravik.android.msm.enums.Orientation;

/**
 * The map view's state: centre (internal coordinates), viewing distance (metres seen over the
 * frame's height) and frame (pixels). Touched from the main and the render thread, so every
 * access holds the class lock. Nothing is drawn.
 */
public class Mapviewer {

	/** Frame size (pixels) assumed until setFrame gives one, so nothing divides by zero. */
	private static final int NOMINAL_FRAME_SIZE = 1000;
	/** Room left around an extent shown by zoomToExtend. */
	private static final double EXTENT_MARGIN = 1.1;
	private static final double MIN_VIEWING_DISTANCE = 10.0;
	private static final double MAX_VIEWING_DISTANCE = 40000000.0;

	private static double centerX = 0.0;
	private static double centerY = 0.0;
	private static double viewingDistance = 10000.0;
	private static int frameLeft = 0;
	private static int frameTop = 0;
	private static int frameWidth = 0;
	private static int frameHeight = 0;
	private static Orientation orientation = Orientation.PORTRAIT;
	private static String vehicleIconBaseName = "";
	private static double vehicleIconScale = 1.0;

	public static synchronized Position getCenterPoint() {
		return new Position(centerX, centerY);
	}

	public static synchronized void setCenterPoint(Position center) {
		if (center != null && isFinite(center.getXCoord()) && isFinite(center.getYCoord())) {
			centerX = center.getXCoord();
			centerY = center.getYCoord();
		}
	}

	public static synchronized double getViewingDistance() {
		return viewingDistance;
	}

	public static synchronized void setViewingDistance(double distance) {
		if (distance > 0 && isFinite(distance)) {
			viewingDistance = Math.max(MIN_VIEWING_DISTANCE, Math.min(MAX_VIEWING_DISTANCE, distance));
		}
	}

	/**
	 * @return metres per pixel: the viewing distance over the frame height.
	 */
	public static synchronized double getGroundResolution() {
		return viewingDistance / height();
	}

	/**
	 * Internal coordinates to frame pixels (origin top left, y growing down).
	 */
	public static synchronized Position getFrameCoordFromGeoCoord(Position internal) {
		double res = getGroundResolution();
		return new Position(width() / 2.0 + (internal.getXCoord() - centerX) / res,
				height() / 2.0 - (internal.getYCoord() - centerY) / res);
	}

	/**
	 * Frame pixels to internal coordinates.
	 */
	public static synchronized Position getGeoCoordFromFrameCoord(Position frame) {
		double res = getGroundResolution();
		return new Position(centerX + (frame.getXCoord() - width() / 2.0) * res,
				centerY - (frame.getYCoord() - height() / 2.0) * res);
	}

	/**
	 * Centres on the polygon's bounding box, with a viewing distance at which the box fits the
	 * frame.
	 */
	public static synchronized void zoomToExtend(Polygon polygon) {
		if (polygon != null) {
			double[] b = polygon.bounds();
			showExtent(b[0], b[1], b[2], b[3]);
		}
	}

	public static synchronized ApiError setFrame(int left, int top, int width, int height,
			Orientation frameOrientation) {
		frameLeft = left;
		frameTop = top;
		// a frame without area keeps the last one
		if (width > 0 && height > 0) {
			frameWidth = width;
			frameHeight = height;
		}
		if (frameOrientation != null) {
			orientation = frameOrientation;
		}
		return ApiError.OK;
	}

	/**
	 * @return OK when map data is loaded, else WRONG_PATH.
	 */
	public static ApiError start() {
		return Api.data() != null ? ApiError.OK : ApiError.WRONG_PATH;
	}

	/** Draws a frame in the engine; the stand-in draws nothing. */
	public static void render() {
	}

	/** Keeps the renderer's context for a later start; the stand-in has none. */
	public static void saveContext() {
	}

	public static synchronized void setVehicleIconBaseName(String baseName, double scale) {
		vehicleIconBaseName = baseName == null ? "" : baseName;
		vehicleIconScale = scale;
	}

	static synchronized void showExtent(double minX, double minY, double maxX, double maxY) {
		centerX = (minX + maxX) / 2.0;
		centerY = (minY + maxY) / 2.0;
		double fit = Math.max(maxY - minY, (maxX - minX) * height() / width());
		viewingDistance = Math.max(MIN_VIEWING_DISTANCE,
				Math.min(MAX_VIEWING_DISTANCE, fit * EXTENT_MARGIN));
	}

	/** Moves the map content by the given pixels (frame y grows down, internal y grows north). */
	static synchronized void panByPixels(double dx, double dy) {
		if (isFinite(dx) && isFinite(dy)) {
			double res = getGroundResolution();
			centerX -= dx * res;
			centerY += dy * res;
		}
	}

	private static int width() {
		return frameWidth > 0 ? frameWidth : NOMINAL_FRAME_SIZE;
	}

	private static int height() {
		return frameHeight > 0 ? frameHeight : NOMINAL_FRAME_SIZE;
	}

	private static boolean isFinite(double d) {
		return !Double.isNaN(d) && !Double.isInfinite(d);
	}
}
