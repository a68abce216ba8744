/*
 * Checks map helpers in msmutils: whether positions fall inside the visible map area, that a
 * selection made before AppDriver.start highlights nothing, and that geocoder errors reach the
 * callbacks as empty results. ApiHelper.reset(true) runs after every test, and the first test also
 * calls it at its start so its helper is freshly created.
 */
package de.velravik.mietpreisapp.msmutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.msm.Api;
import de.velravik.android.msm.Mapviewer;
import de.velravik.mietpreisapp.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MsmUtilsTest {

    @After
    public void resetHelper() {
        ApiHelper.reset(true);
    }

    @Test
    public void positionOnScreenCountsTheEdges() {
        ApiHelper.reset(true);
        ApiHelper helper = ApiHelper.createApiHelper(RuntimeEnvironment.getApplication(), null);
        MSMMapviewer.setMapCenter(new Position(1113195.0, 6621293.0));
        MSMMapviewer.zoomToMaxMietpreisViewingHeight();
        // Half the visible extent in map units is the ground resolution times the screen's pixels
        // over two; the asserts expect the edges themselves to count as on screen and one unit
        // beyond them not.
        double halfWidth = Mapviewer.getGroundResolution() * helper.getScreenWidth() / 2.0;
        double halfHeight = Mapviewer.getGroundResolution() * helper.getScreenHeight() / 2.0;
        double x = Mapviewer.getCenterPoint().getXCoord();
        double y = Mapviewer.getCenterPoint().getYCoord();

        assertTrue(MSMMapviewer.isPositionOnScreen(new Position(x, y)));
        assertTrue(MSMMapviewer.isPositionOnScreen(new Position(x + halfWidth, y + halfHeight)));
        assertTrue(MSMMapviewer.isPositionOnScreen(new Position(x - halfWidth, y - halfHeight)));
        assertFalse(MSMMapviewer.isPositionOnScreen(new Position(x + halfWidth + 1, y)));
        assertFalse(MSMMapviewer.isPositionOnScreen(new Position(x - halfWidth - 1, y)));
        assertFalse(MSMMapviewer.isPositionOnScreen(new Position(x, y + halfHeight + 1)));
        assertFalse(MSMMapviewer.isPositionOnScreen(new Position(x, y - halfHeight - 1)));
    }

    @Test
    public void selectionMadeBeforeTheApiIsUpHighlightsNothing() {
        // The selection object exists before AppDriver.start and is highlighted only after it; the
        // test expects no hits.
        MSMSelection early = new MSMSelection(new Position(100, 100));
        AppDriver.start();
        early.highlightMietpreisArea();
        assertFalse(early.hasHits());
    }

    @Test
    public void geocoderErrorGivesAnEmptyList() {
        Api.uninitialize(); // no map data: the engine's geocoder answers WRONG_PATH
        List<String> calls = new ArrayList<>();
        MSMGeocoder geocoder = new MSMGeocoder();
        geocoder.geocodeExpression((result, error) -> calls.add("search " + result + " " + error), "Kalvenstedt");
        geocoder.reverseGeocode((result, error) -> calls.add("reverse " + result + " " + error), new Position(0, 0));
        // Idling the main looper runs the callbacks posted to it; both report an empty list with
        // WRONG_PATH, in the order of the calls.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("search [] WRONG_PATH", "reverse [] WRONG_PATH"), calls);
    }
}
