package de.velravik.android.api.extension;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import de.velravik.android.api.internal.Log;
import de.velravik.android.api.internal.NativeHelper;
import de.velravik.android.api.location.LocationLogMode;
import de.velravik.android.api.location.iwLocationManager;
import de.velravik.android.api.location.iwLocationManagerGPS;
import de.velravik.android.api.location.iwLocationManagerLog;
import de.velravik.android.api.sensor.iwSensorManager;
import de.velravik.android.api.sensor.iwSensorManagerListener;
import de.velravik.android.api.view.ApiInitListener;
import de.velravik.android.api.view.IGLMapView;
import de.velravik.android.api.view.MapView;
import de.velravik.android.api.view.SwitchableMapView;
import de.velravik.android.msm.BaseTask;
import de.velravik.android.msm.Licence;
import de.velravik.android.msm.Mapviewer;
import de.velravik.android.msm.TaskListener;
import de.velravik.android.msm.enums.ApiError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to create and control the {@link MapView} and to initialize the API
 *
 */
public class ApiHelper implements  MapviewGestureListener, MapView.MapViewListener, ApiInitListener {
	
	private static String apiAppPath;
	private static String apiDataPath;
	private static String apiResourcePath;
	private static String apiOsUserDataPath;
	private static String apiTempPath;
	private static String apiMapservicexml;
	private static boolean doReinit = true;
	
	private static ApiHelper instance = null;
	
	private Context context;
	private iwLocationManager locationManager;
	private iwSensorManager sensorManager;
	private List<ApiListener> apiListeners;
	private String packageName = null;
	private String soundPath = null;
	private MapView surfaceView;
	private boolean doUninit;
	private boolean doLicenceReinit = false;
	private static String gpsLogPath = null;
	private static LocationLogMode gpsLogMode = null;
	private int deviceDpi = 0;
	private int deviceDpiX = 0;
	private int deviceDpiY = 0;
	private double deviceDisplaySize = 0d;
	private DisplayMetrics displayMetrics;
	private boolean isStatusBarVisible = true;

	private static boolean noLicense = false;
	private boolean isSwitchingMapView = false;
	private SwitchableMapView nextMapViewToSwitchTo = null;
	private Runnable latestMapViewConfig = null;
	private DeviceUuidFactory deviceId;
	
    private ApiHelper(Context context, ApiListener apiListener) {
		this.context = context;
		this.isSwitchingMapView = false;
		this.nextMapViewToSwitchTo = null;
		this.latestMapViewConfig = null;
		
		addListener(apiListener);

		deviceId = DeviceUuidFactory.getInstance(context);
		packageName = context.getPackageName();

		// calculate dpi and display size
		final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (windowManager != null) {
			displayMetrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(displayMetrics);
					
			deviceDpi = getCorrectDisplayDpi();					
			
			// If getCorrectDisplayDpi returned a bucket value instead of the measured one, the
			// per-axis dpi were never set. Both axes then take the single dpi, which also keeps
			// the divisions below away from zero.
			if ((deviceDpiX <= 0) || (deviceDpiY <= 0)) {
				deviceDpiX = deviceDpiY = deviceDpi;
			}
			
			// Diagonal size in inches. For example, 1080x1920 pixels at 480 dpi gives 2.25 and
			// 4.0, so the size is sqrt(5.0625 + 16) ≈ 4.59.
			double widthInchesSquared = Math.pow((double)displayMetrics.widthPixels / deviceDpiX, 2);
			double heightInchesSquared = Math.pow((double)displayMetrics.heightPixels / deviceDpiY, 2);
			deviceDisplaySize = Math.sqrt(widthInchesSquared + heightInchesSquared);
		}
	}
	
    /**
     * Returns the instance of this singleton.
     * @return () ApiHelper
     */
    public static ApiHelper Instance() { 
    	return instance;
    }

