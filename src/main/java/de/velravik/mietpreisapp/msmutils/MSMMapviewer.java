/*
 * Static helpers over the MSM map view. They center the map on a position or on the current GPS
 * fix, test whether a position lies inside the visible map area, and zoom out to a fixed viewing
 * distance. Centering expects internal map coordinates, so the current WGS84 fix is projected
 * before use.
 */
package de.velravik.mietpreisapp.msmutils;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.msm.Gps;
import de.velravik.android.msm.Mapviewer;
import de.velravik.android.msm.Projection;
import de.velravik.android.msm.enums.LocationProcessingMode;

public class MSMMapviewer {

	public static final double ZOOM_LEVEL_STREET = 800.0;
	public static final int MIETPREIS_REGION_MAX_DISTANCE = 19000;
	
	
	public static void setMapCenter(Position pos){
		// Switches the location processing mode to CAR_ICON before every recentering, not only the
		// GPS-based one.
		Gps.setLocationProcessingMode( LocationProcessingMode.CAR_ICON.getIntVal() );
		Mapviewer.setCenterPoint( pos );
	}
	
	public static void setMapCenterToCurrentPos(){
		Position pos = null;
		// When there is no location manager or no current fix, the map is left where it is.
		if ( ApiHelper.Instance().getLocationManager() != null && ApiHelper.Instance().getLocationManager().getCurrentWGS84Position() != null ){
			pos = Projection.WGS84ToInternalCoordinates(ApiHelper.Instance().getLocationManager().getCurrentWGS84Position());
            MSMMapviewer.setMapCenter(pos);
		}	
	}
	
	public static boolean isPositionOnScreen( Position geoPos ){
		double screenHeight = ApiHelper.Instance().getScreenHeight();
		double screenWidth= ApiHelper.Instance().getScreenWidth(); 
		// The visible extent is the ground resolution times the screen size, split evenly around
		// the center. For example, a resolution of 2 and a width of 1080 give a range from the
		// center x minus 1080 to the center x plus 1080.
		double mapXRight = Mapviewer.getCenterPoint().getXCoord() + ( Mapviewer.getGroundResolution() * screenWidth )/2.0;
		double mapXLeft = Mapviewer.getCenterPoint().getXCoord() - ( Mapviewer.getGroundResolution() * screenWidth )/2.0;
		double mapYTop = Mapviewer.getCenterPoint().getYCoord() + ( Mapviewer.getGroundResolution() * screenHeight)/2.0;
		double mapYBottom = Mapviewer.getCenterPoint().getYCoord() - ( Mapviewer.getGroundResolution() * screenHeight ) /2.0;
		// Bounds are inclusive. geoPos is compared directly with the map center's coordinates, so
		// it must be in the same coordinate system.
		return 	( geoPos.getXCoord() <= mapXRight && geoPos.getXCoord() >= mapXLeft &&
				geoPos.getYCoord() <= mapYTop && geoPos.getYCoord() >=  mapYBottom );
	}
	
	public static void zoomToMaxMietpreisViewingHeight(){
		// Sets the viewing distance to MIETPREIS_REGION_MAX_DISTANCE, whatever the current zoom
		// is.
		Mapviewer.setViewingDistance(MIETPREIS_REGION_MAX_DISTANCE);
	}
	
}
