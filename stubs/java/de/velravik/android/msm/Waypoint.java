// Stand-in for the vendor map engine's (MSM) Waypoint (an address); see README.md.
package de.velravik.android.msm;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.location.iwLocationManager;

/**
 * An address with its position in internal coordinates. Text fields are never null.
 */
public class Waypoint {

	private final String name;
	private String city;
	private String district;
	private final String zip;
	private final String street;
	private final String houseNo;
	private final Position position;

	Waypoint(String name, String city, String district, String zip, String street, String houseNo,
			Position position) {
		this.name = name == null ? "" : name;
		this.city = city == null ? "" : city;
		this.district = district == null ? "" : district;
		this.zip = zip == null ? "" : zip;
		this.street = street == null ? "" : street;
		this.houseNo = houseNo == null ? "" : houseNo;
		this.position = position;
	}

	Waypoint copy() {
		return new Waypoint(name, city, district, zip, street, houseNo, getPosition());
	}

	/**
	 * A waypoint at the location manager's current fix; its position is null without a fix.
	 */
	public static Waypoint createCurrentGPSPosWaypoint() {
		Position wgs84 = null;
		ApiHelper helper = ApiHelper.Instance();
		iwLocationManager locationManager = helper == null ? null : helper.getLocationManager();
		if (locationManager != null) {
			wgs84 = locationManager.getCurrentWGS84Position();
		}
		return new Waypoint("", "", "", "", "", "", Projection.WGS84ToInternalCoordinates(wgs84));
	}

	/**
	 * @return the label of the entry: "street houseNo" for an address, the city name for a city.
	 */
	public String getName() {
		return name;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getZIP() {
		return zip;
	}

	public String getStreet() {
		return street;
	}

	public String getHouseNo() {
		return houseNo;
	}

	/**
	 * @return a copy of the position (internal coordinates), or null.
	 */
	public Position getPosition() {
		return position == null ? null : new Position(position.getXCoord(), position.getYCoord());
	}

	public void setCity(String city) {
		this.city = city == null ? "" : city;
	}

	public void setDistrict(String district) {
		this.district = district == null ? "" : district;
	}
}
