// Stand-in for the vendor map engine's (MSM) Polygon (a map object of a layer); see README.md.
package de.velravik.android.msm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A polygon of a map layer: one ring in internal coordinates and the attributes of its row.
 */
public class Polygon {

	private final Map<String, String> attributes;
	private final double[] xs;
	private final double[] ys;

	Polygon(Map<String, String> attributes, double[] xs, double[] ys) {
		this.attributes = attributes;
		this.xs = xs;
		this.ys = ys;
	}

	/**
	 * @return the ring's points in whole internal coordinates (the first point is not repeated).
	 */
	public Iterable<Point> getPoints() {
		List<Point> points = new ArrayList<Point>(xs.length);
		for (int i = 0; i < xs.length; i++) {
			Point p = new Point();
			p.setXCoord(Math.round(xs[i]));
			p.setYCoord(Math.round(ys[i]));
			points.add(p);
		}
		return points;
	}

	/**
	 * @return the attribute as a number, 0.0 when it is missing or not a number.
	 */
	public double getAttributeAsDouble(String name) {
		String value = attributes.get(name);
		if (value == null) {
			return 0.0;
		}
		try {
			return Double.parseDouble(value.trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return 0.0;
		}
	}

	/**
	 * @return the attribute, "" when it is missing.
	 */
	public String getAttributeAsString(String name) {
		String value = attributes.get(name);
		return value == null ? "" : value;
	}

	/** A copy holding only the named attributes (all of them for null). */
	Polygon withAttributes(Collection<String> names) {
		Map<String, String> copy = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> e : attributes.entrySet()) {
			if (names == null || names.contains(e.getKey())) {
				copy.put(e.getKey(), e.getValue());
			}
		}
		return new Polygon(copy, xs, ys);
	}

	/** Even-odd rule on the ring. */
	boolean contains(double x, double y) {
		boolean inside = false;
		for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
			if ((ys[i] > y) != (ys[j] > y)
					&& x < (xs[j] - xs[i]) * (y - ys[i]) / (ys[j] - ys[i]) + xs[i]) {
				inside = !inside;
			}
		}
		return inside;
	}

	/** Shortest distance from the point to the ring's edges. */
	double distanceTo(double x, double y) {
		double best = Double.MAX_VALUE;
		for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
			double dx = xs[i] - xs[j];
			double dy = ys[i] - ys[j];
			double len2 = dx * dx + dy * dy;
			double t = len2 == 0 ? 0 : ((x - xs[j]) * dx + (y - ys[j]) * dy) / len2;
			t = Math.max(0, Math.min(1, t));
			best = Math.min(best, Math.hypot(x - (xs[j] + t * dx), y - (ys[j] + t * dy)));
		}
		return best;
	}

	/** {minX, minY, maxX, maxY} of the ring. */
	double[] bounds() {
		double[] b = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (int i = 0; i < xs.length; i++) {
			b[0] = Math.min(b[0], xs[i]);
			b[1] = Math.min(b[1], ys[i]);
			b[2] = Math.max(b[2], xs[i]);
			b[3] = Math.max(b[3], ys[i]);
		}
		return b;
	}
}