    /**
     * Tears down the current singleton. The map view is reset and the location manager released
     * first. The static doReinit is stored before uninitialize, because uninitialize and the next
     * MapView read it. isInitialized() needs a non-null instance, so instance is cleared only at
     * the end.
     */
    public static void reset(boolean doReinit) {
    	if (instance != null) {
			if (instance.getGLSurfaceView() != null) {
				((MapView)instance.getGLSurfaceView()).reset();
			}

			if (instance.getLocationManager() != null) {
				instance.getLocationManager().uninit();
			}
    	}
    	ApiHelper.doReinit = doReinit;
		// Only when doReinit is true is the API uninitialized. With false, the native side is left
		// running and the next initialize passes false to the MapView.
		if (ApiHelper.doReinit && isInitialized() && (instance != null)) {
			instance.uninitialize();
		}
    	instance = null;
    }

	/**
	 * Returns an instance of this singleton.
	 * @param context A Context instance e.g. an Activity instance.
	 * @param apiListener An ApiListener instance in which the initialization callbacks will be notify.
	 * @return () ApiHelper the this singleton instance.
	 */
    public static ApiHelper createApiHelper(Context context, ApiListener apiListener) {
    	// An existing helper is reset with false, so the flag handed to the next MapView is false.
    	if (instance != null) {
    		reset(false);
    	}
		Log.d("ApiHelper", "createApiHelper");
    	synchronized (ApiHelper.class) {
			instance = new ApiHelper(context, apiListener);
		}
    	return instance;
	}

    public static String getDeviceId(Context context) {
		return DeviceUuidFactory.getInstance(context).getDeviceIdString();
	}

	// maps the scaled density to a dpi bucket and uses the measured dpi only if it is close to that bucket
	private int getCorrectDisplayDpi() {
		int dpi = 0;

		float density = displayMetrics.scaledDensity;
		if (density < 0.9) {
			dpi = 120;
		}
		else if (density >= 0.9 && density < 1.3) {
			dpi = 160;
		}
		else if (density >= 1.3 && density < 1.8) {
			dpi = 240;
		}
		else if (density >= 1.8 && density < 2.5) {
			dpi = 320;
		}
		else if (density >= 2.5) {
			dpi = 480;
		}

		// Averages the two measured axis densities. For example, xdpi 401 and ydpi 405 give 403.
		// Against a 320 bucket that differs by 83, which is more than 60, so 320 is kept and
		// deviceDpiX/Y stay 0.
		int measuredDpi = (int) ((displayMetrics.ydpi + displayMetrics.xdpi) / 2);

		if (Math.abs(measuredDpi - dpi) > 60) {
			Log.i("ApiHelper", "use corrected dpi factor " + dpi + " instead of " + measuredDpi);
		}
		else {
			dpi = measuredDpi;
			deviceDpiX = (int) displayMetrics.xdpi;
			deviceDpiY = (int) displayMetrics.ydpi;
		}

		return dpi;
	}

    /**
     * Set the paths that are used by the API.
     * @param appPath is the application path.
     * @param dataPath is the path to the map data.
     * @param resourcePath is the path where the map style is located.
     * @param osUserDataPath is the path to the user data.
     * @param tempPath is a temp path for the api.
     * @param mapservicexml is the path to the mapservice.xml.
     * @return void
     */
	public static void initPaths(String appPath, String dataPath, String resourcePath, String osUserDataPath, String tempPath, String mapservicexml) {
		Log.d("ApiHelper", "initPaths");
		ApiHelper.apiAppPath = appPath;
		ApiHelper.apiDataPath = checkAndAddSlash(dataPath);
		ApiHelper.apiResourcePath = checkAndAddSlash(resourcePath);
		ApiHelper.apiOsUserDataPath = checkAndAddSlash(osUserDataPath);
		ApiHelper.apiTempPath = checkAndAddSlash(tempPath);
		
		new File(apiTempPath).mkdirs();
		
		ApiHelper.apiMapservicexml = mapservicexml;
		NativeHelper.setSystemPaths(appPath, osUserDataPath, tempPath);
	}

