package oracle.spatial.geocoder;

import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.server.GeocoderConfig;

/**
 * A geocoder: turns addresses into lists of matched addresses with coordinates.
 */
public interface Geocoder {
  GeocoderConfig getConfig();

  /** Geocodes each address of the list; returns one list of matches per address. */
  ArrayList batchGeocode(ArrayList addresses) throws LBSException;

  /** The matches of one parsed address, best first. */
  ArrayList geocode(GeocoderAddress address) throws LBSException;

  /** The countries this geocoder supports. */
  ArrayList getCountryList();
}
