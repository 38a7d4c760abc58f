/*
 * Holds an address with its match details in private fields that the shown code only writes, one
 * setter per field. The exception is setCoordinates, which sets longitude and latitude together.
 * It implements Serializable, and every field type is a primitive, a String or a String array.
 */
package oracle.spatial.geocoder.client;

import java.io.Serializable;

/**
 * The address as a client of the geocoder sees it: the fields that
 * common.GeocoderAddress.toClientGeocoderAddress hands over.
 */
public class GeocoderAddress implements Serializable {
  private String country;
  private String builtUpArea;
  /**
   * Stays 0 until setSrid is called; like the other numeric fields it has no separate unset
   * marker.
   */
  private int srid;
  private long edgeId;
  private String id;
  private String intersectingStreet;
  private String lastLine;
  private int matchCode;
  private String matchMode;
  private String name;
  private int nMultiMatch;
  private String order1;
  private String order2;
  private String order8;
  private double percent;
  private String postalAddonCode;
  private String postalCode;
  private String secUnit;
  private char side;
  private String street;
  private String subArea;
  private String[] unformattedAddressLines;
  private double longitude;
  private double latitude;

  public GeocoderAddress() {
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public void setBuiltUpArea(String builtUpArea) {
    this.builtUpArea = builtUpArea;
  }

  public void setSrid(int srid) {
    this.srid = srid;
  }

  /**
   * Longitude comes first, x before y. Swapped arguments are stored without any check.
   */
  public void setCoordinates(double longitude, double latitude) {
    this.longitude = longitude;
    this.latitude = latitude;
  }

  public void setEdgeId(long edgeId) {
    this.edgeId = edgeId;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setIntersectingStreet(String intersectingStreet) {
    this.intersectingStreet = intersectingStreet;
  }

  public void setLastLine(String lastLine) {
    this.lastLine = lastLine;
  }

  public void setMatchCode(int matchCode) {
    this.matchCode = matchCode;
  }

  public void setMatchMode(String matchMode) {
    this.matchMode = matchMode;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setNMultiMatch(int nMultiMatch) {
    this.nMultiMatch = nMultiMatch;
  }

  public void setOrder1(String order1) {
    this.order1 = order1;
  }

  public void setOrder2(String order2) {
    this.order2 = order2;
  }

  public void setOrder8(String order8) {
    this.order8 = order8;
  }

  public void setPercent(double percent) {
    this.percent = percent;
  }

  public void setPostalAddonCode(String postalAddonCode) {
    this.postalAddonCode = postalAddonCode;
  }

  public void setPostalCode(String postalCode) {
    this.postalCode = postalCode;
  }

  public void setSecUnit(String secUnit) {
    this.secUnit = secUnit;
  }

  public void setSide(char side) {
    this.side = side;
  }

  public void setStreet(String street) {
    this.street = street;
  }

  public void setSubArea(String subArea) {
    this.subArea = subArea;
  }

  /**
   * The array reference itself is stored, so later changes to the caller's array show through this
   * field.
   */
  public void setUnformattedAddressLines(String[] unformattedAddressLines) {
    this.unformattedAddressLines = unformattedAddressLines;
  }
}
