/*
 * Models one stop on a route: its name, number, route, coordinates, an optional nearest-place text
 * and the shuttle entries bound for it. Instances are created per fetch by HalteFetcher, which
 * also keeps the static allHalte map pointing at the newest object for each "route-stopNumber"
 * key.
 */
package org.meldano.entity;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;

public class Halte {
	
	/**
	 * Each entry is named "busId-route" and holds the minutes as text, e.g. ("3-1", "5"); every
	 * instance starts with an empty list.
	 */
	private ArrayList<BasicNameValuePair> listBikun;
	private String namaHalte;
	private int noHalte;
	private int rute;
	private double lat;
	private double lng;
	
	/**
	 * Not set by the constructor, so it stays null until setTempatTerdekat is called.
	 */
	private String tempatTerdekat;
	
	/*
	 * "rute-no_halte" -> Halte
	 */
	public static HashMap<String, Halte> allHalte = new HashMap<String, Halte>();
	
	public Halte(String namaHalte, int noHalte, int rute, double lat, double lng){
		this.namaHalte = namaHalte;
		this.noHalte = noHalte;
		this.rute = rute;
		this.lat = lat;
		this.lng = lng;
		listBikun = new ArrayList<BasicNameValuePair>();
	}
	
	public void addBikun(BasicNameValuePair bikun){
		listBikun.add(bikun);
	}
	
	/**
	 * Returns the internal list itself, so changes made by the caller show up in this Halte.
	 */
	public ArrayList<BasicNameValuePair> getListBikun(){
		return listBikun;
	}
	
	public String getNamaHalte() {
		return namaHalte;
	}
	
	public void setNamaHalte(String namaHalte) {
		this.namaHalte = namaHalte;
	}
	
	public int getNoHalte() {
		return noHalte;
	}
	
	public void setNoHalte(int noHalte) {
		this.noHalte = noHalte;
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

	public String getTempatTerdekat() {
		return tempatTerdekat;
	}

	public void setTempatTerdekat(String tempatTerdekat) {
		this.tempatTerdekat = tempatTerdekat;
	}
	
}
