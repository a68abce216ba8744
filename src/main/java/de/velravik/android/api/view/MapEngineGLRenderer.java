/*
 * Drives the map engine from GL renderer callbacks. onSurfaceCreated runs Api.init and
 * Mapviewer.start once, tracked by a static flag shared by all instances, and reports the result
 * through ApiInitListener. onSurfaceChanged and onDrawFrame keep the Mapviewer frame in step with
 * the view size, and a size reported while rendering is paused is held until rendering resumes.
 * onDrawFrame renders, queues onMapviewCreated after the first frame of each surface, and reads
 * back a screenshot when one has been requested.
 */
package de.velravik.android.api.view;

import android.graphics.Bitmap;
import android.opengl.GLException;

import de.velravik.android.api.internal.Log;
import de.velravik.android.api.internal.NativeHelper;
import de.velravik.android.msm.Api;
import de.velravik.android.msm.Logging;
import de.velravik.android.msm.Mapviewer;
import de.velravik.android.msm.enums.ApiError;
import de.velravik.android.msm.enums.Orientation;
import de.velravik.config.BuildConfigAPI;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class MapEngineGLRenderer implements IRenderer {
	/**
	 * Static, so it is shared by every renderer. The constructor sets it from reinit, and
	 * onSurfaceCreated sets it to true only when Api.init returns OK.
	 */
	private static boolean isApiInitialized = false;
	private String dataPath;
	private String resourcePath;
	private String mapservicexml;
	private boolean takeScreen = false;
	/**
	 * While a capture is pending and this is above -1, each frame decrements it instead of
	 * capturing, so a value n skips n+1 frames; at -1 the capture waits only for a listener.
	 */
	private int takeScreenCnt = -1;
	private IGLMapView mapView;
	private IScreenTaken screenShotListener = null;
	private IGLDrawListener glDrawListener = null;
	/**
	 * Records whether onMapviewCreated has been queued for the current surface; onSurfaceCreated
	 * and resetFirstFrame clear it.
	 */
	private boolean firstFrame = false;
	private boolean surfaceCreated = false;
	private boolean isPause = false;
	/**
	 * A value of -1 in both means no size is pending; otherwise onDrawFrame applies the stored
	 * size once rendering is no longer paused.
	 */
	private int pausedWidth = -1;
	private int pausedHeight = -1;
	private ApiInitListener mainApiListener = null;
	/**
	 * Locked just before Mapviewer.render and unlocked only when the runnable queued at the end of
	 * the frame runs. The second lock wraps each onMapviewCreated call.
	 */
	private ReentrantLock mutex = null;
	private ReentrantLock mutexMapViewCreated = null;

	public MapEngineGLRenderer(IGLMapView mapView, ApiInitListener listener,
			String dataPath, String resourcePath, String mapservicexml,
			boolean reinit) {
		Log.i("GLRenderer", "constructor reinit " + reinit);
		this.dataPath = dataPath;
		this.resourcePath = resourcePath;
		this.mapservicexml = mapservicexml;
		this.mapView = mapView;
		// Writes the shared static flag: reinit true makes the next onSurfaceCreated run Api.init
		// again, and false makes it only set the frame.
		isApiInitialized = !reinit;
		this.surfaceCreated = false;
		mainApiListener = listener;
		mutex = new ReentrantLock();
		mutexMapViewCreated = new ReentrantLock();
	}

	public void uninit() {
		Log.i("GLRenderer", "uninit");
		// The flag guard makes a repeated uninit call do nothing until the Api is initialized
		// again.
		if (isApiInitialized()) {
			Log.i("GLRenderer", "Api.uninitialize");
			isApiInitialized = false;
			Api.uninitialize();
			Log.i("GLRenderer", "Api is uninitialized");
		}
	}

	/**
	 * After a reset, the next rendered frame on a live surface queues onMapviewCreated again.
	 */
	public void resetFirstFrame() {
		firstFrame = false;
	}

	public void pauseRendering(boolean pause) {
		isPause = pause;
		Log.i("GLRenderer", "pauseRendering" + pause);
		// A size stored while paused is kept on resume, for onDrawFrame to apply.
		if (pause) {
			// Clearing on pause drops any older pending size, so only a size reported during this
			// pause is applied on resume.
			pausedWidth = -1;
			pausedHeight = -1;
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Nothing is rendered while paused or before initialization; a pending size stays stored
		// until both conditions pass.
		if (!isPause && isApiInitialized()) {
			if (pausedHeight != -1 && pausedWidth != -1) {
				Mapviewer.setFrame(mapView.getView().getLeft(), mapView.getView().getTop(), pausedWidth,
						pausedHeight, getOrientation());
				pausedWidth = -1;
				pausedHeight = -1;
			}
			Log.v("GLRenderer", "render start");

			this.mutex.lock();

			Mapviewer.render();
			Log.v("GLRenderer", "render end");

			// Needs surfaceCreated so the notification is queued only while a surface exists, and
			// it is queued at most once until firstFrame is cleared.
			if (!firstFrame && surfaceCreated) {
				Log.i("GLRenderer", "onDrawFrame firstFrame");

				mapView.queueEvent(new Runnable() {
					@Override
					public void run() {
						mutexMapViewCreated.lock();
						mainApiListener.onMapviewCreated();						
						mutexMapViewCreated.unlock();						
					}
				});

				firstFrame = true;
			}

			if (takeScreen) {
				if (takeScreenCnt > -1) {
					takeScreenCnt--;
				} else {
					if (screenShotListener != null) {
						takeScreen = false;
						// Reads back the view's full width and height, starting at the view's
						// scroll offsets.
						Bitmap bmp = createBitmapFromGLSurface(mapView
								.getView().getScrollX(), mapView.getView()
								.getScrollY(), mapView.getView().getWidth(),
								mapView.getView().getHeight(), gl);
						screenShotListener.newScreenshot(bmp);
						screenShotListener = null;
						Log.i("GLRenderer", "render newScreenshot");
					}
				}
			}

			// The render lock is released by this queued runnable instead of here, so it stays
			// held until the queue runs it.
			mapView.queueEvent(new Runnable() {

				@Override
				public void run() {
					mutex.unlock();
				}
			});

			// Called after every rendered frame, not only when a screenshot was taken.
			if (glDrawListener != null) {
				glDrawListener.onGLDraw();
			}
		}
	}

	private Bitmap createBitmapFromGLSurface(int x, int y, int w, int h, GL10 gl)
			throws OutOfMemoryError {
		// Two full-frame buffers are allocated; at 1080x1920 each holds 2,073,600 ints, about 8.3
		// MB, which is why OutOfMemoryError can be thrown.
		int bitmapBuffer[] = new int[w * h];
		int bitmapSource[] = new int[w * h];
		IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
		((Buffer) intBuffer).position(0);
		Bitmap bitmap = null;
		try {
			gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE,
					intBuffer);
			// Swap red and blue channels and flip the image vertically
			for (int i = 0; i < h; i++) {
				int offset1 = i * w;
				// GL rows start at the bottom and Bitmap rows start at the top; with h=4, source
				// row 0 goes to destination row 3.
				int offset2 = (h - i - 1) * w;
				for (int j = 0; j < w; j++) {
					int texturePixel = bitmapBuffer[offset1 + j];
					// Example: 0x80336699 gives blue=0x33 and red=0x990000, and keeping the
					// 0x80006600 bits gives 0x80996633, so the low and third bytes change places.
					int blue = (texturePixel >> 16) & 0xff;
					int red = (texturePixel << 16) & 0x00ff0000;
					int pixel = (texturePixel & 0xff00ff00) | red | blue;
					bitmapSource[offset2 + j] = pixel;
				}
			}
		} catch (GLException e) {
			// On a GLException the method returns null, and the screenshot listener receives null.
			return bitmap;
		}
		bitmap = Bitmap.createBitmap(bitmapSource, w, h,
				Bitmap.Config.ARGB_8888);
		return bitmap;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.i("GLRenderer", "onSurfaceChanged");
		surfaceCreated = true;
		// Before initialization there is no frame to size; onSurfaceCreated sets the frame itself
		// after Api.init.
		if (!isApiInitialized) {
			Log.i("GLRenderer", "onSurfaceChanged end");
			return;
		}
		Log.i("GLRenderer", "onSurfaceChanged Mapviewer.setFrame");

		if (!isPause) {
			Mapviewer.setFrame(mapView.getView().getLeft(), mapView.getView().getTop(), width, height,
					getOrientation());
		} else {
			// While paused, the size is only stored, and onDrawFrame applies it once rendering
			// resumes.
			pausedWidth = width;
			pausedHeight = height;
		}

	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.i("GLRenderer", "onSurfaceCreated initialized: "+isApiInitialized());
		if (!isApiInitialized()) {
			if (BuildConfigAPI.isDebug())
				Logging.enableDebugLogging();
			final ApiError initErr = Api.init(dataPath, resourcePath,
					mapservicexml);

			NativeHelper.setTrafficAttributeFunction();

			if (initErr != ApiError.OK)
				Log.e("GLRenderer", "onSurfaceCreated after init err: "
						+ initErr);
			else
				isApiInitialized = true;

			// Mapviewer.start and setFrame still run when Api.init failed; their errors are only
			// logged.
			ApiError err = Mapviewer.start();
			if (err != ApiError.OK)
				Log.e("GLRenderer", "onSurfaceCreated Mapviewer.start err: "
						+ err);
			err = Mapviewer.setFrame(mapView.getView().getLeft(), mapView.getView().getTop(), mapView.getView()
					.getWidth(), mapView.getView().getHeight(),
					getOrientation());
			if (err != ApiError.OK)
				Log.e("GLRenderer", "onSurfaceCreated Mapviewer.setFrame err: "
						+ err);
				
			// Called directly inside onSurfaceCreated, unlike onMapviewCreated, which is queued.
			// The listener receives initErr whatever start or setFrame returned.
			mainApiListener.onApiInitFinished(initErr, Api.getLastErrorDescription());

			Log.i("GLRenderer", "onSurfaceCreated after init 2");
		} else {

			// Already initialized, so the new surface only needs the frame set to the view's
			// current size.
			ApiError err = Mapviewer.setFrame(mapView.getView().getLeft(), mapView.getView().getTop(), mapView.getView()
					.getWidth(), mapView.getView().getHeight(),
					getOrientation());
			if (err != ApiError.OK)
				Log.e("GLRenderer",
						"onSurfaceCreated else Mapviewer.setFrame err: " + err);
		}
		// A new surface means onMapviewCreated is queued again after its first rendered frame.
		firstFrame = false;
		surfaceCreated = true;
	}

	protected Orientation getOrientation() {
		// Only a width/height ratio above 1 counts as landscape: 1920/1080 = 1.78 gives
		// LANDSCAPE_LEFT, and a square 1080/1080 = 1 gives PORTRAIT. A zero height with a positive
		// width gives Infinity, so landscape; 0/0 gives NaN, so portrait.
		boolean landscape = ((float) mapView.getView().getWidth())
				/ mapView.getView().getHeight() > 1;
		return landscape ? Orientation.LANDSCAPE_LEFT
				: Orientation.PORTRAIT;
	}

	@Override
	public void onSurfaceDestroyed(GL10 gl) {
		// While this is false, onDrawFrame does not queue onMapviewCreated.
		surfaceCreated = false;
	}

	/**
	 * The listener is cleared after one capture, so each screenshot needs a listener again. With
	 * the no-argument overload, the request stays pending until setScreenshotListener supplies
	 * one.
	 */
	public void setTakeScreen(IScreenTaken screenshotListener) {
		takeScreen = true;
		screenShotListener = screenshotListener;
	}

	public void setTakeScreen() {
		takeScreen = true;
	}

	public void setScreenshotListener(IScreenTaken screenshotListener) {
		screenShotListener = screenshotListener;
	}

	public void setGLDrawListener(IGLDrawListener listener) {
		glDrawListener = listener;
	}

	@Override
	public void finalize() {
		mainApiListener = null;
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports the static flag, so it reflects every renderer instance, not just this one.
	 */
	public static boolean isApiInitialized() {
		return isApiInitialized;
	}

	public void setTakeScreenCnt(int renderDelay) {
	}

	public void setApiInitListener(ApiInitListener listener) {
		mainApiListener = listener;
	}
}
