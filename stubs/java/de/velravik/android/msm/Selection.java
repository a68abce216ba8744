// Stand-in for the vendor map engine's (MSM) Selection of map objects; see README.md.
package de.velravik.android.msm;

import de.velravik.android.api.Position;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The polygons found around a frame position: those containing it come first, then the others
 * within the radius, nearest first.
 */
public class Selection {

	private final List<Polygon> hits;
	private boolean shown = false;
	private String fillColor = "";
	private String outlineColor = "";
	private String icon = "";

	private Selection(List<Polygon> hits) {
		this.hits = hits;
	}

	/**
	 * @param screenPos frame pixels
	 * @param radiusPixels search radius in pixels (times the ground resolution gives metres)
	 * @param layerPattern layer names, '*' matching any run of characters
	 */
	public static Selection selectFromMap(Position screenPos, long radiusPixels, String layerPattern) {
		MapData data = Api.data();
		final List<Polygon> found = new ArrayList<Polygon>();
		final List<Double> distances = new ArrayList<Double>();
		if (data != null && screenPos != null) {
			Position pos;
			double radius;
			synchronized (Mapviewer.class) {
				pos = Mapviewer.getGeoCoordFromFrameCoord(screenPos);
				radius = Math.max(0, radiusPixels) * Mapviewer.getGroundResolution();
			}
			Pattern pattern = globToPattern(layerPattern == null ? "*" : layerPattern);
			for (MapData.Layer layer : data.layers) {
				if (!pattern.matcher(layer.name).matches()) {
					continue;
				}
				for (Polygon polygon : layer.polygons) {
					double d = polygon.contains(pos.getXCoord(), pos.getYCoord()) ? 0.0
							: polygon.distanceTo(pos.getXCoord(), pos.getYCoord());
					if (d <= radius) {
						found.add(polygon);
						distances.add(d);
					}
				}
			}
		}
		List<Polygon> sorted = MapData.sortedByKeys(found, distances);
		return new Selection(Collections.unmodifiableList(sorted));
	}

	/**
	 * @param attributes attribute names joined by '|', or "*" for all
	 * @return the selected polygons, each holding the named attributes
	 */
	public Iterable<Polygon> getSelectetObjects(String attributes) {
		List<String> names = null;
		if (attributes != null && !attributes.trim().equals("*")) {
			names = new ArrayList<String>();
			for (String name : attributes.split("\\|")) {
				names.add(name.trim());
			}
		}
		List<Polygon> result = new ArrayList<Polygon>(hits.size());
		for (Polygon hit : hits) {
			result.add(hit.withAttributes(names));
		}
		return result;
	}

	/**
	 * Shows or hides the selection on the map (stored; nothing is drawn).
	 */
	public synchronized void showSelection(boolean show, String fillColor, String outlineColor, String icon) {
		this.shown = show;
		this.fillColor = fillColor;
		this.outlineColor = outlineColor;
		this.icon = icon;
	}

	private static Pattern globToPattern(String glob) {
		StringBuilder regex = new StringBuilder();
		String[] parts = glob.split("\\*", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				regex.append(".*");
			}
			regex.append(Pattern.quote(parts[i]));
		}
		return Pattern.compile(regex.toString());
	}
}
