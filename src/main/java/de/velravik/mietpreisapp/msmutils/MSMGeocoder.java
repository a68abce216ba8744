/*
 * Wraps the MSM geocoder so callers get a plain list of waypoints back through a callback. Each
 * request starts a geocoder task and stores it in a map together with the caller's listener. When
 * the geocoder reports a finished task, the listener is looked up, its entry is dropped, and it is
 * called with the results and the task's error code. The constructor registers the instance as a
 * task listener, so requests only get answers through an instance that has been constructed first.
 */
package de.velravik.mietpreisapp.msmutils;

import de.velravik.android.api.Position;
import de.velravik.android.msm.BaseTask;
import de.velravik.android.msm.Geocoder;
import de.velravik.android.msm.Task;
import de.velravik.android.msm.TaskListener;
import de.velravik.android.msm.Waypoint;
import de.velravik.android.msm.enums.ApiError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MSMGeocoder implements TaskListener{
	
	/**
	 * Pending tasks, keyed by the task object, each mapped to the listener waiting for its result.
	 */
	private Map<Task<Iterable<Waypoint>>,IOnGeocoderFinishedListener> geocoderTasks = null;
	
	public MSMGeocoder(){
        geocoderTasks = new HashMap<Task<Iterable<Waypoint>>, IOnGeocoderFinishedListener>();
        Geocoder.registerTaskListener(this);
    }

    public interface IOnGeocoderFinishedListener{
		public abstract void onGeocodingFinished(List<Waypoint> result, ApiError error);
	}
    
    public void geocodeExpression(IOnGeocoderFinishedListener resultListener, String expr){
    	final Task<Iterable<Waypoint>> task = Geocoder.listAddressExpression(expr, "deu");
    	geocoderTasks.put(task, resultListener);    	
    }
    
    public void reverseGeocode(IOnGeocoderFinishedListener resultListener, Position geoPos){
    	// Requests a count of one nearest address for the given position.
    	final Task<Iterable<Waypoint>> task = Geocoder.getNearestAddressByCount(geoPos, 1);
    	geocoderTasks.put(task, resultListener);
    }
    
	@Override
	public void taskProgress(BaseTask task) {
		
	}

	@SuppressWarnings("unchecked")
	@Override
	public void taskFinished(BaseTask task) {
		// A finished task that was not started here has no entry, so nothing is called for it. The
		// entry is removed before the callback, so each listener fires at most once per request.
		IOnGeocoderFinishedListener resultListener = geocoderTasks.get(task);
		geocoderTasks.remove(task);
		if ( resultListener != null ){
			final ApiError returnCode = task.getReturnValue();
			// On any code other than OK the listener is still called, with this empty list rather
			// than null.
			List<Waypoint> results = new ArrayList<Waypoint>();
			if ( returnCode == ApiError.OK ){
				// The unchecked cast holds because only Task<Iterable<Waypoint>> objects are put
				// into the map, and a missing entry returns before this point.
				final Iterable<Waypoint> result = (Iterable<Waypoint>) ((Task<?>)task).getResult();		
				for( Waypoint pt : result ){
					results.add(pt);
				}				
			}
			resultListener.onGeocodingFinished(results, returnCode);
		}

	}

}
