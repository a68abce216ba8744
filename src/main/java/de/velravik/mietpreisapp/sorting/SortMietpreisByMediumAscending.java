package de.velravik.mietpreisapp.sorting;

import de.velravik.mietpreisapp.database.Mietpreise;

import java.util.Comparator;

/**
 * Hilfsklasse zum Sortieren von Mietpreisdaten innerhalb einer Liste mithilfe
 * der Java Collections API
 */
public class SortMietpreisByMediumAscending implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		// Raw Comparator: any element that is not a Mietpreise throws ClassCastException here.
		Mietpreise p1 = (Mietpreise) o1;
		Mietpreise p2 = (Mietpreise) o2;

		// ergibt ein Double (!)
		double diff = p1.getPriceMed() - p2.getPriceMed();
		// Differences below 1e-7 count as equal, so near-identical medians keep their relative
		// order under a stable sort; a NaN median never passes either test and yields -1.
		return Math.abs(diff) < 0.0000001 ? 0 : diff > 0 ? 1 : -1;

	}

}
