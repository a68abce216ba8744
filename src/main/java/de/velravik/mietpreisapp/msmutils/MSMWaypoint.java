/*
 * Debug helpers around MSM waypoints. They format a waypoint as text, log a sequence of waypoints
 * with a running index, and make a position randomly offset from the current GPS position.
 */
package de.velravik.mietpreisapp.msmutils;

import android.util.Log;

import de.velravik.android.api.Position;
import de.velravik.android.msm.Waypoint;

public class MSMWaypoint {

    public static String wptToString(Waypoint wpt){
        Position pos = wpt.getPosition();
        // Missing fields are formatted by String.format as "null".
        String str = String.format( "%s, %s, %s, %s", wpt.getName(), wpt.getCity(), wpt.getStreet(), wpt.getHouseNo() );
        // Coordinates are appended, rounded to two decimals, only when the waypoint has a
        // position.
        if( pos != null ){
            // Ausgabe Positionsdaten
            str += String.format( ", coord(%.2f, %.2f)", wpt.getPosition().getXCoord(),wpt.getPosition().getYCoord() );
        }
        return str;

    }

	public static void logWaypointIterator( String tag, Iterable<Waypoint> it ){
		// A null iterable logs one line. An empty one logs nothing at all.
		if( it == null ){
			Log.d( tag, "Iterator is empty");
		}else{
			int counter = 0;
			for( Waypoint wpt : it ){
                Log.d(tag, String.format("%d: %s", counter, wptToString(wpt)));
				counter++;
			}
		}
	}

    public static Position createRandomPos( double maxMetersFromCurrentPos ){
        Waypoint wpt = Waypoint.createCurrentGPSPosWaypoint();
        Position pos = wpt.getPosition();
        // Each axis moves by a separate random fraction in [0,1), times ±1, times the limit. The
        // result lies inside a square around the fix, with each offset strictly below the limit.
        // The waypoint's own position object is changed and returned.
        pos.setXCoord( pos.getXCoord() + Math.random()*getRandomSign() * maxMetersFromCurrentPos );
        pos.setYCoord( pos.getYCoord() + Math.random()*getRandomSign() * maxMetersFromCurrentPos );
        return pos;
    }

    private static int getRandomSign(){
        int sign = 1;
        // Returns -1 when the random value is above 0.5, otherwise 1.
        if ( Math.random() > 0.5 ){
            sign = sign*-1;
        }
        return sign;
    }
}
