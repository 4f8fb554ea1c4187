package org.meldano.entity;

/**
 * One shuttle as getlokasibikun reports it: its id, route, position, radius and the time of the
 * report.
 */
public class Bikun {

	/**
	 * The id is fixed at construction; the other fields stay 0 or null until a setter is called.
	 */
	private int id;
	private int rute;
	private double lat;
	private double lng;
	private double radius;
	private String timestamp;

	public Bikun(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public int getRute() {
		return rute;
	}

	public void setRute(int rute) {
		this.rute = rute;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
