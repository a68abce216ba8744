/*
 * Stacks a progress spinner, a container holding at most one map surface and a grayscale
 * background image, so a map surface can be detached and reattached without leaving an empty area.
 * Removal first asks the GL view for a screenshot, shows it as a placeholder on the UI thread and
 * then pauses and removes the surface; if no screenshot is possible, the existing background is
 * shown instead. Attaching clears the container, adds and resumes the surface and registers for
 * API events. When the map reports it was created, the placeholder and spinner are hidden, the
 * attach listener is told once, and this view unregisters.
 */
package de.velravik.android.api.view;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import de.velravik.android.api.exceptions.ApiException;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.msm.enums.ApiError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@SuppressLint("NewApi")
public class SwitchableMapView extends RelativeLayout implements ApiListener {

	/**
	 * A container, not the map itself; getSurfaceView reads its only child.
	 */
	private FrameLayout mapView = null;
	private ImageView mapViewBackground = null;
	private ProgressBar progressBar;

	public SwitchableMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context);

	}

	public SwitchableMapView(Context context) {
		super(context);
		this.init(context);
	}

	public SwitchableMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init(context);
	}

	@SuppressLint("NewApi")
	private void init(Context context) {
		// create progressbar
		progressBar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleLarge);
		RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(progressBarLayoutParams);
		progressBar.setIndeterminate(true);

		// container for the map surface
		mapView = new FrameLayout(context);

		// Create a Background ImageView
		mapViewBackground = new ImageView(context);
		mapViewBackground.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 turns the image drawable grayscale; the view background set through
		// setBackgroundImage is not affected by this filter.
		matrix.setSaturation(0);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		mapViewBackground.setColorFilter(filter);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// animate view switches
			LayoutTransition lt = new LayoutTransition();
			setLayoutTransition(lt);
		}

		// Later children draw on top, so the background starts above the map until
		// onMapviewCreated hides it.
		addView(progressBar);
		addView(mapView);
		addView(mapViewBackground);
	}

	/**
	 * @return The container holding the surface view.
	 */
	public View getMap() {
		return mapView;
	}

	public ImageView getMapBackground() {
		return mapViewBackground;
	}

	public void setBackgroundImage(int r_drawable_id) {
		getMapBackground().setBackgroundResource(r_drawable_id);
	}

	public IGLMapView getSurfaceView() {
		// Returns the child only when there is exactly one; the cast fails if that child does not
		// implement IGLMapView.
		return ((ViewGroup) getMap()).getChildCount() == 1 ? (IGLMapView) ((ViewGroup) getMap())
				.getChildAt(0) : null;
	}

	public void showProgressBarWhileSwitching() {
		if (progressBar != null) {
			// Brought forward so it stays visible above the background placeholder.
			progressBar.bringToFront();
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	public void hideProgressBar() {
		if (progressBar != null) {
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	private static int fileId = 1;

	public void removeMapView(final IMapviewRemovedListener listener,
			final Runnable doMapviewerConfigChanges) {

		// With no surface the listener hears false at once, on the calling thread.
		if (getSurfaceView() == null) {
			if (listener != null) {
				listener.onMapRemoved(false);
			}
		} else {
			// Runs the configuration changes first, then checks again because the surface may have
			// gone in the meantime.
			final Runnable removeSurface = new Runnable() {
				public void run() {
					if (doMapviewerConfigChanges != null) {
						doMapviewerConfigChanges.run();
					}

					if (getSurfaceView() == null) {
						if (listener != null) {
							listener.onMapRemoved(false);
						}
					} else {
						getSurfaceView().onPause();
						((ViewGroup) getMap()).removeAllViews();

						if (listener != null) {
							listener.onMapRemoved(true);
						}
					}
				}
			};
			final IScreenTaken onScreenShotListener = new IScreenTaken() {
				@Override
				public void newScreenshot(final Bitmap bmp) {
					// The screenshot may arrive off the UI thread, so view changes are posted.
					post(new Runnable() {
						@Override
						public void run() {
							setBackground(bmp);
							getMapBackground().setVisibility(View.VISIBLE);
							getMapBackground().bringToFront();

							// Posted after the placeholder is shown so the image covers the area
							// before the surface is removed.
							post(removeSurface);
						}

						@SuppressWarnings("unused")
						private void storeBitmapInFile(Bitmap bmp) {
							String file_path = Environment
									.getExternalStorageDirectory()
									.toString();
							File file = new File(file_path, "mapImage" + fileId
									+ ".png");
							OutputStream fOut;
							try {
								fOut = new FileOutputStream(file);
								bmp.compress(Bitmap.CompressFormat.PNG, 85,
										fOut);
								fOut.flush();
								fOut.close();
								fileId++;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					});

				}
			};

			// fall back to showing the background directly if no screenshot can be taken
			if (!MapView.isGlThreadActive()
					|| !ApiHelper.Instance().getGLSurfaceView()
							.getScreenshot(onScreenShotListener, 3)) {
				// Reached when the GL thread is inactive, in which case no screenshot is
				// requested, or when the request returns false; the background then shows whatever
				// image it already holds.
				getMapBackground().setVisibility(View.VISIBLE);
				getMapBackground().bringToFront();

				post(removeSurface);
			}
		}
	}

	private IMapviewAttachedListener attachListener = null;

	/**
	 * Attaches a surfaceView to this container.
	 * 
	 * This has to be called from the ui-thread as it is manipulating UI
	 * elements!
	 * 
	 * @param mapSurface
	 *            the map surface view to attach
	 * @param attachListener
	 *            notified once the map is attached
	 */
	public void addMapView(View mapSurface, IMapviewAttachedListener attachListener) {
		// Stored in both branches; it is cleared only in onMapviewCreated after reporting true.
		this.attachListener = attachListener;

		// Reference comparison: the same surface is not re-added and the listener hears false.
		if (getSurfaceView() == mapSurface) {
			// We have found the previously added map
			if (attachListener != null) {
				attachListener.onMapAttached(false);
			}

		} else {
			((ViewGroup) getMap()).removeAllViews();
			if (ApiHelper.Instance() != null) {
				// Registered before the surface is added so the creation callback is not missed.
				ApiHelper.Instance().addListener(this);
			}
			((ViewGroup) getMap()).addView(mapSurface);
			// getSurfaceView returns the surface just added, since the container now has exactly
			// one child.
			getSurfaceView().onResume();
		}
	}

	public interface IMapviewRemovedListener {
		/**
		 * Gets called when the mapview was removed from this container.
		 * @param removed true if a mapview was attached and has been removed
		 */
		void onMapRemoved(boolean removed);
	}

	public interface IMapviewAttachedListener {
		void onMapAttached(boolean newlyAttached);
	}

	@Override
	public void onMapviewCreated() {
		// Posted because the callback may come from a non-UI thread.
		post(new Runnable() {
			public void run() {
				getMapBackground().setVisibility(View.INVISIBLE);

				if (attachListener != null) {
					attachListener.onMapAttached(true);
					attachListener = null;
				}

				hideProgressBar();

			}
		});

		// Unregistering right away means each addMapView yields at most one creation notice.
		ApiHelper.Instance().removeListener(this);
	}

	/**
	 * Only onMapviewCreated is acted on; the other API events are ignored here.
	 */
	@Override
	public void onMapTouchEvent(MotionEvent event) {
	}

	@Override
	public void onMapSingleTapEvent(float x, float y) {
	}

	@Override
	public void onMapLongPressEvent(float x, float y) {
	}

	@Override
	public void onApiUninitialized() {
	}

	@Override
	public void onApiLicenseError(ApiError err) {
	}

	@Override
	public void onApiLicenseChanged() {
	}

	@Override
	public void onApiNativeException(ApiException exception) {
	}

	@Override
	public void onApiInitialized() {
	}

	@Override
	public void onApiInitError(ApiError err, String desc) {
	}

	/**
	 * A null screenshot keeps the previous placeholder image.
	 */
	private void setBackground(Bitmap bmp) {
		if (bmp != null) {
			getMapBackground().setImageBitmap(bmp);
		}
	}

	/**
	 * Sets the image drawable, which the grayscale filter applies to, unlike setBackgroundImage.
	 */
	public void setBackground(int r_drawable_id) {
		getMapBackground().setImageDrawable(
				getContext().getResources().getDrawable(r_drawable_id));
	}

}
