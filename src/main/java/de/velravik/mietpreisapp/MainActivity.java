/*
 * Hosts the map fragment and a drawer listing Mietpreise entries found around a selected map
 * point. onCreate builds the toolbar, the drawer and the dialog buttons, starts MSM initialization
 * with this activity as listener, adds or restores the map fragment and passes on a search intent.
 * A successful init enables location updates, configures GPS and the map view, and after a delay
 * selects the current position; a WRONG_PATH error extracts bundled data and restarts init. Each
 * position the fragment reports becomes a radius query whose results refill the drawer, and
 * clicking an entry zooms to its polygon and selects it.
 */
package de.velravik.mietpreisapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.msm.Gps;
import de.velravik.android.msm.Mapviewer;
import de.velravik.android.msm.Point;
import de.velravik.android.msm.Polygon;
import de.velravik.android.msm.Projection;
import de.velravik.android.msm.enums.ApiError;
import de.velravik.android.msm.enums.LocationProcessingMode;
import de.velravik.mietpreisapp.adapter.DistrictPriceAdapter;
import de.velravik.mietpreisapp.database.Mietpreise;
import de.velravik.mietpreisapp.msmutils.MSMInitializer;
import de.velravik.mietpreisapp.msmutils.MSMMapviewer;
import de.velravik.mietpreisapp.msmutils.MSMSelection;
import de.velravik.mietpreisapp.sorting.SortMietpreisByMediumAscending;
import de.velravik.mietpreisapp.util.NetworkUtils;
import de.velravik.mietpreisapp.util.PolygonUtils;
import de.velravik.mietpreisapp.util.SdCardUpdater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives init results from MSMInitializer, selected screen positions from MapFragment, and
 * serves permission checks and requests through IPermissionHandling.
 */
public class MainActivity extends AppCompatActivity implements MSMInitializer.IInitResult, MapFragment.MapPosSelected, IPermissionHandling {

    /**
     * Created in onCreate; onKeyDown uninitializes through it and onApiInitError restarts it after
     * a data update.
     */
    MSMInitializer initializer = null;

    private static final String TAG = "MainActivity";
    /**
     * Stays null when the layout has no fragment container, so every use below checks it first.
     */
    MapFragment mapFragment = null;
    private ListView mDrawerList;
    private DistrictPriceAdapter mAdapter;
    /**
     * The app's internal files directory, used both as the MSM data path and as the extraction
     * target after a WRONG_PATH error.
     */
    private String dataFolder = null;

    /**
     * Converted to a pixel radius in onMapPosSelected using the current ground resolution.
     */
    private final int MIETPREIS_SEARCH_RADIUS_METERS = 5000;

    private final String TAG_MAP_FRAGMENT = "MAP_FRAGMENT";

