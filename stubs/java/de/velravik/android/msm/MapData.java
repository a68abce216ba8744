// Part of the stand-in for the vendor map engine (MSM): reads the map data folder; see README.md.
package de.velravik.android.msm;

import de.velravik.android.api.Position;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The loaded map data, never changed after loading.
 *
 * Format (UTF-8 text; blank lines and lines starting with '#' are skipped; the first other line
 * is the header, columns are separated by ';'):
 * - a layer file (named like the layer, e.g. "Mietpreis"): header names the attributes, its last
 *   column is "POLYGON"; each row is one polygon, the POLYGON value its ring as WGS84 pairs
 *   "lon lat, lon lat, ..." (3 or more points, closing point optional).
 * - an address file: header "CITY;DISTRICT;ZIP;STREET;HOUSENO;LAT;LON"; a city entry has an empty
 *   street.
 * Files with any other header are not map data and are left alone.
 */
final class MapData {

	static final String POLYGON_COLUMN = "POLYGON";
	static final String ADDRESS_HEADER = "CITY;DISTRICT;ZIP;STREET;HOUSENO;LAT;LON";

	static final class Layer {
		final String name;
		final List<Polygon> polygons;

		Layer(String name, List<Polygon> polygons) {
			this.name = name;
			this.polygons = polygons;
		}
	}

	final List<Layer> layers;
	final List<Waypoint> addresses;
	/** {minX, minY, maxX, maxY} of all polygons, internal coordinates. */
	final double[] bounds;

	private MapData(List<Layer> layers, List<Waypoint> addresses, double[] bounds) {
		this.layers = layers;
		this.addresses = addresses;
		this.bounds = bounds;
	}

	static MapData load(File dir) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			throw new IOException("cannot list the map data folder " + dir);
		}
		Arrays.sort(files);
		List<Layer> layers = new ArrayList<Layer>();
		List<Waypoint> addresses = new ArrayList<Waypoint>();
		double[] bounds = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (File file : files) {
			if (!file.isFile()) {
				continue;
			}
			List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			int headerIndex = nextDataLine(lines, 0);
			if (headerIndex < 0) {
				continue;
			}
			String[] header = lines.get(headerIndex).trim().split(";", -1);
			if (header[header.length - 1].trim().equals(POLYGON_COLUMN)) {
				Layer layer = readLayer(file, lines, headerIndex, header);
				for (Polygon p : layer.polygons) {
					double[] b = p.bounds();
					bounds[0] = Math.min(bounds[0], b[0]);
					bounds[1] = Math.min(bounds[1], b[1]);
					bounds[2] = Math.max(bounds[2], b[2]);
					bounds[3] = Math.max(bounds[3], b[3]);
				}
				layers.add(layer);
			} else if (lines.get(headerIndex).trim().equals(ADDRESS_HEADER)) {
				readAddresses(file, lines, headerIndex, addresses);
			}
		}
		if (layers.isEmpty() || bounds[0] > bounds[2]) {
			throw new IOException("no map layer with polygons (a file whose header ends in "
					+ POLYGON_COLUMN + ") in " + dir);
		}
		return new MapData(Collections.unmodifiableList(layers),
				Collections.unmodifiableList(addresses), bounds);
	}

	private static int nextDataLine(List<String> lines, int from) {
		for (int i = from; i < lines.size(); i++) {
			String line = lines.get(i).trim();
			if (!line.isEmpty() && !line.startsWith("#")) {
				return i;
			}
		}
		return -1;
	}

	private static Layer readLayer(File file, List<String> lines, int headerIndex, String[] header)
			throws IOException {
		List<Polygon> polygons = new ArrayList<Polygon>();
		for (int i = nextDataLine(lines, headerIndex + 1); i >= 0; i = nextDataLine(lines, i + 1)) {
			String[] cols = lines.get(i).trim().split(";", -1);
			if (cols.length != header.length) {
				throw error(file, i, "expected " + header.length + " columns, found " + cols.length);
			}
			Map<String, String> attributes = new LinkedHashMap<String, String>();
			for (int c = 0; c < cols.length - 1; c++) {
				attributes.put(header[c].trim(), cols[c].trim());
			}
			String[] pairs = cols[cols.length - 1].split(",");
			List<double[]> ring = new ArrayList<double[]>();
			for (String pair : pairs) {
				String[] lonLat = pair.trim().split("\\s+");
				if (lonLat.length != 2) {
					throw error(file, i, "\"" + pair.trim() + "\" is not a \"lon lat\" pair");
				}
				Position p;
				try {
					p = Projection.WGS84ToInternalCoordinates(
							new Position(Double.parseDouble(lonLat[0]), Double.parseDouble(lonLat[1])));
				} catch (NumberFormatException e) {
					throw error(file, i, "\"" + pair.trim() + "\" is not a \"lon lat\" pair");
				}
				ring.add(new double[] { p.getXCoord(), p.getYCoord() });
			}
			if (ring.size() > 1 && Arrays.equals(ring.get(0), ring.get(ring.size() - 1))) {
				ring.remove(ring.size() - 1);
			}
			if (ring.size() < 3) {
				throw error(file, i, "a polygon needs 3 or more points");
			}
			double[] xs = new double[ring.size()];
			double[] ys = new double[ring.size()];
			for (int k = 0; k < ring.size(); k++) {
				xs[k] = ring.get(k)[0];
				ys[k] = ring.get(k)[1];
			}
			polygons.add(new Polygon(attributes, xs, ys));
		}
		return new Layer(file.getName(), Collections.unmodifiableList(polygons));
	}

	private static void readAddresses(File file, List<String> lines, int headerIndex,
			List<Waypoint> addresses) throws IOException {
		for (int i = nextDataLine(lines, headerIndex + 1); i >= 0; i = nextDataLine(lines, i + 1)) {
			String[] c = lines.get(i).trim().split(";", -1);
			if (c.length != 7) {
				throw error(file, i, "expected 7 columns, found " + c.length);
			}
			Position wgs84;
			try {
				wgs84 = new Position(Double.parseDouble(c[6].trim()), Double.parseDouble(c[5].trim()));
			} catch (NumberFormatException e) {
				throw error(file, i, "latitude or longitude is not a number");
			}
			String city = c[0].trim();
			String street = c[3].trim();
			String houseNo = c[4].trim();
			String name = street.isEmpty() ? city : (street + " " + houseNo).trim();
			addresses.add(new Waypoint(name, city, c[1].trim(), c[2].trim(), street, houseNo,
					Projection.WGS84ToInternalCoordinates(wgs84)));
		}
	}

	/** The items in the order of their keys (stable: equal keys keep their order). */
	static <T> List<T> sortedByKeys(List<T> items, final List<? extends Comparable> keys) {
		Integer[] order = new Integer[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		Arrays.sort(order, new Comparator<Integer>() {
			@SuppressWarnings("unchecked")
			@Override
			public int compare(Integer a, Integer b) {
				return keys.get(a).compareTo(keys.get(b));
			}
		});
		List<T> sorted = new ArrayList<T>(order.length);
		for (Integer i : order) {
			sorted.add(items.get(i));
		}
		return sorted;
	}

	private static IOException error(File file, int lineIndex, String what) {
		return new IOException(file.getName() + " line " + (lineIndex + 1) + ": " + what);
	}
}
