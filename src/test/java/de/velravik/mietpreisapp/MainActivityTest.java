/*
 * Robolectric tests that start MainActivity through AppDriver, act as a user or as Android would,
 * and then check views, dialogs and the static map state in Mapviewer and ApiHelper. They cover
 * installing the data on first start, the help and disclaimer dialogs, search, taps with coloured
 * prices and ranked districts, drawer navigation, locating with and without permission, the
 * network warning, gestures, recreation, shutdown on back, and statistics requests sent to a local
 * HTTP server. The helpers convert WGS84 positions to screen pixels for taps, feed simulated GPS
 * fixes into the location service, and build the expected price strings and colours. Each test
 * starts its own AppDriver.
 */
package de.velravik.mietpreisapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.msm.Mapviewer;
import de.velravik.android.msm.Projection;
import de.velravik.android.msm.enums.ApiError;
import de.velravik.mietpreisapp.http.LogSearchRequests;
import de.velravik.mietpreisapp.msmutils.MSMMapviewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The app's jobs, played through MainActivity as a user and Android would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Hagener Straße 21 in Nordhagen (9.30 €/m², 7.40 to 11.80), WGS84. */
    private static final double LON = 9.965, LAT = 51.020;

    /**
     * Used to grant permissions and to reach the shadowed connectivity and location services.
     */
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void firstStartInstallsDataAndInitialisesMapUpToTheLicenceRefusal() {
        AppDriver app = AppDriver.start();
        File data = new File(app.activity.getFilesDir(), "data");
        assertTrue(new File(data, "Mietpreis").isFile() && new File(data, "Adressen").isFile());
        assertTrue(new File(app.activity.getFilesDir(), "res").isDirectory());
        assertTrue(ApiHelper.isInitialized());
        // The licence is refused, so on its own the activity never reaches onApiInitialized; tests
        // that need that state call it by hand.
        assertEquals(Arrays.asList("licenseError " + ApiError.INVALID_LICENCE), app.recorder.calls);
        // A null message means no dialog is showing, so the install progress dialog was closed.
        assertNull("the install progress is gone", AppDriver.dialogMessage());
    }

    @Test
    public void toolbarButtonsShowHelpAndDisclaimer() {
        AppDriver app = AppDriver.start();
        app.activity.findViewById(R.id.imageViewHelp).performClick();
        // The help dialog is dismissed next so that the disclaimer opens on its own.
        assertDialog(app.activity.getString(R.string.help_title), app.activity.getString(R.string.help_message));
        ShadowDialog.getLatestDialog().dismiss();
        app.activity.findViewById(R.id.imageViewInfo).performClick();
        // The disclaimer text is read with getText and then converted to a string, so it is
        // compared as plain text without its styling.
        assertDialog(app.activity.getString(R.string.disclaimer_title), app.activity.getText(R.string.disclaimer_message).toString());
    }

    @Test
    public void searchShowsStreetOrCityAndTellsWhenNothingIsFound() {
        AppDriver app = AppDriver.start();
        app.search("marktplatz 1");
        // A street address zooms to the street level exactly, with a delta of 0, and centres on
        // the address.
        assertEquals(MSMMapviewer.ZOOM_LEVEL_STREET, Mapviewer.getViewingDistance(), 0);
        assertCentre(10.001, 51.004);
        assertAddress(app.activity, "00101 Altstadt", "Marktplatz 1");
        assertEquals(price(15.40), app.text(R.id.text_med_price));

        app.search("Kalvenstedt");
        // A bare city name zooms out to the region's maximum distance instead.
        assertEquals(MSMMapviewer.MIETPREIS_REGION_MAX_DISTANCE, Mapviewer.getViewingDistance(), 0);
        assertCentre(10.0, 51.0);
        assertNull(AppDriver.dialogMessage());

        app.search("Nirgendwo");
        // A phrase with no match answers with the not-found dialog.
        assertEquals(app.activity.getString(R.string.address_not_found), AppDriver.dialogMessage());
    }

    @Test
    public void tapShowsAddressPricesInTheirColoursAndRanksNearbyDistricts() {
        AppDriver app = AppDriver.start();
        tapAt(app, LON, LAT);
        assertAddress(app.activity, "00102 Nordhagen", "Hagener Straße 21");
        assertPrice(app, R.id.text_low_price, 7.40, R.color.MietpreisLow);
        assertPrice(app, R.id.text_med_price, 9.30, R.color.MietpreisMedium);
        assertPrice(app, R.id.text_high_price, 11.80, R.color.MietpreisHigh);
        ListView list = app.activity.findViewById(R.id.navList);
        // The adapter builds the row view fresh; position 0 holds the dearest district, and the
        // expected list below runs from the highest rent to the lowest.
        View altstadt = list.getAdapter().getView(0, null, list).findViewById(R.id.textviewPrice);
        // within 5 km: Schlossberg and Mühlenfeld lie farther east
        assertEquals(Arrays.asList("1 Altstadt Miete: 15.4€", "2 Nordhagen Miete: 9.3€",
                "3 Bahnhofsviertel Miete: 7.6€", "4 Weidenau Miete: 5.7€"), app.drawerRows());
        // the rows share a background resource, yet each keeps its own colour
        assertEquals(app.activity.getColor(R.color.MietpreisVeryHigh), colour(altstadt));
    }

    @Test
    public void pricesArrivingAfterTheMapViewIsGoneAreDropped() {
        AppDriver app = AppDriver.start();
        FragmentManager fragments = app.activity.getSupportFragmentManager();
        MapFragment map = (MapFragment) fragments.findFragmentByTag("MAP_FRAGMENT");
        map.showAndSelectForPos(Projection.WGS84ToInternalCoordinates(new Position(LON, LAT)));
        fragments.beginTransaction().detach(map).commit(); // before the address and prices arrive
        // Runs the detach at once, so the view is gone before settle delivers the address and
        // prices.
        fragments.executePendingTransactions();
        AppDriver.settle();
        // The delayed results must reach a fragment without a view and raise no exception; this
        // assertion confirms that the view really was gone.
        assertNull(map.getView());
    }

    @Test
    public void tapOutsideEveryDistrictShowsDashesForThePrices() {
        AppDriver app = AppDriver.start();
        tapAt(app, LON, 51.035); // 900 m north of Nordhagen
        assertAddress(app.activity, "00102 Nordhagen", "Hagener Straße 21"); // the nearest address
        for (int id : new int[] {R.id.text_low_price, R.id.text_med_price, R.id.text_high_price}) {
            // With no district at the point, each price shows the placeholder "-,-- €".
            assertEquals("-,-- \u20ac", app.text(id));
        }
    }

    @Test
    public void drawerRowZoomsToItsDistrictAndSelectsIt() {
        AppDriver app = AppDriver.start();
        tapAt(app, LON, LAT);
        ListView list = app.activity.findViewById(R.id.navList);
        // Position 3 is the fourth row, Weidenau, in the ranked list.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3); // Weidenau
        AppDriver.settle();
        // These are Weidenau's south-west and north-east corners; the map must centre on their
        // midpoint within 1 internal unit and keep both corners on screen.
        Position sw = Projection.WGS84ToInternalCoordinates(new Position(9.936, 50.973));
        Position ne = Projection.WGS84ToInternalCoordinates(new Position(9.979, 51.000));
        Position centre = Mapviewer.getCenterPoint();
        assertEquals((sw.getXCoord() + ne.getXCoord()) / 2, centre.getXCoord(), 1);
        assertEquals((sw.getYCoord() + ne.getYCoord()) / 2, centre.getYCoord(), 1);
        assertOnMap(app, sw);
        assertOnMap(app, ne);
        assertEquals("00104 Weidenau", app.text(R.id.text_click_address_district));
        assertEquals(price(5.70), app.text(R.id.text_med_price));
    }

    @Test
    public void locateCentresOnTheOwnPositionAndSelectsThere() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppDriver app = AppDriver.start();
        // Location updates start on resume, so the pause and resume happen after the permission
        // was granted.
        app.controller.pause().resume(); // back in the app: location updates on
        fix(LON, LAT);
        app.activity.findViewById(R.id.locate_button).performClick();
        AppDriver.settle();
        assertCentre(LON, LAT);
        assertEquals(MSMMapviewer.MIETPREIS_REGION_MAX_DISTANCE, Mapviewer.getViewingDistance(), 0);
        assertAddress(app.activity, "00102 Nordhagen", "Hagener Straße 21");
    }

    @Test
    public void locateWithoutPermissionExplainsThenAsksAndEnablesLocationOnGrant() {
        AppDriver app = AppDriver.start();
        app.activity.findViewById(R.id.locate_button).performClick();
        // Without the permission, a rationale dialog comes first and no request is made yet.
        assertEquals(app.activity.getString(R.string.rationale_location), AppDriver.dialogMessage());
        assertNull(shadowOf(app.activity).getLastRequestedPermission());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive button, which issues the permission request.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));
        fix(LON, LAT);
        assertNull("no updates before the grant", ApiHelper.Instance().getLocationManager().getCurrentWGS84Position());

        // The grant is set on the application before the result reaches the activity, so a
        // permission check inside the callback sees it granted.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        fix(LON, LAT);
        Position own = ApiHelper.Instance().getLocationManager().getCurrentWGS84Position();
        // The fix sent after the grant arrives unchanged, within 1e-9 degrees.
        assertEquals(LAT, own.getLatitude(), 1e-9);
        assertEquals(LON, own.getLongitude(), 1e-9);
    }

    @Test
    public void resumingWithoutNetworkWarns() {
        AppDriver app = AppDriver.start();
        assertNull(AppDriver.dialogMessage());
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The warning is raised on resume, not only on first start.
        app.controller.pause().resume();
        assertEquals(app.activity.getString(R.string.no_internet), AppDriver.dialogMessage());
    }

    @Test
    public void dragPansAndPinchZoomsTheMap() {
        AppDriver app = AppDriver.start();
        Position before = Mapviewer.getCenterPoint();
        // Converts screen pixels to internal map units and also serves as the tolerance of one
        // pixel.
        double res = Mapviewer.getGroundResolution();
        app.drag(100, 150, 160, 110); // 60 px right, 40 px up
        Position after = Mapviewer.getCenterPoint();
        // Dragging from (100,150) to (160,110) moves the content 60 px right and 40 px up, so the
        // expected centre is before minus 60·res in X and minus 40·res in Y.
        assertEquals(before.getXCoord() - 60 * res, after.getXCoord(), res);
        assertEquals(before.getYCoord() - 40 * res, after.getYCoord(), res);

        double distance = Mapviewer.getViewingDistance();
        // fingers set down 180 px apart; the pinch takes hold at 220 and spreads to 330
        app.pinch(app.mapView().getWidth() / 2f, app.mapView().getHeight() / 2f, 180, 220, 275, 330);
        // The zoom scales by the ratio from where the pinch takes hold, 220/330 = 2/3, not from
        // 180, so 3000 m would become 2000 m.
        assertEquals(distance * 220 / 330, Mapviewer.getViewingDistance(), 1);
    }

    @Test
    public void recreatedActivityShowsTheSelectionAgain() {
        AppDriver app = AppDriver.start();
        tapAt(app, LON, LAT);
        // Recreation makes a new activity instance, so the check reads that instance and not the
        // old one.
        app.controller.recreate();
        AppDriver.settle();
        MainActivity recreated = app.controller.get();
        assertTrue(recreated != app.activity);
        assertAddress(recreated, "00102 Nordhagen", "Hagener Straße 21");
        assertEquals(price(9.30), ((TextView) recreated.findViewById(R.id.text_med_price)).getText().toString());
    }

    @Test
    public void backKeyShutsTheMapApiDown() {
        AppDriver app = AppDriver.start();
        app.activity.onApiInitialized(); // as a granted licence would; its selection follows a second later
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The second of idling covers the delayed selection scheduled by onApiInitialized, which
        // now runs after the shutdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ApiHelper.Instance());
        assertFalse(ApiHelper.isInitialized());
        assertTrue(app.activity.isFinishing());
        // The uninitialised callback is awaited through the recorder's calls rather than asserted
        // at once.
        AppDriver.waitFor("onApiUninitialized", () -> app.recorder.calls.contains("uninitialized"));
    }

    @Test
    public void tapsAndSearchesAreReportedToTheStatisticsServer() throws Exception {
        BlockingQueue<String> queries = new LinkedBlockingQueue<>();
        // Port 0 lets the system choose a free port on loopback; the handler queues the raw query
        // and answers 200 with no body, which the length -1 signals.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Mietpreis-Atlas/Store.jsp", exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The previous URL property is saved so that the finally block can restore or clear it.
        String old = System.getProperty(LogSearchRequests.LOG_URL_PROPERTY);
        System.setProperty(LogSearchRequests.LOG_URL_PROPERTY,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/Mietpreis-Atlas/Store.jsp");
        try {
            AppDriver app = AppDriver.start();
            tapAt(app, LON, LAT);
            Map<String, String> tap = next(queries);
            assertEquals(ApiHelper.Instance().getDeviceId(), tap.get("deviceId"));
            // No location permission is granted here, so the reported own position is 0,0.
            assertEquals(0, Double.parseDouble(tap.get("locationLatitude")), 0);
            assertEquals(0, Double.parseDouble(tap.get("locationLongitude")), 0);
            assertEquals(LAT, Double.parseDouble(tap.get("searchLatitude")), 1e-3);
            assertEquals(LON, Double.parseDouble(tap.get("searchLongitude")), 1e-3);
            assertFalse(tap.containsKey("searchPhrase"));
            // If nothing more arrives within 500 ms, the tap produced exactly one request.
            assertNull("one request per tap", queries.poll(500, TimeUnit.MILLISECONDS));

            app.search("Marktplatz 1");
            // the search itself, then the selection at its result
            Map<String, String> search = next(queries);
            assertEquals("Marktplatz 1", search.get("searchPhrase"));
            assertEquals(51.004, Double.parseDouble(search.get("searchLatitude")), 1e-6);
            assertEquals(10.001, Double.parseDouble(search.get("searchLongitude")), 1e-6);
            // The second request is the selection at the search result, which carries no phrase.
            assertFalse(next(queries).containsKey("searchPhrase"));
        } finally {
            if (old == null) System.clearProperty(LogSearchRequests.LOG_URL_PROPERTY);
            else System.setProperty(LogSearchRequests.LOG_URL_PROPERTY, old);
            server.stop(0);
        }
    }

    @Test
    public void initialisedApiSelectsTheOwnPositionAfterASecond() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppDriver app = AppDriver.start();
        app.activity.onApiInitialized(); // as a granted licence would
        fix(9.995, 51.009); // Kirchgasse 7
        // At 900 ms the own position has not been selected yet, so the street is still empty; the
        // further 100 ms reaches the full second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        AppDriver.settle();
        assertEquals("", app.text(R.id.text_click_address_street));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AppDriver.settle();
        assertAddress(app.activity, "00101 Altstadt", "Kirchgasse 7");
        assertEquals(price(15.40), app.text(R.id.text_med_price));
    }

    private static void tapAt(AppDriver app, double lon, double lat) {
        // Converts WGS84 to internal coordinates and then to frame pixels, which is where a finger
        // would land.
        Position frame = Mapviewer.getFrameCoordFromGeoCoord(Projection.WGS84ToInternalCoordinates(new Position(lon, lat)));
        app.tap((float) frame.getXCoord(), (float) frame.getYCoord());
    }

    private void fix(double lon, double lat) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lon);
        location.setLatitude(lat);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling delivers the simulated fix to the registered listeners before the caller
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String price(double value) {
        // Uses the default locale with two decimals, a space and the euro sign, so 9.3 gives "9.30
        // €" under an English locale.
        return String.format("%.2f", value) + " \u20ac";
    }

    private static void assertPrice(AppDriver app, int id, double value, int colour) {
        TextView view = app.activity.findViewById(id);
        assertEquals(price(value), view.getText().toString());
        assertEquals(app.activity.getColor(colour), colour(view));
    }

    private static int colour(View view) {
        // Expects a GradientDrawable background with a colour set; anything else fails with a
        // ClassCastException or a NullPointerException.
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    private static void assertAddress(MainActivity activity, String district, String street) {
        // Every address in these tests lies in the city Kalvenstedt, so only the district and
        // street vary.
        assertEquals("Kalvenstedt", ((TextView) activity.findViewById(R.id.text_click_address_city)).getText().toString());
        assertEquals(district, ((TextView) activity.findViewById(R.id.text_click_address_district)).getText().toString());
        assertEquals(street, ((TextView) activity.findViewById(R.id.text_click_address_street)).getText().toString());
    }

    private static void assertCentre(double lon, double lat) {
        Position centre = Projection.internalCoordinatesToWGS84(Mapviewer.getCenterPoint());
        assertEquals(lon, centre.getLongitude(), 1e-6);
        assertEquals(lat, centre.getLatitude(), 1e-6);
    }

    private static void assertOnMap(AppDriver app, Position internal) {
        Position p = Mapviewer.getFrameCoordFromGeoCoord(internal);
        // Both bounds are inclusive, so a corner exactly on the view's edge still counts as on the
        // map.
        assertTrue(p.getXCoord() >= 0 && p.getXCoord() <= app.mapView().getWidth()
                && p.getYCoord() >= 0 && p.getYCoord() <= app.mapView().getHeight());
    }

    private static void assertDialog(String title, String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, AppDriver.dialogMessage());
    }

    /** The parameters of the next request at the server. */
    private static Map<String, String> next(BlockingQueue<String> queries) throws Exception {
        // Waits up to 10 s for each request; a timeout fails with "no request arrived".
        String query = queries.poll(10, TimeUnit.SECONDS);
        assertNotNull("no request arrived", query);
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            // The split limit of 2 keeps any "=" inside a value, and each value is URL-decoded as
            // UTF-8, so "searchPhrase=Marktplatz+1" yields "Marktplatz 1"; a pair without "="
            // throws.
            String[] kv = pair.split("=", 2);
            params.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8.name()));
        }
        return params;
    }
}
