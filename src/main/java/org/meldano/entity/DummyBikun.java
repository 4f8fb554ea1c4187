/*
 * Plain holder for an id, a time string and a route number, all public and set by the constructor.
 */
package org.meldano.entity;

public class DummyBikun {

  public String id;
  public String waktu;
  public int rute;
  
  public DummyBikun(String id, String waktu, int rute) {
    this.id = id;
    this.waktu = waktu;
    this.rute = rute;
  }
}