    /**
     * Maps each permission request code to the action run when that request is granted;
     * onRequestPermissionsResult looks codes up here.
     */
    Map<Integer, IOnPermissionGranted> permissionListenerMap = new HashMap<>();
    /**
     * Static, so it keeps counting across activity instances in the same process; it is
     * incremented before use, so the first request sends code 2, the next 3.
     */
    private static int REQUEST_CODE_ASK_PERMISSIONS = 1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        // The toolbar becomes the action bar here, so the getSupportActionBar calls below act on
        // it.
        setSupportActionBar(myToolbar);

        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.my_drawer_layout);
        final ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, myToolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Brings the drawer indicator in line with the drawer's current open or closed state after
        // the toggle is attached.
        mDrawerToggle.syncState();
        mDrawerList = (ListView) findViewById(R.id.navList);
        // Starts with an empty list so the drawer has an adapter and click listener before any
        // position is selected.
        addDrawerItems(new ArrayList<Mietpreise>());

        View helpButton = findViewById(R.id.imageViewHelp);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelpDialog();
            }
        });

        View infoButton = findViewById(R.id.imageViewInfo);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDisclaimer();
            }
        });


        mDrawerList = (ListView) findViewById(R.id.navList);

        dataFolder = getFilesDir().getAbsolutePath();
        // Results come back through onApiInitialized or onApiInitError; init starts on every
        // onCreate, including recreation.
        initializer = new MSMInitializer(dataFolder, "200", "0", this);
        initializer.startInitMSM(this);

        // With a saved state the fragment manager has already restored the fragment, so it is only
        // looked up by tag, and the early return skips handleIntent for that recreation.
        if (findViewById(R.id.my_fragment_containert) != null) {
            if (savedInstanceState != null) {
                mapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag(TAG_MAP_FRAGMENT);
                return;
            }
            // Create a new Fragment to be placed in the activity layout
            mapFragment = new MapFragment();
            // In case this activity was started with special instructions from an Intent,
            // pass the Intent's extras to the fragment as arguments
            mapFragment.setArguments(getIntent().getExtras());

            // Add the fragment to the 'fragment_container' FrameLayout
            getSupportFragmentManager().beginTransaction().add(R.id.my_fragment_containert, mapFragment, TAG_MAP_FRAGMENT).commit();
        }

        // Runs after mapFragment is assigned so a search that launched the activity can reach the
        // fragment.
        handleIntent(getIntent());
    }

    private void showHelpDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.help_message).setTitle(R.string.help_title);
        builder.show();
    }

    private void showDisclaimer() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(this.getText(R.string.disclaimer_message)).setTitle(R.string.disclaimer_title);
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        return true;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first event of a held back key uninitializes MSM; default handling still runs
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            initializer.uninitMSM();
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // ApiHelper.Instance() can be null before init finishes, so resume forwarding and location
        // updates are skipped then; updates also need the permission.
        if (ApiHelper.Instance() != null) {
            ApiHelper.Instance().onResume();
            if (ApiHelper.Instance().getLocationManager() != null && hasAccessFineLocationPermission()) {
                ApiHelper.Instance().getLocationManager().enableLocationUpdates();
            }

        }

        // The offline notice appears on every resume while no network is available.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.no_internet)
                    .setPositiveButton(R.string.ok, null).create().show();
        }
    }

    @Override
    protected void onPause() {
        if (ApiHelper.Instance() != null) {
            ApiHelper.Instance().onPause();
            // Location updates are turned off on pause whether or not they were enabled.
            if (ApiHelper.Instance().getLocationManager() != null) {
                ApiHelper.Instance().getLocationManager().disableLocationUpdates();
            }

        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {

        // Only search intents are handled; the query goes to the fragment's expression geocoding
        // and is dropped if no fragment exists.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            if (mapFragment != null)
                mapFragment.startExpressionGeocoding(query);
        }
    }

    @Override
    public boolean hasAccessFineLocationPermission() {
        // Below API 23 permissions are granted at install time, so the check passes without a
        // runtime query.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is read because each request here asks for one permission; a
        // denial runs nothing, and codes without a registered action go to the default handling.
        IOnPermissionGranted callback = permissionListenerMap.get(requestCode);
        if (callback != null) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callback.onPermissionGranted();
            }
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @SuppressLint("NewApi")
    @Override
    public void requestFineLocationPermission() {

        // Does nothing when permission is already held; otherwise a fresh code is taken and an
        // action that enables location updates is registered under it before the system prompt is
        // shown.
        if (!hasAccessFineLocationPermission()) {
            REQUEST_CODE_ASK_PERMISSIONS++;
            permissionListenerMap.put(REQUEST_CODE_ASK_PERMISSIONS, new IOnPermissionGranted() {
                @Override
                public void onPermissionGranted() {
                    ApiHelper.Instance().getLocationManager().enableLocationUpdates();
                }
            });
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_ASK_PERMISSIONS);
        }
    }

    @SuppressLint("NewApi")
    private void enableLocationUpdatesIfAllowed() {
        // Without permission this only starts a request, and updates are enabled later by the
        // action registered for that request; with permission they are enabled at once.
        if (ApiHelper.Instance().getLocationManager() != null) {
            if (!hasAccessFineLocationPermission())
                requestFineLocationPermission();
            else
                ApiHelper.Instance().getLocationManager().enableLocationUpdates();

        }
    }

    @Override
    protected void onDestroy() {
        if (ApiHelper.Instance() != null) {
            // Lets the ApiHelper singleton react to the activity being destroyed before the
            // framework tears it down.
            ApiHelper.Instance().onActivityDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onApiInitialized() {
        enableLocationUpdatesIfAllowed();

        // The two processing flags are combined with a bitwise OR so both apply at once.
        Gps.setLocationProcessingMode(LocationProcessingMode.CENTER_MAP.getIntVal() | LocationProcessingMode.CAR_ICON.getIntVal());
        Mapviewer.setVehicleIconBaseName("", 0.3);
        Mapviewer.setViewingDistance(10000);

        //move to last transmitted positon during initialization
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Created inside runOnUiThread so new Handler() binds to the main looper; the
                // thread that delivers this init callback may have none.
                Handler delayedSelectHandler = new Handler();
                // Waits 1000 ms so a first location fix may arrive before centering; if none is
                // available, or the API was shut down meanwhile, nothing is selected.
                delayedSelectHandler.postDelayed(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         if (mapFragment != null && ApiHelper.Instance() != null && ApiHelper.Instance().getLocationManager() != null && ApiHelper.Instance().getLocationManager().getCurrentWGS84Position() != null) {
                                                             // The fix arrives in WGS84 and is converted to the
                                                             // internal coordinates this showAndSelectForPos
                                                             // overload takes.
                                                             Position pos = Projection.WGS84ToInternalCoordinates(ApiHelper.Instance().getLocationManager().getCurrentWGS84Position());
                                                             mapFragment.showAndSelectForPos(pos);
                                                         }
                                                     }
                                                 }
                        , 1000);
            }
        });
    }

    @Override
    public void onApiInitError(ApiError err, String description) {

        // Only a WRONG_PATH error starts recovery: an indeterminate progress dialog stays up while
        // bundled assets are extracted into dataFolder; other errors are ignored.
        if (err == ApiError.WRONG_PATH) {
            final ProgressDialog progress = ProgressDialog.show(this, "Update", "Updating data...", true);
            SdCardUpdater.startDataResourceUpdate(getAssets(), dataFolder, MainActivity.this, new SdCardUpdater.IOnDataExtracted() {
                @Override
                public void onDataExtracted() {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Init restarts on the UI thread after extraction, then the map is
                            // added where a map fragment is hosted, and the progress dialog closed.
                            initializer.startInitMSM(MainActivity.this);
                            // Looked up by tag rather than taken from the field so the fragment
                            // currently attached is found, even after recreation.
                            MapFragment mapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag(TAG_MAP_FRAGMENT);
                            if (mapFragment != null)
                                mapFragment.addMap();
                            progress.dismiss();
                        }
                    });

                }
            });

        }
    }

    private void addDrawerItems(List<Mietpreise> mietPreise) {

        // Copies the input so sorting never reorders the caller's list, which may be the selection
        // result passed in from onMapPosSelected.
        ArrayList<Mietpreise> preise = new ArrayList<>(mietPreise);
        for (Mietpreise preis : preise) {
            Log.d(TAG, "preise: " + preis.getCity() + " " + preis.getDistrict() + " " + preis.getPriceMed());
        }

        Collections.sort(preise, new SortMietpreisByMediumAscending());

        // Reverses the comparator's order, so for example ascending medians 8, 10, 12 are shown as
        // 12, 10, 8.
        Collections.reverse(preise);

        // Each call builds a new adapter, replacing the whole drawer content; the click listener
        // reads mAdapter when clicked, so it always sees the current list.
        mAdapter = new DistrictPriceAdapter(this, preise);
        mDrawerList.setAdapter(mAdapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos,
                                    long id) {
                // zoomToExtend fits the view to the entry's polygon, and if that leaves the
                // viewing distance above MIETPREIS_REGION_MAX_DISTANCE the view is pulled back
                // down to that limit.
                final Polygon selectedPolygon = ((Mietpreise) mAdapter.getItem(pos)).getPolygon();
                Mapviewer.zoomToExtend(selectedPolygon);
                if (Mapviewer.getViewingDistance() > MSMMapviewer.MIETPREIS_REGION_MAX_DISTANCE) // don't zoom further than max. altitude
                    MSMMapviewer.zoomToMaxMietpreisViewingHeight();

                if (mapFragment != null) {

                    //map zooms adaptively until polygon is in screen --> heigthDiff state stays the same
                    // but position might change during zooming

                    Point centerOfMass = PolygonUtils.polygonCenterOfMass(selectedPolygon);

                    //check center
                    Position selectPos = new Position(centerOfMass.getXCoord(), centerOfMass.getYCoord());
                    // When the polygon's center of mass lies off screen after zooming, the map
                    // center is used instead; the chosen geo position is then turned into frame
                    // coordinates for the x/y overload of showAndSelectForPos.
                    if (!MSMMapviewer.isPositionOnScreen(selectPos))
                        selectPos = Mapviewer.getCenterPoint();

                    //right position to start selection
                    selectPos = Mapviewer.getFrameCoordFromGeoCoord(selectPos);
                    mapFragment.showAndSelectForPos(selectPos.getXCoord(), selectPos.getYCoord());
                }
            }
        });
    }

    @Override
    public void onMapPosSelected(Position screenPos) {
        // The pixel radius is meters divided by meters per pixel: 5000 m at 15 m per pixel gives
        // 333.3, truncated to 333 by the cast below.
        double groundRes = Mapviewer.getGroundResolution(); // meters per pixel
        double searchRadiusInPixels = MIETPREIS_SEARCH_RADIUS_METERS / groundRes;

        final MSMSelection sel = new MSMSelection(screenPos, (int) searchRadiusInPixels);
        // The selection is gathered on the calling thread, while the drawer update is posted to
        // the UI thread because the ListView and its adapter belong to it.
        final List<Mietpreise> preise = sel.getAllMietpreise();

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addDrawerItems(preise);
            }
        });
    }
}
