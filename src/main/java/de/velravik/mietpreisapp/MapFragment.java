/*
 * Shows the map surface with a rent-price panel: a tap, a text search or the locate button turns a
 * position into a selected price area, and the address and low, medium and high prices for it are
 * written into text views. Taps arrive through onMapSingleTapEvent and the other inputs call
 * showAndSelectForPos, which stores the geo position, reverse-geocodes it and builds an
 * MSMSelection; the geocoder callback then fills in the address and prices from that selection.
 * When a selection has no hits, a Handler re-runs it every 2000 ms, up to 10 times. The stored
 * position survives recreation through the saved-state bundle and is selected again in onResume
 * once the API is initialized. The host activity is told of each selection if it implements
 * MapPosSelected.
 */
package de.velravik.mietpreisapp;

import android.content.DialogInterface;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.velravik.android.api.Position;
import de.velravik.android.api.exceptions.ApiException;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.msm.Mapviewer;
import de.velravik.android.msm.Projection;
import de.velravik.android.msm.Waypoint;
import de.velravik.android.msm.enums.ApiError;
import de.velravik.mietpreisapp.database.DataBaseHelper;
import de.velravik.mietpreisapp.database.Mietpreise;
import de.velravik.mietpreisapp.http.LogSearchRequests;
import de.velravik.mietpreisapp.msmutils.MSMGeocoder;
import de.velravik.mietpreisapp.msmutils.MSMMapviewer;
import de.velravik.mietpreisapp.msmutils.MSMSelection;
import de.velravik.mietpreisapp.msmutils.MSMWaypoint;
import de.velravik.mietpreisapp.util.PriceColorProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment implements ApiListener
{
	/**
	 * Last selected position in the map's geo coordinates, the values passed to
	 * getFrameCoordFromGeoCoord; the retry runnable, onResume and notifyMapPosSelected all read
	 * it.
	 */
	private double selectedLocationX = 0.0d;
	private double selectedLocationY = 0.0d;

	/**
	 * Callback the host activity may implement to receive the selected position converted to frame
	 * coordinates.
	 */
	public interface MapPosSelected
	{
		void onMapPosSelected(Position frameCoordFromGeoCoord);
	}

	/**
	 * Bundle keys under which onSaveInstanceState stores selectedLocationX and selectedLocationY
	 * and onCreate reads them back.
	 */
	private static final String SELECTED_POS_X = "SELECTED_POS_X";
	private static final String SELECTED_POS_Y = "SELECTED_POS_Y";

	private static final String TAG = "MapFragment";

	MSMGeocoder geocoder = null;
	MSMSelection selection = null;
	
	private Waypoint currentShownArrow = null;
	
	public MapFragment()
	{
	}
	
	/**
	 * Converts the stored geo position to frame coordinates before handing it on; an activity that
	 * does not implement MapPosSelected raises ClassCastException, which is caught, so that
	 * activity simply gets no notification.
	 */
	private void notifyMapPosSelected()
	{
		try
		{
			MapPosSelected mapPosSelected = (MapPosSelected)getActivity();
			Position position = Mapviewer.getFrameCoordFromGeoCoord(new Position(selectedLocationX,selectedLocationY));
			mapPosSelected.onMapPosSelected(position);
		}
		catch (ClassCastException e)
		{
			// Activity does not support this interface -> ignore
		}

		
	}
	
	/** Returns a new instance of this fragment. */
	public static final MapFragment newInstance() 
	{
		MapFragment f = new MapFragment();
		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		geocoder = new MSMGeocoder();
		
		// A restored position takes precedence over the map center; with neither, because the API
		// is not initialized yet, the position stays at 0.0, 0.0.
		if (savedInstanceState != null)
		{
			selectedLocationX = savedInstanceState.getDouble(SELECTED_POS_X);
			selectedLocationY = savedInstanceState.getDouble(SELECTED_POS_Y);
		}
		else
		{
			if (ApiHelper.isInitialized())
			{
				selectedLocationX = Mapviewer.getCenterPoint().getXCoord();
				selectedLocationY = Mapviewer.getCenterPoint().getYCoord();
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.fragment_map, container, false);
		
		// Registers this fragment for map events such as single taps, then moves the shared GL
		// surface into this layout's container.
		ApiHelper.Instance().addListener(this);
		ApiHelper.Instance().switchGLSurfaceView((ViewGroup) v.findViewById(R.id.map_surface));
		
		View locate = v.findViewById(R.id.locate_button);
		locate.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// With fine-location permission, the map centers on the device position at the
				// price viewing zoom and that new center is selected; otherwise a dialog shows the
				// rationale and its OK button asks the activity to request the permission. The
				// cast assumes the host activity implements IPermissionHandling.
				if (((IPermissionHandling)getActivity()).hasAccessFineLocationPermission())
				{
					MSMMapviewer.setMapCenterToCurrentPos();
					MSMMapviewer.zoomToMaxMietpreisViewingHeight();
					showAndSelectForPos(Mapviewer.getCenterPoint());
					notifyMapPosSelected();
				}
				else
				{
					showMessageOKCancel(getString(R.string.rationale_location),new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
			                ((IPermissionHandling)getActivity()).requestFineLocationPermission();
						}
					});
				}
			}
		});
		
		return v;
	}

    /**
     * The Cancel button has no listener, so it only dismisses the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener)
    {
    	new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.ok, okListener)
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		savedInstanceState.putDouble(SELECTED_POS_X, selectedLocationX);
		savedInstanceState.putDouble(SELECTED_POS_Y, selectedLocationY);
    }
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// Rebuilds the selection and highlight for the stored position, since onPause hid the old
		// selection; reverseGeocode is started first, but its callback reads whichever selection
		// is current when it fires.
		if (ApiHelper.Instance() != null && ApiHelper.isInitialized())
		{
			reverseGeocode(new Position(selectedLocationX,selectedLocationY));
			
			selection = new MSMSelection(Mapviewer.getFrameCoordFromGeoCoord(new Position(selectedLocationX, selectedLocationY)));
			highlightAreaAndNotifyActivity();
		}
	}
	
	@Override
	public void onPause()
	{
		// Hides the highlight and cancels any pending retry so that no retry runs while the
		// fragment is paused.
		if (selection != null)
		{
			selection.hide();
		}
		
		retrySelectionHandler.removeCallbacks(retrySelectionRunnable);
		
		super.onPause();
	}
	
	public void startExpressionGeocoding(final String searchText)
	{
		if (geocoder != null)
		{
			// Only the first geocoder result is used: a result with an empty street counts as a
			// city and gets the price viewing height, otherwise the street zoom level is set. Hits
			// and misses are both logged, a miss with position (0,0).
			geocoder.geocodeExpression(new MSMGeocoder.IOnGeocoderFinishedListener()
			{
				@Override
				public void onGeocodingFinished(List<Waypoint> resultAddress, ApiError returnCode) 
				{
					if (!resultAddress.isEmpty())
					{
						if (resultAddress.get(0).getStreet().isEmpty())
						{
							// city -> set zoom to max viewing height 
							MSMMapviewer.zoomToMaxMietpreisViewingHeight();
						}
						else
						{
							// address -> show street map view
							Mapviewer.setViewingDistance(MSMMapviewer.ZOOM_LEVEL_STREET);
						}
						
						// Search logging is in WGS84: the result position is converted from
						// internal coordinates, and the device position comes from
						// getCurrentLocationWGS84.
						LogSearchRequests.logTextSearch(getCurrentLocationWGS84(), Projection.internalCoordinatesToWGS84(resultAddress.get(0).getPosition()), searchText);
						
						Log.d(TAG, "Geocoding finished:" + MSMWaypoint.wptToString(resultAddress.get(0)));
						MSMMapviewer.setMapCenter(resultAddress.get(0).getPosition());
						showAndSelectForPos(resultAddress.get(0).getPosition());
					}
					else
					{
						LogSearchRequests.logTextSearch(getCurrentLocationWGS84(), new Position(0,0), searchText);
						
						// The not-found dialog is posted to the UI thread, like the other view
						// updates in this class.
						getActivity().runOnUiThread(new Runnable() 
						{
							@Override
							public void run() 
							{
								AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
								alert.setPositiveButton(android.R.string.ok, null);
								alert.setMessage(R.string.address_not_found);
								alert.create();
								alert.show();
							}
						});
					}
				}
			}, searchText);
		}
	}
	
	/**
	 * Gets the current phone location if location permission is granted.
	 * @return current phone location in WGS84, or (0,0) if not available
	 */
	private Position getCurrentLocationWGS84()
	{
		Position location = null;

		if (((IPermissionHandling)getActivity()).hasAccessFineLocationPermission())
		{
			location = ApiHelper.Instance().getLocationManager().getCurrentWGS84Position();
		}
		
		if (location == null)
		{
			location = new Position(0,0);
		}
		
		return location;
	}

	/**
	 * On a result, the city and district of the current selection's price shape replace the
	 * geocoded ones when they are not empty, so the displayed address names the priced area; then
	 * the address and the selection's prices are shown. An empty result list leaves the screen
	 * unchanged.
	 */
	private void reverseGeocode(Position pos)
	{
		geocoder.reverseGeocode(new MSMGeocoder.IOnGeocoderFinishedListener() 
		{
			@Override
			public void onGeocodingFinished(List<Waypoint> resultAddress, ApiError returnCode) 
			{
				if (!resultAddress.isEmpty())
				{
					Waypoint result = resultAddress.get(0);
					
					if (selection != null)
					{
						Mietpreise preise = selection.getMietpreis();
						
						if (!preise.getCity().isEmpty())
						{
							// use city name from shape
							result.setCity(preise.getCity());
						}
						
						if (!preise.getDistrict().isEmpty())
						{
							result.setDistrict(preise.getDistrict());
						}
					}
					
					showAddressText(result);
					
					showArrow(result);
					
					showPricesFromShape();
				}
			}
				
		}, pos);
	}
	

	private void showArrow(Waypoint waypoint)
	{
	}
	
	private void showAddressText(final Waypoint address) 
	{
		// View updates must run on the UI thread.
		getActivity().runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// The fragment's view may be gone by the time the runnable executes, so the root
				// view and each text view are null-checked.
				if (getView() != null)
				{
					TextView cityView = (TextView)getView().findViewById(R.id.text_click_address_city);
					if (cityView != null)
					{
						cityView.setText(address.getCity());
					}
					
					TextView districtView = (TextView)getView().findViewById(R.id.text_click_address_district);
					if (districtView != null)
					{
						// The district line reads as ZIP, then district, for example "10115
						// Mitte".
						districtView.setText(address.getZIP() + " " + address.getDistrict());
					}

					TextView streetView = (TextView)getView().findViewById(R.id.text_click_address_street);
					if (streetView != null)
					{
						streetView.setText(address.getStreet() + " " + address.getHouseNo());
					}
				}
			}
		});
	}
	
	private void showPricesFromDatabase(String city,String district)
	{
		DataBaseHelper myDbHelper = new DataBaseHelper(getActivity(),getActivity().getFilesDir().getAbsolutePath(),"mietpreise_db.db");
        
        try 
        {
        	myDbHelper.createDataBase();
     	} 
        catch (IOException ioe) 
        {
        	throw new Error("Unable to create database");
     	}
        List<Mietpreise> preisList = new ArrayList<Mietpreise>();
        try
        {
        	preisList = myDbHelper.getEntry(city, district);
        }
        catch(SQLException sqle)
        {
        	throw sqle;
        }
        
        if (!preisList.isEmpty())
        {
        	Mietpreise preis = preisList.get(0);
        	
	        showPrices(preis.getPriceLow(),preis.getPriceMed(),preis.getPriceHigh());
        }
        
	}
	
	/**
	 * Prices come from the current selection's Mietpreise; nothing is shown while no selection
	 * exists.
	 */
	private void showPricesFromShape()
	{
		if (selection != null)
		{
			final Mietpreise preise = selection.getMietpreis();
			
			showPrices(preise.getPriceLow(), preise.getPriceMed(),preise.getPriceHigh());
		}
	}
	
	/**
	 * May be called from any thread, because the view updates are posted to the UI thread.
	 */
	public void showPrices(final double low,final double med, final double high)
	{
		getActivity().runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// As in showAddressText, the view may be gone by the time this runs.
				if (getView() != null)
				{
					setPrice((TextView)getView().findViewById(R.id.text_low_price),low);
					setPrice((TextView)getView().findViewById(R.id.text_med_price),med);
					setPrice((TextView)getView().findViewById(R.id.text_high_price),high);
				}
			}
		});
	}
	
	public void setPrice(TextView view,double price)
	{
		// For example, 7.456 becomes "7.46 €" or "7,46 €", depending on the default locale's
		// decimal separator.
		String priceText = String.format("%.2f", price) + " \u20ac";
		// The text is compared after formatting, so any price that rounds to 0.00 (e.g. 0.004)
		// shows as a dash, whatever decimal separator the default locale uses.
		if (priceText.equals(String.format("%.2f", 0.0) + " \u20ac"))
		{
			priceText = "-,-- \u20ac";
		}
		view.setText(priceText);
		// change background color
		PriceColorProvider.setBackgroundColorByPrice(price, view);
	}

	@Override
	public void onApiInitialized() 
	{
	}

	@Override
	public void onApiInitError(ApiError err, String description) 
	{
	}

	@Override
	public void onApiUninitialized() 
	{
	}

	@Override
	public void onApiLicenseError(ApiError error) 
	{
	}

	@Override
	public void onApiLicenseChanged() 
	{
	}

	@Override
	public void onApiNativeException(ApiException exc) 
	{
	}

	@Override
	public void onMapviewCreated() 
	{
	}

	@Override
	public void onMapTouchEvent(MotionEvent event) 
	{
	}

	@Override
	public void onMapLongPressEvent(float x, float y) 
	{
	}

	/**
	 * Tap coordinates are frame coordinates; the overload converts them to geo coordinates before
	 * selecting.
	 */
	@Override
	public void onMapSingleTapEvent(float x, float y) 
	{
		showAndSelectForPos(x,y);
		notifyMapPosSelected();
	}
	
	public void showAndSelectForPos(double frameX,double frameY)
	{
		showAndSelectForPos(Mapviewer.getGeoCoordFromFrameCoord(new Position(frameX,frameY)));
	}
	
	/**
	 * The position is stored first so the retry runnable and notifyMapPosSelected use it, and the
	 * old highlight is hidden before a new MSMSelection replaces it. Without hits, any pending
	 * retry is removed before a new one is posted, so at most one retry is queued.
	 */
	public void showAndSelectForPos(Position pos)
	{
		Log.d(TAG,"showAndSelectForPos Mercator X:" + pos.getXCoord() + "Y:" + pos.getYCoord());
		selectedLocationX = pos.getXCoord();
		selectedLocationY = pos.getYCoord();
		
		LogSearchRequests.logSelect(getCurrentLocationWGS84(), Projection.internalCoordinatesToWGS84(pos));
		

		reverseGeocode(pos);
		
		if (selection != null)
		{
			selection.hide();
		}

		// create new shape selection for given position
		selection = new MSMSelection(Mapviewer.getFrameCoordFromGeoCoord(pos));
		
		// and markup shape
		if (selection.hasHits())
		{
			// Resetting the counter gives a later failing selection the full 10 retries.
			selectRetryCount = 0;
			highlightAreaAndNotifyActivity();
		}
		else
		{
			// currently no shape found, retry the selection later
			
			// remove existing call back
			retrySelectionHandler.removeCallbacks(retrySelectionRunnable);
			// post new delayed call back
			retrySelectionHandler.postDelayed(retrySelectionRunnable, SELECT_RETRY_TIMEOUT);
		}
	}
	
	/**
	 * Retry budget: up to 10 extra attempts 2000 ms apart, so a position without hits is retried
	 * for roughly 20 seconds.
	 */
	private final int MAX_SELECT_RETRY_COUNT = 10;
	private final int SELECT_RETRY_TIMEOUT = 2000;
	/**
	 * new Handler() binds to the Looper of the thread that constructs the fragment, so the retries
	 * run on that thread.
	 */
	private Handler retrySelectionHandler = new Handler();
	private int selectRetryCount = 0;
	Runnable retrySelectionRunnable = new Runnable() 
	{
		@Override
		public void run() 
		{
			// Each run selects the stored position again, and if it still has no hits,
			// showAndSelectForPos posts the next run. Once 10 retries have run, the next run only
			// resets the counter and posts nothing.
			if (selectRetryCount < MAX_SELECT_RETRY_COUNT)
			{
				selectRetryCount++;
				showAndSelectForPos(new Position(selectedLocationX, selectedLocationY));
				notifyMapPosSelected();
			}
			else
			{
				// stop trying
				selectRetryCount = 0;
			}
		}
	};

	/**
	 * Requires selection to be set; highlights its price area, then informs the activity.
	 */
	private void highlightAreaAndNotifyActivity()
	{
		selection.highlightMietpreisArea();
		
		notifyMapPosSelected();
	}
	
	/**
	 * Moves the shared GL surface back into this fragment's container, but only while the view and
	 * its map_surface exist.
	 */
	public void addMap()
	{
		if (getView() != null &&
			getView().findViewById(R.id.map_surface) != null)
		{
			ApiHelper.Instance().switchGLSurfaceView((ViewGroup) getView().findViewById(R.id.map_surface));		
		}
	}
}