    /**
     * Set the paths that are used by the API.
     * @param msmDirPath must contain '/data/' (map data), '/res/' (resource path), '/user/' (OS user data path)
	 * and '/temp/' (temp path).
     * @return void
     */
    public static void initPaths(String msmDirPath) {
		Log.d("ApiHelper", "initPaths " + msmDirPath);
		ApiHelper.apiAppPath = msmDirPath;
		// msmDirPath is used without trimming. A trailing slash gives a double slash, which File
		// usually accepts.
		ApiHelper.apiDataPath = msmDirPath + "/data/";
		ApiHelper.apiResourcePath = msmDirPath + "/res/";
		ApiHelper.apiOsUserDataPath = msmDirPath + "/user/";
		ApiHelper.apiTempPath = msmDirPath + "/temp/";
		
		new File(apiTempPath).mkdirs();
		
		// Here the mapservice entry is the directory itself, unlike the six-argument form.
		ApiHelper.apiMapservicexml = msmDirPath;
		NativeHelper.setSystemPaths(apiAppPath, apiOsUserDataPath, apiTempPath);
	}

    /**
     * Enables the Api Breakpad crash dump writing feature.
     * The user data path from {@link #initPaths(String, String, String, String, String, String)} or
	 * {@link #initPaths(String)} is used as path to store the crash dump files.
     * @return true if successfully will be enabled.
     */
	public static boolean enableCrashDumpWriter() {
		// Without a user data path, crash dumps have no location, so nothing is enabled.
		if (apiOsUserDataPath == null) {
			return false;
		} else {
			NativeHelper.enableBreakpad(apiOsUserDataPath, true);
		}
		return true;
	}

    /**
     * Writes a manual crash dump.
     * It writes immediately.
     * @return void
     */
	public static void writeManualCrashDump() {
		NativeHelper.writeBreakpadDump();
	}

    /**
     * Sets the location logging.
     * See {@link LocationLogMode} for more info.
     * @param gpsLogPath is the file where the gps data will be logged after they are received.
     * @param gpsLogMode is the mode how and what should be logged.
     * @return void
     */
	public static void setGpsLog(String gpsLogPath, LocationLogMode gpsLogMode) {
		ApiHelper.gpsLogPath = gpsLogPath;
		ApiHelper.gpsLogMode = gpsLogMode;
	}
	
    /**
     * Sets the location logging.
     * See {@link LocationLogMode} for more info.
     * @param gpsLogPath is the file where the gps data will be logged after they are received.
     * This method will set the logging mode to LocationLogMode.APP.
     * @return void
     */
	public static void setGpsLogPath(String gpsLogPath) {
		ApiHelper.gpsLogPath = gpsLogPath;
		ApiHelper.gpsLogMode = LocationLogMode.APP;
	}

    /**
     * Reinitializes the location manager.
     * The old location manager is uninitialized and a new iwLocationManagerGPS or
     * iwLocationManagerLog (if a gps log path is set) is created.
     * @return {@link iwLocationManager}
     */
	public iwLocationManager reinitLocationManager() {
		// The old manager stops updates and is released before it is replaced.
		if (locationManager != null) {
			locationManager.disableLocationUpdates();
			locationManager.uninit();
		}
		
		if (gpsLogPath == null) {
			this.locationManager = new iwLocationManagerGPS(context.getApplicationContext());
		} else {
			this.locationManager = new iwLocationManagerLog(context.getApplicationContext(), gpsLogPath, gpsLogMode);
		}

		return locationManager;
	}
	
