/*
 * Computes a polygon's signed area and integer centroid with the shoelace formula. Both methods
 * first copy the points into a list for indexed access, and the centroid reuses calcPolygonArea
 * for its divisor.
 */
package de.velravik.mietpreisapp.util;

import de.velravik.android.msm.Point;
import de.velravik.android.msm.Polygon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *
 * Hilfsklasse mit Methoden für die Arbeit mit Polygonen.
 *
 */
public class PolygonUtils {

    /**
     *
     * Der Polygonschwerpunkt im ganzzahligen Koordinatensystem.
     */
    public static Point polygonCenterOfMass(Polygon poly) {

        List<Point> polyPoints = copyIterator(poly.getPoints().iterator());

        double cx = 0, cy = 0, factor;
        double A = calcPolygonArea(poly);

        Point result = new Point();

        for (int i = 0; i < polyPoints.size(); i++) {

            // Wrapping j to 0 adds the closing edge from the last point back to the first.
            int j = (i + 1) % polyPoints.size();

            factor = ((polyPoints.get(i).getXCoord() * polyPoints.get(j).getYCoord())
                    - (polyPoints.get(j).getXCoord() * polyPoints.get(i).getYCoord()));
            cx += ((polyPoints.get(i).getXCoord() + polyPoints.get(j).getXCoord()) * factor);
            cy += ((polyPoints.get(i).getYCoord() + polyPoints.get(j).getYCoord()) * factor);

        }
        // Dividing by six times the signed area cancels the sign, so clockwise and
        // counterclockwise orders give the same centroid.
        A *= 6.0;
        factor = 1.0 / A;
        cx *= factor;
        cy *= factor;

        // The int cast truncates toward zero, so 2.9 becomes 2.
        result.setXCoord((int) cx);
        result.setYCoord((int) cy);

        return result;
    }

    /**
     *
     * Berechnet die Fläche eines Polygons, als gäbe es keine (Kugel-)Abbildung
     */
    public static double calcPolygonArea(Polygon poly) {

        List<Point> polyPoints = copyIterator(poly.getPoints().iterator());

        int n = polyPoints.size();
        int i, j;
        double area = 0;

        for (i = 0; i < n; i++) {

            j = (i + 1) % polyPoints.size();

            area += (polyPoints.get(i).getXCoord() * polyPoints.get(j).getYCoord()
                    - polyPoints.get(j).getXCoord() * polyPoints.get(i).getYCoord());
        }

        // The sum is twice the signed area; for the unit square (0,0),(1,0),(1,1),(0,1) the terms
        // are 0,1,1,0, giving 2/2 = 1.
        return area / 2.0;
    }

    /** copiert einen Java Iterator in eine Liste (keine tiefe Kopie) */
    public static <T> List<T> copyIterator(Iterator<T> iter) {
        List<T> copy = new ArrayList<T>();
        while (iter.hasNext())
            copy.add(iter.next());
        return copy;
    }

}
