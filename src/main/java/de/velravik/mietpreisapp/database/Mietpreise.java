/*
 * Holds the rent figures for one district of a city: a low, median and high price plus an optional
 * map polygon. Objects are built with the empty constructor and filled through the setters.
 * Strings start empty and prices start at 0.0, so an unset record reads as an empty district
 * costing zero, not as null.
 */
package de.velravik.mietpreisapp.database;

import de.velravik.android.msm.Polygon;

public class Mietpreise {
	
	private String city = "";

	private String district = "";
	
	private Double priceLow = 0.0;
	
	private Double priceMed = 0.0;
	
	private Double priceHigh = 0.0;
	
    private Polygon polygon = null;

	public Mietpreise() {

	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public Double getPriceLow() {
		return priceLow;
	}

	public void setPriceLow(Double priceLow) {
		this.priceLow = priceLow;
	}

	public Double getPriceMed() {
		return priceMed;
	}

	public void setPriceMed(Double priceMed) {
		this.priceMed = priceMed;
	}

	public Double getPriceHigh() {
		return priceHigh;
	}

	public void setPriceHigh(Double priceHigh) {
		this.priceHigh = priceHigh;
	}

	public void setPolygon(Polygon polygon) {
		this.polygon = polygon;
	}

	public Polygon getPolygon() {
		return polygon;
	}
}