    /**
     * Initializes the API with the currently set and valid paths.
     * @return {@link ApiError}
     */
	public ApiError initialize() {
		// The no-argument form shows the status bar.
		return initialize(true);
	}
    /**
     * Initializes the API with the given {@link iwLocationManager} and the currently paths.
     * n.b. Use this method in the case you instantiate a custom {@link iwLocationManager} for the API.
     * @return {@link ApiError}
     */
	public ApiError initialize(boolean withStatusBar, iwLocationManager locationManager) {
		isStatusBarVisible = withStatusBar;
		Log.d("ApiHelper", "initialize");
		// Null paths return WRONG_PATH. Paths that are set but are not existing directories throw
		// instead.
		if ((apiAppPath == null) || (apiDataPath == null) || (apiOsUserDataPath == null) || (apiResourcePath == null) 
				|| (apiTempPath == null) || (apiMapservicexml == null)) {
			return ApiError.WRONG_PATH;
		}
		
		if (!new File(apiAppPath).isDirectory()) {
			throw new RuntimeException("missing directory app path. see ApiHelper.initPaths");
		}
		if (!new File(apiDataPath).isDirectory()) {
			throw new RuntimeException("missing directory data path. see ApiHelper.initPaths");
		}
		if (!new File(apiOsUserDataPath).isDirectory()) {
			throw new RuntimeException("missing directory os user data path. see ApiHelper.initPaths");
		}
		if (!new File(apiResourcePath).isDirectory()) {
			throw new RuntimeException("missing directory resource path. see ApiHelper.initPaths");
		}
		if (!new File(apiTempPath).isDirectory()) {
			throw new RuntimeException("missing directory temp path. see ApiHelper.initPaths");
		}

		// Any previous managers are released before the map view is recreated. The sensor manager
		// is not recreated here; onApiInitFinished does that once the licence is valid.
		if (this.locationManager != null) {
			this.locationManager.disableLocationUpdates();
			this.locationManager.uninit();
		}

		if (sensorManager != null) {
			sensorManager.uninit();
		}
		
		Log.d("ApiHelper", "initialize create MapView"); 
		doUninit = false;
		// The current doReinit is handed to this MapView. It is then set back to true, so a later
		// initialize reinitializes unless reset or onActivityDestroy clears it again.
		this.surfaceView = new MapView(this.context, this, this, apiDataPath, apiResourcePath, apiMapservicexml, doReinit, withStatusBar);
		doReinit = true;
		this.surfaceView.setMapViewListener(this);

		Log.d("ApiHelper", "initialize create LocationManager");
		
		// The caller's location manager is stored as is. It is not initialized here.
		this.locationManager = locationManager;
		
		Log.d("ApiHelper", "initialize end");
		
		return ApiError.OK;
	}

    /**
     * Initializes the API by instantiating a iwLocationManagerGPS or iwLocationManagerLog
     * and the currently paths.
     * See {@link #setGpsLog(String, LocationLogMode)} for more info of auto-instantiating
     * iwLocationManagerLog.
     * @return {@link ApiError}
     */
	public ApiError initialize(boolean withStatusBar) {
		// Same choice as reinitLocationManager: a log path set through setGpsLog selects the
		// log-based manager.
		iwLocationManager locationManager;
		if (gpsLogPath == null) {
			locationManager = new iwLocationManagerGPS(context.getApplicationContext());
		} else {
			locationManager = new iwLocationManagerLog(context.getApplicationContext(), gpsLogPath, gpsLogMode);
		}

		return initialize(withStatusBar, locationManager);
	}
	
    /**
     * Uninitializes the API and all related resources.
     * @return void
     */
	public void uninitialize() {
		Log.d("ApiHelper", "uninitialize");
		doUninit = true;

		if (locationManager != null) {
			locationManager.uninit();
		}

		if (sensorManager != null) {
			sensorManager.uninit();
		}

		if (getGLSurfaceView() != null) {
	
			// Queued on the map view thread so it runs after work already queued there. The view
			// changes are then posted to the main looper, because views may only be changed on the
			// UI thread.
			getGLSurfaceView().queueEvent(new Runnable() {
				/*
				 * in queue after other tasks - should only run when mapviewer has finished its jobs
				 */
				@Override
				public void run() {
					surfaceView.uninitApiAndRenderer();
					final FrameLayout parent = (FrameLayout) surfaceView.getView().getParent();
					Handler mainHandler = new Handler(Looper.getMainLooper());
					mainHandler.post(new Runnable() {
						public void run() {
							if (parent != null) {
								parent.removeAllViews();
							}
							surfaceView = null;
					
							// Path taken after an online licence was obtained. The API is
							// initialized again and the new view is put into the same parent. In
							// this path onApiUninitialized is not sent.
							if (doLicenceReinit) {
								initialize(isStatusBarVisible);
								if (parent != null) {
									parent.addView(surfaceView.getView());
								}
								doLicenceReinit = false;
							}
							else {
								for (ApiListener listener : apiListeners) {
									listener.onApiUninitialized();
								}
							}
						}
					});
				}
			});
			// Unless a licence re-init follows, which initializes this helper again with the same
			// GPS log settings, these are cleared right away, before the queued runnable runs. From
			// here on isInitialized() is false and queueApiCall fails, even while teardown is still
			// pending.
			if (!doLicenceReinit) {
				instance = null;
				gpsLogPath = null;
				gpsLogMode = null;
			}
			doReinit = true;
		}
	}

