/*
 * These Robolectric tests check the ApiHelper singleton: logging GPS through the location manager
 * it creates, the crash dump writer, the path checks in initialize, the display DPI it picks and
 * the stored device id. ApiHelper, NativeHelper and DeviceUuidFactory keep static state.
 * resetStatics therefore runs before and after each test and clears that state, partly by
 * reflection on private fields, so that no test sees another test's paths, GPS log or device id.
 */
package de.velravik.android.api.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import de.velravik.android.api.internal.NativeHelper;
import de.velravik.android.api.location.LocationLogMode;
import de.velravik.android.msm.enums.ApiError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ApiHelperTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Annotated for both phases, so that a test starts clean and also leaves nothing behind.
     */
    @Before
    @After
    public void resetStatics() throws Exception {
        ApiHelper.reset(true);
        ApiHelper.setGpsLog(null, null);
        NativeHelper.enableBreakpad(null, false);
        // Nulls each path field by reflection, so a later test starts without the paths of an
        // earlier initPaths call; initializeNeedsEveryPath expects WRONG_PATH at first.
        for (String path : new String[] {"apiAppPath", "apiDataPath", "apiResourcePath", "apiOsUserDataPath",
                "apiTempPath", "apiMapservicexml"}) {
            setStatic(ApiHelper.class, path, null);
        }
        // Drops the cached factory and its uuid, so the next getDeviceId reads the preferences
        // again, as deviceIdIsKeptInThePrefs needs.
        setStatic(DeviceUuidFactory.class, "instance", null);
        DeviceUuidFactory.uuid = null;
    }

    @Test
    public void gpsLogGetsEachFix() throws Exception {
        File dir = msmDir();
        File log = new File(dir, "gps.log");
        ApiHelper.initPaths(dir.getPath());
        // The GPS log is set before the helper is created and initialized, the order this test
        // relies on.
        ApiHelper.setGpsLog(log.getPath(), LocationLogMode.APP);
        ApiHelper helper = ApiHelper.createApiHelper(context, null);
        assertEquals(ApiError.OK, helper.initialize());
        // Without the permission, requestLocationUpdates throws a SecurityException that the GPS
        // manager only logs, so no fix would reach the file.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        helper.getLocationManager().enableLocationUpdates();

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Two fixes at times 1000 and 3000; the second moves by 0.0125 in latitude and 0.02 in
        // longitude.
        shadowOf(locationManager).simulateLocation(fix(1000, 51.0, 10.0));
        shadowOf(locationManager).simulateLocation(fix(3000, 51.0125, 10.02));
        // Fixes are delivered on the main looper, so idling it runs the callbacks that write the
        // log.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue("no fix reached the log", log.isFile());
        // Time; latitude and longitude with seven decimals; accuracy 4.0; then speed and bearing,
        // which fix never sets, as 0.0.
        assertEquals(List.of("1000;51.0000000;10.0000000;4.0;0.0;0.0", "3000;51.0125000;10.0200000;4.0;0.0;0.0"),
                Files.readAllLines(log.toPath()));
        // x holds the longitude, so 10.02 shows that the second, newer fix is the current one.
        assertEquals(10.02, helper.getLocationManager().getCurrentWGS84Position().getXCoord(), 1e-9);
    }

    @Test
    public void crashDumpWriterWritesIntoTheUserDataPath() throws Exception {
        // Before initPaths there is no user data path, and enabling fails.
        assertFalse(ApiHelper.enableCrashDumpWriter());
        File dir = msmDir();
        ApiHelper.initPaths(dir.getPath());
        assertTrue(ApiHelper.enableCrashDumpWriter());
        ApiHelper.writeManualCrashDump();
        // Exactly one non-empty dump lands in the user folder of the msm dir.
        File[] dumps = new File(dir, "user").listFiles();
        assertEquals(1, dumps.length);
        assertTrue(dumps[0].length() > 0);
    }

    @Test
    public void initializeNeedsEveryPath() throws Exception {
        ApiHelper helper = ApiHelper.createApiHelper(context, null);
        // Without any paths, initialize returns WRONG_PATH and creates no map view.
        assertEquals(ApiError.WRONG_PATH, helper.initialize());
        assertNull(helper.getGLSurfaceView());

        // msmDir hasn't run yet in this test, so the data folder is missing and initialize throws
        // instead of returning an error code.
        File dir = new File(context.getFilesDir(), "msm");
        ApiHelper.initPaths(dir.getPath());
        try {
            helper.initialize();
            fail("initialize without the data folder");
        } catch (RuntimeException e) {
            assertEquals("missing directory data path. see ApiHelper.initPaths", e.getMessage());
        }
        // Creating data, res and user lets the same helper initialize and create its map view.
        msmDir();
        assertEquals(ApiError.OK, helper.initialize());
        assertNotNull(helper.getGLSurfaceView());
    }

    @Test
    public void displayDpiIsTheMeasuredOneNearItsBucketElseTheBucket() {
        // Each case gives the density bucket, the measured x and y dpi, and the expected DPI. For
        // example, mdpi with 165 and 161 gives their mean 163, while xhdpi with 401 and 405 gives
        // the bucket's 320.
        assertEquals(120, dpi("ldpi", 120, 120));
        assertEquals(163, dpi("mdpi", 165, 161));
        assertEquals(213, dpi("tvdpi", 213, 213));
        assertEquals(240, dpi("tvdpi", 160, 160));
        assertEquals(380, dpi("xhdpi", 380, 380));
        assertEquals(260, dpi("xhdpi", 260, 260));
        assertEquals(320, dpi("xhdpi", 401, 405));
        assertEquals(480, dpi("xxhdpi", 401, 405));
        // with the bucket the display size is worked out from it
        ApiHelper helper = ApiHelper.Instance();
        // After the last case (xxhdpi, 480), the display size is the hypotenuse of the screen
        // width and height, each divided by 480.
        assertEquals(Math.hypot(helper.getScreenWidth() / 480, helper.getScreenHeight() / 480), helper.getDisplaySize(), 1e-9);
    }

    @Test
    public void deviceIdIsKeptInThePrefs() throws Exception {
        // The first call stores the id under "device_id" in a preferences file named after the
        // package; after resetStatics the same id comes back from there.
        String id = ApiHelper.getDeviceId(context);
        String prefs = "device_id_" + context.getPackageName() + ".xml";
        assertEquals(id, context.getSharedPreferences(prefs, 0).getString("device_id", null));
        resetStatics();
        assertEquals(id, ApiHelper.getDeviceId(context));

        // An id written to the preferences beforehand is the one a new helper reports.
        String stored = UUID.randomUUID().toString();
        context.getSharedPreferences(prefs, 0).edit().putString("device_id", stored).commit();
        resetStatics();
        assertEquals(stored, ApiHelper.createApiHelper(context, null).getDeviceId());
    }

    /**
     * Sets the qualifiers and the display's measured dpi before the helper is built, then reads
     * the DPI the new helper chose.
     */
    private int dpi(String qualifiers, float xdpi, float ydpi) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setXdpi(xdpi);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setYdpi(ydpi);
        return ApiHelper.createApiHelper(context, null).getDisplayDPI();
    }

    /**
     * Time in milliseconds, elapsed realtime in nanoseconds (time × 1,000,000), accuracy 4; speed
     * and bearing stay unset.
     */
    private static Location fix(long time, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1000000L);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(4f);
        return location;
    }

    /** A folder with the data, res and user folders that initialize needs. */
    private File msmDir() {
        File dir = new File(context.getFilesDir(), "msm");
        for (String sub : new String[] {"data", "res", "user"}) {
            new File(dir, sub).mkdirs();
        }
        return dir;
    }

    /**
     * Passing null as the instance writes a static field, private ones included once made
     * accessible.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