    /**
     * Adds an {@link ApiListener}.
     * The method has no effects if the listener is already registered.
     * @param apiListener {@link ApiListener}
     * @return void
     */
	public void addListener(ApiListener apiListener) {
		if (this.apiListeners == null) {
			this.apiListeners = new ArrayList<ApiListener>();
		}
		
		// Duplicates are ignored, using equals(), so the native side never registers the same
		// listener twice.
		if (!this.apiListeners.contains(apiListener)) {
			this.apiListeners.add(apiListener);
			NativeHelper.addApiListener(apiListener);
		}
	}

    /**
     * Removes an {@link ApiListener}.
     * The method has no effects if the listener is not registered before.
     * @param apiListener {@link ApiListener}
     * @return void
     */
	public void removeListener(ApiListener apiListener) {
		this.apiListeners.remove(apiListener);
		NativeHelper.removeApiListener(apiListener);
	}

    /**
     * Processes an app activity on destroy life cycle.
     * All {@link ApiListener} will be removed, the mapviewer context is saved
     * and the map view is removed from its parent.
     * It should be called by {@link android.app.Activity#onDestroy()}
     * So do not forget to call this method from your Android Activity.
     * @return void
     */
    public void onActivityDestroy() {
		Log.i("ApiHelper", "onActivityDestroy initialized: " + isInitialized() + " doUninit: " + doUninit);
		// All listeners are dropped, so later callbacks, including onApiUninitialized, reach none
		// of them.
		apiListeners.clear();

        if (surfaceView != null) {
            // When the API is still up, doReinit is cleared so the next initialize passes false to
            // the MapView.
            if (isInitialized()) {
                doReinit = false;
            }

            // The mapviewer context is saved on the map view thread, but only when no uninitialize
            // is in progress.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && !doUninit && isInitialized()) {
				surfaceView.queueEvent(new Runnable() {
					@Override
					public void run() {
						Mapviewer.saveContext();
					}
				});
			}

            final FrameLayout parent = (FrameLayout) surfaceView.getView().getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
            surfaceView = null;
        }
    }

    /**
     * Returns the created {@link IGLMapView} instance.
     * @return {@link IGLMapView}
     */
	public IGLMapView getGLSurfaceView() {
		// The field is read once, so a teardown that clears it meanwhile cannot make the lock
		// null.
		MapView view = surfaceView;
		if (view == null) {
			return null;
		}
		synchronized (view) {
			return view;
		}
	}

    /**
     * Switch the {@link IGLMapView} to the given view container {@link ViewGroup}.
     * n.b. before you remove the {@link MapView} from the returned old parent
     * view container, call the <pre>onPause()</pre> method!
     * @see MapView#onPause()
	 * @return ViewGroup
     */
	public ViewGroup switchGLSurfaceView(ViewGroup viewGroup) {
		if ((surfaceView == null) || (viewGroup == null)) {
			return null;
		}
		
		ViewGroup oldViewGroup = null;
		
		// The view is paused while it changes parents and resumed afterwards, also when
		// viewGroup already holds it.
		surfaceView.onPause();
		// only change parent views if necessary
		if (surfaceView.getView().getParent() != viewGroup) {
			if (surfaceView.getView().getParent() != null) {
				// a view can have only one parent
				oldViewGroup = (ViewGroup) surfaceView.getView().getParent();
				// The old container is emptied completely, not just of the map view.
				oldViewGroup.removeAllViews();
			}
			viewGroup.addView(surfaceView.getView());
		}
		surfaceView.onResume();
		
		return oldViewGroup;
	}

    /**
     * Enqueue a Runnable with API calls in the {@link IGLMapView} thread.
     * @param apiCall A Runnable task/job.
     * @return true if successfully will be enqueued.
     */
	public static boolean queueApiCall(Runnable apiCall) {
		return queueApiCall(new ApiTask(apiCall));
	}

    /**
     * Enqueue a {@link ApiTask} with API calls in the {@link IGLMapView} thread.
     * @param apiTask An {@link ApiTask} task/job.
     * @return true if successfully will be enqueued.
     * If the {@link ApiTask} listener is not null and the instance of this singleton or the
	 * {@link IGLMapView} are null, the {@link ApiTaskListener#finished(boolean)}} method will
	 * be called with <pre>false</pre>.
     */
	public static boolean queueApiCall(ApiTask apiTask) {
		// A null task returns false without any callback. A missing helper or map view reports
		// finished(false) to the task listener.
		if (apiTask == null) {
			return false;
		}
		ApiTaskListener listener = apiTask.getListener();
		if (instance == null) {
			if (listener != null) {
				listener.finished(false);
			}
			return false;
		}
		IGLMapView glSurfaceView = instance.getGLSurfaceView();
		if (glSurfaceView == null) {
			if (listener != null) {
				listener.finished(false);
			}
			return false;
		} 
		
		glSurfaceView.queueEvent(apiTask);
		return true;
	}

    /**
     * Set the max framerate for the {@link IGLMapView}.
     * @param maxFrameRate max frame rate in Hz.
	 * @return void
     */
	public void setMapviewerMaxFrameRate(int maxFrameRate) {
		surfaceView.setMaxFPS(maxFrameRate);
	}
	
    /**
     * Reset all API Gesture Listeners.
     * @return void
     */
	public void resetAPIGestureListeners() {
		surfaceView.resetAPIGestureListeners();
	}
	
    /**
     * Set the status of all API Gesture Listeners
     * @param activate the status passed to the API Gesture Listeners
     * @return void
     */
	public void setMapTouchEnabled(boolean activate) {
		surfaceView.activateAPIGestureListeners(activate);
	}

    /**
     * Checks, whether the API is initialized (true).
     * @return true if initialized.
     */
	public static boolean isInitialized() {
		return (MapView.isApiInitialized() && (instance != null) && !instance.isDoingUninit());
	}
	
	public static boolean isNoLicense() {
		return noLicense;
	}

    /**
     * Checks, whether the doUninit flag is true.
     * @return true if doUninit flag is true.
     */
	public boolean isDoingUninit() {
		return doUninit;
	}

    /**
     * Returns the location manager.
     * @return {@link iwLocationManager}
     */
	public iwLocationManager getLocationManager() {
		return locationManager;
	}

    /**
     * Returns the sensor manager.
     * @return {@link iwSensorManager}
     */
	public iwSensorManager getSensorManager() {
		return sensorManager;
	}

	/**
     * This method allows to switch between {@link MapView} instances within one {@link ApiHelper} instance.
     * @param newView
     * @param changes
     */
	public SwitchableMapView switchGLSurfaceView(SwitchableMapView newView, Runnable changes) {
		if ((surfaceView == null) || (newView == null)) {
			Log.d("SWITCH_MAP", "surface or newMap null");

			return null;
		}
		Log.d("SWITCH_MAP", "Switch Map to" + newView.toString());
		
		if(surfaceView.getView().getParent() != null) {
			//This compare checks reference only
			if (!isSwitchingMapView && (newView == surfaceView.getView().getParent().getParent())) {
				Log.d("SWITCH_MAP", "new MapView is old MapView");
				newView.hideProgressBar();
				return newView;
			}
			Log.d("SWITCH_MAP", "Switch Map from: " + surfaceView.getView().getParent().getParent().toString() + "to: " + newView.toString());
		}
		
		// While a switch runs, only the latest request is kept. Earlier queued views and their
		// changes are overwritten, and null is returned.
		if (isSwitchingMapView) {
			nextMapViewToSwitchTo = newView;
			latestMapViewConfig = changes;
			Log.d("SWITCH_MAP", "Switching in progress - store next map");
			return null;
		}
		
		// Reset MapSwitch queue
		nextMapViewToSwitchTo = null;
		isSwitchingMapView = true;
		
		SwitchableMapView oldView = null;
		if (surfaceView.getView().getParent() != null) {
			// a view can have only one parent
			oldView = (SwitchableMapView)surfaceView.getView().getParent().getParent();
		}
		final SwitchableMapView.IMapviewAttachedListener attachListener = new SwitchableMapView.IMapviewAttachedListener() {
			@Override
			public void onMapAttached(boolean success) {
				Log.d("SWITCH_MAP", "Map attached successfully");
				isSwitchingMapView = false;
				if (nextMapViewToSwitchTo != null) {
					Log.d("SWITCH_MAP", "Another MapSwitch in queue - execute");
					switchGLSurfaceView(nextMapViewToSwitchTo, latestMapViewConfig);
				}
			}
		};
		
		if (oldView != null) {
			Log.d("SWITCH_MAP", "Remove existing Map from old view");
			// The new view is attached only after the old view reports removal. The changes
			// runnable is passed to the old view.
			oldView.removeMapView(new SwitchableMapView.IMapviewRemovedListener() {
            	@Override
            	public void onMapRemoved(boolean success) {
            		Log.d("SWITCH_MAP", "Old Map Successfully removed, Add new map");
            		newView.addMapView(surfaceView.getView(), attachListener);
            	}
            }, changes);
        } else {
        	Log.d("SWITCH_MAP", "No Map to Remove");
        	newView.addMapView(surfaceView.getView(), attachListener);
        }
		return oldView;
	}

	/**
     * Returns the device id that is used by this api.
     * @return String the device id.
     */
	public String getDeviceId() {
		return deviceId == null ? null : deviceId.getDeviceIdString();
	}
    /**
     * Returns the package name of the app/activity where the MapView is laying in.
     * @return String the package name.
     */
	public String getPackageName() {
		return packageName;
	}

    /**
     * Set the folder where map sounds and navsounds are located.
     * @param soundPath A soundPath.
	 * @return void
     */
	public void setSoundPath(String soundPath) {
		this.soundPath = soundPath;
	}

    /**
     * Returns the sound path.
     * n.b. define the path before and call this method afterwards.
     * @return String the sound path.
     */
	public String getSoundPath() {
		return soundPath;
	}

    /**
     * Returns the device DPI of the running device.
	 * Returns 0 if the display metrics are not set.
	 * If the measured dpi differs too much from the dpi bucket of the scaled density
	 * (120, 160, 240, 320 or 480), the bucket value is returned.
     * @return int the device DPI.
     */
	public int getDisplayDPI() {
		// Returns 0 when no window manager was available at construction, because the metrics then
		// stay null.
		return displayMetrics == null ? 0 : deviceDpi;
	}

    /**
     * Returns the display size of the running device.
     * Uses displayMetrics widthPixels, heightPixels, xdpi, ydpi (only diagonal).
     * @return double the display size.
     */
	public double getDisplaySize() {
		return displayMetrics == null ? 0f : deviceDisplaySize;
	}

    /**
     * Returns the width in pixels.
     * Uses displayMetrics widthPixels.
     * @return double the width in pixels.
     */
	public double getScreenWidth() {
		return displayMetrics == null ? 0d : displayMetrics.widthPixels;
	}

    /**
     * Returns the height in pixels.
     * Uses displayMetrics heightPixels.
     * @return double the height in pixels.
     */
	public double getScreenHeight() {
		return displayMetrics == null ? 0d : displayMetrics.heightPixels;
	}

    /**
     * Returns the screen density.
     * Uses displayMetrics density.
     * Returns 1.0 if the displayMetrics is not initialized.
     * @return double the screen density.
     */
	public double getScreenDensityFactor() {
		return displayMetrics == null ? 1d : displayMetrics.density;
	}

	public static String getApplicationPath() {
		return apiAppPath;
	}

	public static String getUserDataPath() {
		return apiOsUserDataPath;
	}

	public static String getTempPath() {
		return apiTempPath;
	}

	public static String getResourcePath() {
		return apiResourcePath;
	}

	public static String getMapDataPath() {
		return apiDataPath;
	}

	private static String checkAndAddSlash(String path) {
		// Null stays null. Otherwise a single trailing slash is ensured, so "a/b" becomes "a/b/".
		return ((path == null) || path.endsWith("/")) ? path : path + "/";
	}

	@Override
	public void onGLSurfaceDestroyed() {

	}

	@Override
	public void onGLSurfaceCreated() {
		// recreate the map view if its GL thread is not alive
		if ((surfaceView != null) && !MapView.isGLThreadAlive()) {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// The view may have been torn down or detached since this was posted.
					if ((surfaceView == null) || (surfaceView.getView().getParent() == null)) {
						return;
					}
					FrameLayout parent = (FrameLayout) surfaceView.getView().getParent();
					parent.removeAllViews();
					surfaceView = new MapView(context, ApiHelper.this, ApiHelper.this, apiDataPath, apiResourcePath, apiMapservicexml, false, isStatusBarVisible);
					surfaceView.setMapViewListener(ApiHelper.this);
					parent.addView(surfaceView.getView());
				}
			});
		}
	}

	@Override
	public void onApiInitFinished(ApiError error, String errorText) {
		boolean licenseOk = false;

		if (error != ApiError.OK) {
			for (ApiListener listener : apiListeners) {
				listener.onApiInitError(error, errorText);
			}
		} else {
			// The API is reported as initialized only with a valid local licence. Otherwise an
			// online licence is requested. When that fails, listeners get onApiLicenseError and
			// noLicense is set. When it succeeds, the API is uninitialized on the UI thread, with
			// doLicenceReinit set so it comes back up.
			licenseOk = Licence.checkLicence() == ApiError.OK;
			if (licenseOk) {
				for (int i = 0; i < apiListeners.size(); ++i) {
					if (apiListeners.get(i) != null) {
						apiListeners.get(i).onApiInitialized();
					}
				}
			} else {
				Licence.registerTaskListener(new TaskListener() {
					@Override
					public void taskProgress(BaseTask task) {
					}

					@Override
					public void taskFinished(BaseTask task) {
						ApiError err = task.getReturnValue();
						if (err != ApiError.OK) {
							noLicense = true;
							for (int i = 0; i < apiListeners.size(); ++i) {
								if (apiListeners.get(i) != null) {
									apiListeners.get(i).onApiLicenseError(err);
								}
							}
						} else {
							Handler mainHandler = new Handler(Looper.getMainLooper());
							mainHandler.post(new Runnable() {

								@Override
								public void run() {
									doLicenceReinit = true;
									uninitialize();
								}
							});
						}
					}
				});
				Licence.requireLicenceOnline();
			}
		}

		// The sensor manager is created only with a valid licence at this point. After the online
		// licence path, it is created in the callback of the repeated initialization.
		if (licenseOk) {
			this.sensorManager = new iwSensorManager(context.getApplicationContext());
			this.sensorManager.addListener( new iwSensorManagerListener() {

				@Override
				public void compassChange(final double azimuth, final double accuracy) {
					// is called outside of the mapviewer thread so we have to enqueue it there
					queueApiCall( new Runnable() {

						@Override
						public void run() {
							NativeHelper.compassUpdate(azimuth, accuracy);
						}
					});
				}
			});
		}
	}

	@Override
	public void onMapviewCreated() {
		for (int i = 0; i < apiListeners.size(); ++i) {
			if (apiListeners.get(i) != null) {
				apiListeners.get(i).onMapviewCreated();
			}
		}
	}	
			
	@Override
	public void onMapTouchEvent(MotionEvent event) {
		for (int i = 0; i < apiListeners.size(); ++i) {
			if (apiListeners.get(i) != null) {
				apiListeners.get(i).onMapTouchEvent(event);
			}
		}
	}

	@Override
	public void onMapLongPressEvent(float x, float y) {
		for (int i = 0; i < apiListeners.size(); ++i) {
			if (apiListeners.get(i) != null) {
				apiListeners.get(i).onMapLongPressEvent(x, y);
			}
		}
	}

	@Override
	public void onMapSingleTapEvent(float x, float y) {
		for (int i = 0; i < apiListeners.size(); ++i) {
			if (apiListeners.get(i) != null) {
				apiListeners.get(i).onMapSingleTapEvent(x, y);
			}
		}		
	}

	public void onResume() {
		if (surfaceView != null) {
			surfaceView.onResume();
		}

	}

	public void onPause() {
		if (surfaceView != null) {
			surfaceView.onPause();
		}
	}
}
